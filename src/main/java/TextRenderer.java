/*
 * Wraps a single Layout, created in the constructor, and forwards nearly every call to it with the
 * arguments unchanged, so drawing, measuring and frame or animation lookups all resolve in Layout.
 * It adds only the flags field, which drawItemAligned uses to move items into a rotated position
 * and then hands to Layout as the draw flags, and measureText, which stores the text range in
 * Layout's static fields before measuring.
 */
import javax.microedition.lcdui.Graphics;

final class TextRenderer {
    /**
     * Draw flags for drawItemAligned; any of bits 0x2 or 0x4 set selects the rotated placement.
     */
    public int flags;
    public Layout layout;
    
    public TextRenderer() {
        // Each renderer owns one Layout for its whole life; every forwarding method below relies
        // on it being non-null.
        this.layout = new Layout();
    }
    
    public final void drawItem(final Graphics graphics, final int anim, final int aframe, final int x, final int y, final int drawFlags) {
        this.layout.drawItem(graphics, anim, aframe, x, y, drawFlags);
    }
    
    public final void buildModules(final int palette, final int first, final int last, final int tint) {
        this.layout.buildModules(palette, first, last, tint);
    }
    
    public final void reset() {
        this.layout.reset();
    }
    
    public final void setOrigin(final int x, final int y) {
        this.layout.setOrigin(x, y);
    }
    
    public final int getAnimLength(final int anim) {
        return this.layout.getAnimLength(anim);
    }
    
    public final void drawItemAt(final Graphics graphics, final int frame, final int x, final int y, final int drawFlags) {
        this.layout.drawItemAt(graphics, frame, x, y, drawFlags);
    }
    
    public final void drawItemAligned(final Graphics graphics, final int frame, final int x, final int y) {
        // Without rotation the item is drawn at x and y unchanged.
        int drawX = x;
        int drawY = y;
        // Rotated drawing: swap the axes within the 132-pixel screen
        if ((this.flags & 0x6) != 0x0) {
            // The caller's y becomes the horizontal position.
            drawX = y;
            // Example: x = 10 and item height 20 give drawY = 132 - 10 - 20 - 1 = 101.
            drawY = 132 - x - this.layout.getFrameHeight(frame) - 1;
        }
        // The stored flags, not a caller argument, decide the draw mode, so they must be set
        // before this call.
        this.layout.drawItemAt(graphics, frame, drawX, drawY, this.flags);
    }
    
    public final void setIndex(final int palette) {
        this.layout.setIndex(palette);
    }
    
    public final int getAnimFrame(final int anim, final int aframe) {
        return this.layout.getAnimFrame(anim, aframe);
    }
    
    public final int getFrameWidth(final int frame) {
        return this.layout.getFrameWidth(frame);
    }
    
    public final int getFrameHeight(final int frame) {
        return this.layout.getFrameHeight(frame);
    }
    
    public final int getCount() {
        // Reads Layout's count field directly instead of calling a method.
        return this.layout.count;
    }
    
    public final int getAnimFrameTime(final int anim, final int aframe) {
        return this.layout.getAnimFrameTime(anim, aframe);
    }
    
    public final void getFrameRect(final int[] out, final int frame, final int x, final int y, final int drawFlags) {
        // Results are written into the caller's out array rather than returned.
        this.layout.getFrameRect(out, frame, x, y, drawFlags);
    }
    
    public final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        this.layout.drawText(graphics, text, x, y, anchor);
    }
    
    public final void loadData(final byte[] bytes, final int offset) {
        this.layout.loadData(bytes, offset);
    }
    
    public final int[] getPalette(final int palette) {
        return this.layout.getPalette(palette);
    }
    
    public final void drawTextCentered(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        this.layout.drawTextCentered(graphics, text, x, y, anchor);
    }
    
    public final void measureText(final String text, final int textStart, final int textEnd) {
        // textStart and textEnd are static, so they apply to every Layout and must be set before
        // measureText lays out the text.
        Layout.textStart = textStart;
        Layout.textEnd = textEnd;
        this.layout.measureText(text);
    }
}

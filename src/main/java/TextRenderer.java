import javax.microedition.lcdui.Graphics;

/**
 * Wraps a Layout and adds flags that select rotated drawing in drawItemAligned.
 */
final class TextRenderer {
    public int flags;
    public Layout layout;
    
    public TextRenderer() {
        this.layout = new Layout();
    }
    
    public final void drawItem(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        this.layout.drawItem(graphics, n, n2, n3, n4, n5);
    }
    
    public final void setBounds(final int n, final int n2, final int n3, final int n4) {
        this.layout.setBounds(n, n2, n3, n4);
    }
    
    public final void reset() {
        this.layout.reset();
    }
    
    public final void setItemAt(final int n, final int n2) {
        this.layout.setItemAt(n, n2);
    }
    
    public final int getItemWidth(final int n) {
        return this.layout.getItemWidth(n);
    }
    
    public final void drawItemAt(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        this.layout.drawItemAt(graphics, n, n2, n3, n4);
    }
    
    public final void drawItemAligned(final Graphics graphics, final int n, final int n2, final int n3) {
        int n4 = n2;
        int n5 = n3;
        // Rotated drawing: swap the axes within the 132-pixel screen
        if ((this.flags & 0x6) != 0x0) {
            n4 = n3;
            // Example: n2 = 10 and item height 20 give n5 = 132 - 10 - 20 - 1 = 101.
            n5 = 132 - n2 - this.layout.getItemSize(n) - 1;
        }
        // The flags are passed on, so Layout also sees the rotation bits.
        this.layout.drawItemAt(graphics, n, n4, n5, this.flags);
    }
    
    public final void setIndex(final int n) {
        this.layout.setIndex(n);
    }
    
    public final int getItemValue(final int n, final int n2) {
        return this.layout.getItemValue(n, n2);
    }
    
    public final int getItemSpacing(final int n) {
        return this.layout.getItemSpacing(n);
    }
    
    public final int getItemSize(final int n) {
        return this.layout.getItemSize(n);
    }
    
    public final int getCount() {
        return this.layout.count;
    }
    
    public final int getItemValueAt(final int n, final int n2) {
        return this.layout.getItemValueAt(n, n2);
    }
    
    public final void drawArray(final int[] array, final int n, final int n2, final int n3, final int n4) {
        this.layout.drawArray(array, n, n2, n3, n4);
    }
    
    public final void drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        this.layout.drawText(graphics, s, n, n2, n3);
    }
    
    public final void loadData(final byte[] array, final int n) {
        this.layout.loadData(array, n);
    }
    
    public final int[] getIntArray(final int n) {
        return (int[])this.layout.getIntArray(n);
    }
    
    public final void drawTextCentered(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        this.layout.drawTextCentered(graphics, s, n, n2, n3);
    }
    
    public final void setText(final String s, final int tw, final int th) {
        // tw and th are static, so they apply to every Layout and must be set before setText lays
        // out the text.
        Layout.tw = tw;
        Layout.th = th;
        this.layout.setText(s);
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite and bitmap-font engine behind TextRenderer.
 *
 * A sprite entry (pack /6, or /4 entry 1 for the font) holds palettes, modules (small indexed
 * bitmaps, called items here), frames built from parts (a module placed at an offset, maybe
 * mirrored) and animations (lists of frames). The byte layout is described in loadData.
 * Module images are built per palette into moduleImages by buildModules (or on first use while the raw
 * data is still loaded); update composes whole frames into frameSets; reset releases the raw data.
 *
 * Draw flags: bit 0 mirrors the frame horizontally, bit 1 turns it a quarter turn clockwise and
 * bit 2 (without bit 1) a quarter turn anticlockwise, both about the anchor point.
 *
 * A font is a sprite with one frame per glyph, plus the char-code to glyph map given to load and
 * the metrics the loader stores in ascent, descent, leading and spacing.
 */
final class Layout {
    /** Scratch pixels shared with MenuScreen's pixelBuffer; decodeModule writes a module here. */
    public static int[] buffer;
    /** First character (inclusive) that measureText lays out. */
    public static int textStart;
    /** Last character (exclusive) that measureText lays out. */
    public static int textEnd;
    /** Width in pixels of the text last measured by measureText or drawn by drawText. */
    public static int textWidth;
    /** Height in pixels of the text last measured by measureText or drawn by drawText. */
    public static int textHeight;

    /** Number of palettes. */
    public int count;
    /** Palette used for drawing, set by setIndex. */
    public int index;
    /** Colours per palette (ARGB), until reset releases the raw data. */
    public int[][] data;
    /** Module pixels as palette indices, one byte each, until reset releases the raw data. */
    public byte[] modulePixels;
    /** Module images per palette and module. */
    public Image[][] moduleImages;
    /** Whole-frame images per palette and frame, composed by update. */
    public Image[][] frameSets;
    /** Number of parts of each frame. */
    public byte[] partCounts;
    /** Index of the first part of each frame. */
    public int[] partStarts;
    /** Module drawn by each part. */
    public byte[] itemIndex;
    /** Horizontal offset of each part from the frame anchor. */
    public byte[] itemX;
    /** Vertical offset of each part from the frame anchor. */
    public byte[] itemY;
    /** Part flags: bit 0 mirrors the module horizontally, bit 1 vertically. */
    public byte[] itemFlags;
    /** Width of each module. */
    public short[] itemWidths;
    /** Height of each module. */
    public short[] itemHeights;

    /** Font: distance from the top of a line to the baseline. */
    public int ascent;
    /** Font: depth below the baseline, as stored with the other metrics. */
    public int descent;
    /** Font: pixels between two lines. */
    public int leading;
    /** Font: pixels between two glyphs. */
    public int spacing;
    /** Font: height of the glyph cells, set by load. */
    public int fontHeight;

    /** Quarter-turn transforms as 2x2 matrices {a, b, c, d}: x' = a*x + b*y, y' = c*x + d*y. */
    private static final int[][] MATRICES = {
        { 1, 0, 0, 1 }, { -1, 0, 0, 1 }, { 1, 0, 0, -1 }, { -1, 0, 0, -1 },
        { 0, -1, 1, 0 }, { 0, 1, -1, 0 }, { 0, -1, -1, 0 }, { 0, 1, 1, 0 }
    };
    /** The Graphics.drawRegion transform of each entry of MATRICES. */
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT90, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270
    };

    private int moduleCount;
    private int frameCount;
    /** Start of each module's pixels in modulePixels. */
    private int[] moduleOffsets;
    /** x0, y0, x1, y1 of each frame's parts, relative to the anchor (x1, y1 exclusive). */
    private int[] frameBounds;
    /** First aframe of each animation; one extra entry closes the last animation. */
    private int[] animStarts;
    /** Frame of each aframe. */
    private byte[] aframeFrames;
    /** Duration of each aframe. */
    private byte[] aframeTimes;
    /** Font: glyph index per character code. */
    private byte[] glyphs;
    /** Offset added to every draw position, set by setOrigin. */
    private int originX;
    private int originY;

    /**
     * Parses a sprite entry starting at offset (big-endian; u8/u16 unsigned, s8 signed):
     * u8 palettes P, u8 colours C, P*C u32 ARGB; u16 modules M, M * (u8 width, u8 height), then
     * each module's width*height u8 colour indices; u16 frames F, per frame u8 parts K and
     * K * (u8 module, s8 x, s8 y, u8 flags); u16 animations A, per animation u8 aframes N and
     * N * (u8 frame, u8 time).
     */
    public void loadData(byte[] bytes, int offset) {
        int p = offset;
        count = bytes[p++] & 0xFF;
        int colours = bytes[p++] & 0xFF;
        data = new int[count][colours];
        for (int pal = 0; pal < count; pal++) {
            for (int c = 0; c < colours; c++) {
                data[pal][c] = ((bytes[p] & 0xFF) << 24) | ((bytes[p + 1] & 0xFF) << 16)
                        | ((bytes[p + 2] & 0xFF) << 8) | (bytes[p + 3] & 0xFF);
                p += 4;
            }
        }

        moduleCount = readU16(bytes, p);
        p += 2;
        itemWidths = new short[moduleCount];
        itemHeights = new short[moduleCount];
        moduleOffsets = new int[moduleCount];
        int pixels = 0;
        for (int m = 0; m < moduleCount; m++) {
            itemWidths[m] = (short) (bytes[p++] & 0xFF);
            itemHeights[m] = (short) (bytes[p++] & 0xFF);
            moduleOffsets[m] = pixels;
            pixels += itemWidths[m] * itemHeights[m];
        }
        modulePixels = new byte[pixels];
        System.arraycopy(bytes, p, modulePixels, 0, pixels);
        p += pixels;

        frameCount = readU16(bytes, p);
        p += 2;
        // The part total is needed before the part arrays can be allocated.
        int parts = 0;
        for (int f = 0, q = p; f < frameCount; f++) {
            int k = bytes[q] & 0xFF;
            parts += k;
            q += 1 + 4 * k;
        }
        partCounts = new byte[frameCount];
        partStarts = new int[frameCount];
        itemIndex = new byte[parts];
        itemX = new byte[parts];
        itemY = new byte[parts];
        itemFlags = new byte[parts];
        frameBounds = new int[frameCount * 4];
        int part = 0;
        for (int f = 0; f < frameCount; f++) {
            int k = bytes[p++] & 0xFF;
            partCounts[f] = (byte) k;
            partStarts[f] = part;
            int x0 = Integer.MAX_VALUE;
            int y0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE;
            int y1 = Integer.MIN_VALUE;
            for (int i = 0; i < k; i++, part++) {
                itemIndex[part] = bytes[p++];
                itemX[part] = bytes[p++];
                itemY[part] = bytes[p++];
                itemFlags[part] = bytes[p++];
                int m = itemIndex[part] & 0xFF;
                x0 = Math.min(x0, itemX[part]);
                y0 = Math.min(y0, itemY[part]);
                x1 = Math.max(x1, itemX[part] + itemWidths[m]);
                y1 = Math.max(y1, itemY[part] + itemHeights[m]);
            }
            if (k > 0) {
                frameBounds[f * 4] = x0;
                frameBounds[f * 4 + 1] = y0;
                frameBounds[f * 4 + 2] = x1;
                frameBounds[f * 4 + 3] = y1;
            }
        }

        int anims = readU16(bytes, p);
        p += 2;
        animStarts = new int[anims + 1];
        int aframes = 0;
        for (int a = 0, q = p; a < anims; a++) {
            int n = bytes[q] & 0xFF;
            aframes += n;
            q += 1 + 2 * n;
        }
        aframeFrames = new byte[aframes];
        aframeTimes = new byte[aframes];
        int aframe = 0;
        for (int a = 0; a < anims; a++) {
            animStarts[a] = aframe;
            int n = bytes[p++] & 0xFF;
            for (int i = 0; i < n; i++, aframe++) {
                aframeFrames[aframe] = bytes[p++];
                aframeTimes[aframe] = bytes[p++];
            }
        }
        animStarts[anims] = aframe;

        moduleImages = new Image[count][moduleCount];
        frameSets = new Image[count][frameCount];
        index = 0;
    }

    private static int readU16(byte[] bytes, int p) {
        return ((bytes[p] & 0xFF) << 8) | (bytes[p + 1] & 0xFF);
    }

    /**
     * Builds the images of modules first to last (-1: up to the last module) for palette. With
     * tint -1 the palette colours are used; otherwise every visible pixel takes the RGB of tint.
     * Does nothing once reset has released the raw data.
     */
    public void buildModules(int palette, int first, int last, int tint) {
        if (modulePixels == null) {
            return;
        }
        if (last < 0 || last >= moduleCount) {
            last = moduleCount - 1;
        }
        for (int m = Math.max(first, 0); m <= last; m++) {
            buildModule(palette, m, tint);
        }
        // Composed frames of this palette show the old module images; update builds them again.
        for (int f = 0; f < frameCount; f++) {
            frameSets[palette][f] = null;
        }
    }

    /** Composes every frame of each palette that has module images into one image per frame. */
    public void update() {
        for (int p = 0; p < count; p++) {
            boolean built = false;
            for (int m = 0; m < moduleCount && !built; m++) {
                built = moduleImages[p][m] != null;
            }
            if (built) {
                for (int f = 0; f < frameCount; f++) {
                    frameSets[p][f] = composeFrame(p, f);
                }
            }
        }
    }

    /** Releases the raw sprite data (colours and module pixels); only built images can be drawn after this. */
    public void reset() {
        data = null;
        modulePixels = null;
    }

    /** Sets the offset that is added to every draw position of this sprite. */
    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /** Selects the palette used for drawing. */
    public void setIndex(int palette) {
        index = palette;
    }

    /** Returns the colours (ARGB) of a palette; they may be edited, then rebuilt with buildModules. */
    public int[] getPalette(int palette) {
        return data[palette];
    }

    /** Decodes a module with the current palette into buffer, row by row (width per row). */
    public void decodeModule(int module) {
        decode(module, index, -1, buffer);
    }

    /** Number of aframes of an animation. */
    public int getAnimLength(int anim) {
        return animStarts[anim + 1] - animStarts[anim];
    }

    /** Frame shown by aframe i of an animation. */
    public int getAnimFrame(int anim, int i) {
        return aframeFrames[animStarts[anim] + i] & 0xFF;
    }

    /** Duration of aframe i of an animation. */
    public int getAnimFrameTime(int anim, int i) {
        return aframeTimes[animStarts[anim] + i] & 0xFF;
    }

    /** Width of a frame. */
    public int getFrameWidth(int frame) {
        return frameBounds[frame * 4 + 2] - frameBounds[frame * 4];
    }

    /** Height of a frame. */
    public int getFrameHeight(int frame) {
        return frameBounds[frame * 4 + 3] - frameBounds[frame * 4 + 1];
    }

    /**
     * Stores in out[0..3] the box x0, y0, x1, y1 (x1, y1 exclusive) that a frame covers when it
     * is drawn at (x, y) with the given flags.
     */
    public void getFrameRect(int[] out, int frame, int x, int y, int flags) {
        int[] f = frameMatrix(flags);
        int bx = frameBounds[frame * 4];
        int by = frameBounds[frame * 4 + 1];
        int w = frameBounds[frame * 4 + 2] - bx;
        int h = frameBounds[frame * 4 + 3] - by;
        out[0] = x + low(f[0], f[1], bx, by, w, h);
        out[1] = y + low(f[2], f[3], bx, by, w, h);
        // A quarter turn swaps the width and the height.
        out[2] = out[0] + (f[0] != 0 ? w : h);
        out[3] = out[1] + (f[0] != 0 ? h : w);
    }

    /** Draws aframe aframe of animation anim at (x, y). */
    public void drawItem(Graphics g, int anim, int aframe, int x, int y, int flags) {
        drawItemAt(g, getAnimFrame(anim, aframe), x, y, flags);
    }

    /** Draws a frame with its anchor at (x, y) in the current palette. */
    public void drawItemAt(Graphics g, int frame, int x, int y, int flags) {
        x += originX;
        y += originY;
        int palette = index >= 0 && index < count ? index : 0;
        int[] f = frameMatrix(flags);
        Image whole = frameSets[palette][frame];
        if (whole != null) {
            int bx = frameBounds[frame * 4];
            int by = frameBounds[frame * 4 + 1];
            int w = frameBounds[frame * 4 + 2] - bx;
            int h = frameBounds[frame * 4 + 3] - by;
            g.drawRegion(whole, 0, 0, w, h, transformOf(f[0], f[1], f[2], f[3]),
                    x + low(f[0], f[1], bx, by, w, h), y + low(f[2], f[3], bx, by, w, h),
                    Graphics.TOP | Graphics.LEFT);
            return;
        }
        int part = partStarts[frame];
        for (int i = 0; i < partCounts[frame]; i++, part++) {
            int m = itemIndex[part] & 0xFF;
            if (moduleImages[palette][m] == null && modulePixels != null) {
                buildModule(palette, m, -1);
            }
            Image img = moduleImages[palette][m];
            if (img == null) {
                continue;
            }
            int w = itemWidths[m];
            int h = itemHeights[m];
            int px = itemX[part];
            int py = itemY[part];
            // The part's own mirroring comes first, then the frame's transform.
            int sx = (itemFlags[part] & 1) != 0 ? -1 : 1;
            int sy = (itemFlags[part] & 2) != 0 ? -1 : 1;
            g.drawRegion(img, 0, 0, w, h, transformOf(f[0] * sx, f[1] * sy, f[2] * sx, f[3] * sy),
                    x + low(f[0], f[1], px, py, w, h), y + low(f[2], f[3], px, py, w, h),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Font: takes the glyph index of each character code and measures the glyph cells. */
    public void load(byte[] map) {
        glyphs = map;
        fontHeight = 0;
        for (int f = 0; f < frameCount; f++) {
            fontHeight = Math.max(fontHeight, frameBounds[f * 4 + 3]);
        }
    }

    /** Measures the characters textStart to textEnd of s into textWidth and textHeight. */
    public void measureText(String s) {
        measure(s, textStart, Math.min(textEnd, s.length()));
    }

    /** Draws s at (x, y); lines break at '\n' and each is aligned by the anchor. */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, s, x, y, anchor, false);
    }

    /** Draws s like drawText, but centres every line on x whatever the horizontal anchor. */
    public void drawTextCentered(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, s, x, y, anchor, true);
    }

    /**
     * Draws lines firstLine to lastLine (both inclusive, limited to lineCount) of a text that
     * countLines has split into breaks; (x, y) is the anchor point of the first drawn line.
     * Without breaks the text is split at '\n'.
     */
    public void drawText(Graphics g, String s, int x, int y, int firstLine, int lastLine,
                         short[] breaks, int lineCount, int anchor) {
        if (breaks == null) {
            breaks = new short[s.length() + 2];
            lineCount = countLines(s, 0, s.length(), '\n', breaks);
        }
        firstLine = Math.max(firstLine, 0);
        lastLine = Math.min(lastLine, lineCount - 1);
        int lines = lastLine - firstLine + 1;
        if (lines <= 0) {
            return;
        }
        int top = alignTop(y, anchor, lines * fontHeight + (lines - 1) * leading);
        for (int i = firstLine; i <= lastLine; i++) {
            int start = breaks[i];
            int end = breaks[i + 1] - 1;
            drawLine(g, s, start, end, alignLeft(x, anchor, lineWidth(s, start, end)), top);
            top += fontHeight + leading;
        }
    }

    /**
     * Counts the lines of s between start and end, split at sep. If breaks is given it receives
     * the start of each line and, after the last line, end + 1; it needs lines + 1 entries.
     */
    public static int countLines(String s, int start, int end, char sep, short[] breaks) {
        int lines = 1;
        if (breaks != null) {
            breaks[0] = (short) start;
        }
        for (int i = start; i < end; i++) {
            if (s.charAt(i) == sep) {
                if (breaks != null) {
                    breaks[lines] = (short) (i + 1);
                }
                lines++;
            }
        }
        if (breaks != null) {
            breaks[lines] = (short) (end + 1);
        }
        return lines;
    }

    // ------------------------------------------------------------------------------------------

    /** Matrix of the draw flags: the mirror (bit 0) first, then a quarter turn (bit 1 or 2). */
    private static int[] frameMatrix(int flags) {
        int a = (flags & 1) != 0 ? -1 : 1;
        if ((flags & 2) != 0) {
            // Clockwise (x, y) -> (-y, x) after the mirror.
            return new int[] { 0, -1, a, 0 };
        }
        if ((flags & 4) != 0) {
            // Anticlockwise (x, y) -> (y, -x) after the mirror.
            return new int[] { 0, 1, -a, 0 };
        }
        return new int[] { a, 0, 0, 1 };
    }

    private static int transformOf(int a, int b, int c, int d) {
        for (int i = 0; i < MATRICES.length; i++) {
            int[] m = MATRICES[i];
            if (m[0] == a && m[1] == b && m[2] == c && m[3] == d) {
                return TRANSFORMS[i];
            }
        }
        return Sprite.TRANS_NONE;
    }

    /**
     * Lowest coordinate, along the matrix row (a, b), of the box at (x, y) of size w x h. For
     * example the row (-1, 0) mirrors the box [2, 6) to [-6, -2), so the result is -6.
     */
    private static int low(int a, int b, int x, int y, int w, int h) {
        return (a > 0 ? x : a < 0 ? -(x + w) : 0) + (b > 0 ? y : b < 0 ? -(y + h) : 0);
    }

    /** Writes the ARGB pixels of a module in a palette to out; tint as in buildModules. */
    private void decode(int module, int palette, int tint, int[] out) {
        int[] colours = data[palette];
        int src = moduleOffsets[module];
        int n = itemWidths[module] * itemHeights[module];
        for (int i = 0; i < n; i++) {
            int c = colours[modulePixels[src + i] & 0xFF];
            if (tint != -1 && (c & 0xFF000000) != 0) {
                c = (c & 0xFF000000) | (tint & 0xFFFFFF);
            }
            out[i] = c;
        }
    }

    private void buildModule(int palette, int module, int tint) {
        int w = itemWidths[module];
        int h = itemHeights[module];
        if (w == 0 || h == 0) {
            moduleImages[palette][module] = null;
            return;
        }
        int[] rgb = buffer != null && buffer.length >= w * h ? buffer : new int[w * h];
        decode(module, palette, tint, rgb);
        moduleImages[palette][module] = Image.createRGBImage(rgb, w, h, true);
    }

    /** Paints the parts of a frame into one image; null for an empty frame. */
    private Image composeFrame(int palette, int frame) {
        int bx = frameBounds[frame * 4];
        int by = frameBounds[frame * 4 + 1];
        int width = frameBounds[frame * 4 + 2] - bx;
        int height = frameBounds[frame * 4 + 3] - by;
        if (width <= 0 || height <= 0) {
            return null;
        }
        int[] rgb = new int[width * height];
        int part = partStarts[frame];
        for (int i = 0; i < partCounts[frame]; i++, part++) {
            int m = itemIndex[part] & 0xFF;
            int w = itemWidths[m];
            int h = itemHeights[m];
            if (w == 0 || h == 0) {
                continue;
            }
            int[] src = new int[w * h];
            if (moduleImages[palette][m] != null) {
                moduleImages[palette][m].getRGB(src, 0, w, 0, 0, w, h);
            } else if (modulePixels != null) {
                decode(m, palette, -1, src);
            } else {
                continue;
            }
            boolean flipX = (itemFlags[part] & 1) != 0;
            boolean flipY = (itemFlags[part] & 2) != 0;
            for (int row = 0; row < h; row++) {
                int dst = (itemY[part] - by + (flipY ? h - 1 - row : row)) * width + itemX[part] - bx;
                for (int col = 0; col < w; col++) {
                    int c = src[row * w + col];
                    // Transparent pixels keep what earlier parts painted.
                    if ((c & 0xFF000000) != 0) {
                        rgb[dst + (flipX ? w - 1 - col : col)] = c;
                    }
                }
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    private int glyphOf(char ch) {
        return glyphs != null && ch < glyphs.length ? glyphs[ch] & 0xFF : 0;
    }

    /** Pen advance of a glyph: the right edge of its frame plus the spacing. */
    private int advance(int glyph) {
        return (glyph < frameCount ? frameBounds[glyph * 4 + 2] : 0) + spacing;
    }

    private int lineWidth(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advance(glyphOf(s.charAt(i)));
        }
        // No spacing after the last glyph.
        return end > start ? w - spacing : 0;
    }

    /** Publishes the width of the widest line and the height of s[start..end) in the statics. */
    private void measure(String s, int start, int end) {
        int lines = 1;
        int width = 0;
        int lineStart = start;
        for (int i = start; i <= end; i++) {
            if (i == end || s.charAt(i) == '\n') {
                width = Math.max(width, lineWidth(s, lineStart, i));
                if (i < end) {
                    lines++;
                }
                lineStart = i + 1;
            }
        }
        textWidth = width;
        textHeight = lines * fontHeight + (lines - 1) * leading;
    }

    private void drawLines(Graphics g, String s, int x, int y, int anchor, boolean centred) {
        measure(s, 0, s.length());
        int top = alignTop(y, anchor, textHeight);
        int lineAnchor = centred ? Graphics.HCENTER : anchor;
        int lineStart = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                drawLine(g, s, lineStart, i, alignLeft(x, lineAnchor, lineWidth(s, lineStart, i)), top);
                top += fontHeight + leading;
                lineStart = i + 1;
            }
        }
    }

    private int alignTop(int y, int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            return y - ascent;
        }
        return y;
    }

    private static int alignLeft(int x, int anchor, int width) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    private void drawLine(Graphics g, String s, int start, int end, int x, int top) {
        for (int i = start; i < end; i++) {
            int glyph = glyphOf(s.charAt(i));
            if (glyph < frameCount) {
                drawItemAt(g, glyph, x, top, 0);
            }
            x += advance(glyph);
        }
    }
}

import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameCanvas {
    public static boolean gameStarted = false;
    public static final int[] itemImageIds = {115, 0, 1, 2};
    public static final int[] pageIds = {77, 81};
    public static int[] cursorFrames;
    public static Image backgroundImage;
    public static int fadeTarget;
    public static boolean inMenu;
    public static int firstEntry;
    public static int frameDelta;
    public static Image carImage;
    public static Image cursorImage;
    public static boolean soundOn;
    public static Image bannerImage;
    public static Image bannerImage2;
    public static int[] cursor;
    public static int cursorDelta;
    public static boolean inputLocked;
    public static boolean[] dirtyRows;
    public static int ammo;
    public static int health;
    public static int armor;
    public static int menuSelection;
    public static int menuState;
    public static StringBuffer messageBuffer;
    public static int bounceOffset;
    public static int routeTurn;
    public static int animIndex;
    public static int animSpeed;
    public static boolean confirmed;
    public static TextRenderer[] menuSprites;
    public static int horizonShift;
    public static int choiceIndex;
    public static int focusIndex;
    public static int animFrame;
    public static int cameraY;
    public static int carHalfWidth;
    public static int columns;
    public static short[] cellFlags;
    public static Actor player;
    public static int[][] hitGrid;
    public static int phase;
    public static int particleCount;
    public static byte activeCount;
    public static int encodeCount;
    public static byte[] encodeBuffer;
    public static int[] lineBuffer;
    public static int[] particleY;
    public static short[] mixBuffer;
    public static short[] outBuffer;
    public static int[] paletteA;
    public static int[] paletteB;
    public static int[] paletteC;

    private static boolean hasSolidCell() {
        // Returns true if any cell in the player's row has a top nibble equal to 0x8. columns must
        // be at least 1.
        boolean solid = (cellFlags[player.cell * columns] & 0xf000) == 32768;
        for (int i = 1; i < columns; i++) {
            solid |= (cellFlags[player.cell * columns + i] & 0xf000) == 32768;
        }

        return solid;
    }

    private static void showMenuScreen() throws Exception {
        resetGame();

        // States 0 and 1 both go to 56, and every other state goes to 54.
        if (menuState == 0) {
            teleportPlayerTo(56);
        }
        else if (menuState == 1) {
            teleportPlayerTo(56);
        }
        else {
            teleportPlayerTo(54);
        }
    }

    private static int toFixed12(int value, int fromTWips) {
        return shiftFixed(value, fromTWips, 12);
    }

    /**
     * Converts between fixed-point formats with different fraction bit counts. For example, 3 with
     * 8 bits becomes 48 with 12 bits. Shifting right floors negative values, and shifting left can
     * overflow.
     */
    private static int shiftFixed(int value, int fromTWips, int toTWips) {
        if (toTWips > fromTWips) {
            value <<= toTWips - fromTWips;
        }
        else if (toTWips < fromTWips) {
            value >>= fromTWips - toTWips;
        }

        return value;
    }

    // Reads a region into the buffer and spreads its rows out to the wider destination stride.
    private static void scrollImageRows(Image img, int[] buffer, int offset, int destRowWidth,
                                        int x, int y, int width, int height) {
        img.getRGB(buffer, 0, width, x, y, width, height);

        // Every row is moved from a packed stride of width to a stride of destRowWidth, starting
        // at the caller's offset. If the total shift is 0, the rows are already in place.
        offset += (destRowWidth - width) * height;
        if (offset == 0) {
            return;
        }

        // Row r ends up at offset + r * destRowWidth. For example, with width 4, destRowWidth 6
        // and offset 0, row 2 moves from 8 to 12. Rows are handled last first because each
        // destination lies at or after its source. The buffer must hold offset + (height - 1) *
        // destRowWidth + width entries.
        for (int row = height - 1; row >= 0; row--) {
            offset -= (destRowWidth - width);
            int rowStart = row * width;
            for (int col = 0; col < width; col++) {
                buffer[rowStart + offset + col] = buffer[rowStart + col];
                buffer[rowStart + col] = 0;
            }
        }
    }

    private static int drawTextList(final int[] textIDs, final boolean drawRows) {
        int steps = 0;

        int targetX = 0;
        int targetWidth = 0;
        layoutColumn(textIDs, 0, 0);
        if (dirtyRows[0] && (animIndex == 0) && (cursorDelta != 0)) {
            // Only whole tens of ammo count, so an ammo value from 1 to 9 starts no slide. An ammo
            // value of 0 gives two eased frames instead.
            animIndex = (ammo / 10) * 10 * cursorDelta;
            if (ammo == 0) {
                animSpeed = 2;
            }
        }

        for (int i = 0; i < textIDs.length; i++) {
            final String text = GameCanvas.getText(textIDs[i]);
            menuSprites[0].setText(text, 0, text.length());

            // The scan stops at the selected entry and leaves health at that entry's start. If
            // cursor[0] is outside the list, the target stays at 0.
            if (i == cursor[0]) {
                targetX = health - 1;
                targetWidth = Layout.rowHeight + 2;
                break;
            }

            health += Layout.rowHeight + 5;
        }

        GameCanvas.graphics.setColor(16777215);

        if ((animIndex == 0) && (animSpeed == 0)) {
            armor = targetX;
            menuSelection = targetWidth;
        }
        else {
            if (animIndex == 0) {
                steps = animSpeed;
            }
            else {
                // animIndex is always a multiple of 10 and shrinks by 10 per call, so steps is at
                // least 1 and never divides by zero. With animIndex 30 the highlight covers a
                // third of the gap, then half, then lands exactly.
                steps = Math.abs(animIndex) / 10;
            }

            // ease the highlight towards the selected entry
            armor += (targetX - armor) / steps;
            menuSelection += (targetWidth - menuSelection) / steps;
        }

        setClipRect(12, 0, 108, 176);

        if (drawRows) {
            fillClippedRect(armor, 148 - (Layout.textHeight >> 1) - 1,
                            menuSelection, Layout.textHeight + 2);
        }

        // The layout is reset again so the rows are drawn from the first entry, not from where the
        // scan stopped.
        layoutColumn(textIDs, 0, 0);
        for (int i = 0; i < textIDs.length; i++) {
            if (drawRows) {
                drawSprite(textIDs[i], 0, health + animIndex, 148, 6);
            }

            health += Layout.rowHeight + 5;
        }

        setClipRect(0, 0, 132, 176);

        if ((animIndex == 0) && (animSpeed == 0)) {
            // The rows stay dirty until both the slide and the easing have run out.
            dirtyRows[0] = false;
        }
        else {
            if (animIndex != 0) {
                animIndex += (animIndex > 0 ? -10 : 10);
            }

            if (animSpeed != 0) {
                animSpeed--;
            }
        }

        return steps;
    }

    private static void updateParticles() {
        // maxEnergy must be nonzero. drain runs from 0 to 5 for energy between 0 and maxEnergy.
        int percent = player.energy * 100 / player.maxEnergy;
        int drain = percent / 20;

        for (int i = 0; i < particleCount; i++) {
            if (i < encodeCount && encodeBuffer[i] >= 0) {
                encodeBuffer[i] -= (drain + 1);

                // Entries already below zero are skipped above, so activeCount drops only once for
                // each entry.
                if (encodeBuffer[i] < 0) {
                    activeCount--;
                }
            }

            // This condition reduces to three cases: paletteC[i] is negative, paletteC[i] is at
            // least 10, or paletteB[i] is exactly 2.
            if ((paletteC[i] < 0)
                    || (((paletteB[i] > 1) || (paletteC[i] >= 10))
                            && ((paletteB[i] <= 2) || (paletteC[i] >= 10)))) {
                paletteB[i] = GameCanvas.randomInt(0, 4);
                paletteA[i] = GameCanvas.randomInt(0, 132);
                paletteC[i] = -GameCanvas.randomInt(1, 6);
            }

            paletteC[i]++;
        }

    }

    private static void initParticles(final int seed) {
        // seed must not be negative, because % keeps the sign and phase indexes the tables.
        phase = seed % 3;
        encodeCount = GameTables.delays[phase];
        particleCount = GameTables.ranges[phase];

        for (int i = 0; i < particleCount; i++) {
            mixBuffer[i] = 0;
            final int roll;
            // The thresholds split 100 rolls into bands of 2, 2, 4, 4 and 18 for the values 5 down
            // to 1. The rest stay 0.
            if ((roll = GameCanvas.randomInt(0, 100)) < 2) {
                mixBuffer[i] = 5;
            }
            else if (roll < 4) {
                mixBuffer[i] = 4;
            }
            else if (roll < 8) {
                mixBuffer[i] = 3;
            }
            else if (roll < 12) {
                mixBuffer[i] = 2;
            }
            else if (roll < 30) {
                mixBuffer[i] = 1;
            }

            lineBuffer[i] = GameCanvas.randomInt(-(carHalfWidth + 300),
                                                 carHalfWidth + 300);
            particleY[i] = GameCanvas.randomInt(0, 1024);
            outBuffer[i] = (short)GameCanvas.randomInt(0, 3);
        }

    }

    private static void initStars() {
        for (int i = 0; i < 12; i++) {
            hitGrid[i][0] = GameCanvas.randomInt(0, 2048);
            hitGrid[i][1] = GameCanvas.randomInt(0, 50);
        }

    }

    public static final int toDelay(final int value) {
        // Zero returns early without calling scaleValue.
        if (value == 0) {
            return 0;
        }

        int delay;
        if (confirmed) {
            // For a value of 100, the two branches pass 360 and 223 to scaleValue. value * 2237
            // overflows above about 960000.
            delay = GameCanvas.scaleValue(value * 36 / 10);
        }
        else {
            delay = GameCanvas.scaleValue(value * 2237 / 1000);
        }

        return delay;
    }

    private static int readUnsignedByte() {
        return GameCanvas.readByte() & 0xFF;
    }

    // Decodes an 8-bit two's complement value.
    private static int readSignedByte() {
        final int raw = GameCanvas.readByte();
        int value;
        if (((raw & 128) >> 7) == 1) {
            // For example, 0xFF gives -1 and 0x80 gives -128. Only the low 8 bits of raw are used.
            value = (((~raw & 127) + 1) * -1);
        }
        else {
            value = (raw & 127);
        }
        return value;
    }

    // Decodes a 16-bit two's complement value.
    private static int readSignedShort() {
        final int raw = GameCanvas.readShort();
        int value;
        if (((raw & 32768) >> 15) == 1) {
            value = (((~raw & 32767) + 1) * -1);
        }
        else {
            value = (raw & 32767);
        }

        return value;
    }

    private static Image loadImage(final int resourceId) throws Exception
    {
        final byte[] data = GameCanvas.readResource(resourceId);
        GameCanvas
                .check(data != null, "Data_loadImage::unable to load image data");
        return Image.createImage(data, 0, data.length);
    }

    public static int toSeconds(final int id) {
        return GameCanvas.getDuration(id) / 1000;
    }

    public static int toFrames(final int id) {
        // This reverses the 36/10 factor. For example, 3600 becomes 1000.
        return (GameCanvas.getDuration(id) * 10) / 36;
    }

    public static int lerp(final int from, final int to, final int t) {
        // t is clamped to the range 0 to 4096. The product overflows an int once |to - from|
        // exceeds 524287.
        return from + GameCanvas.scaleValue((clamp(t, 0, 4096) * (to - from)));
    }

    private static int clamp(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }

    private static int readArgb() throws Exception {
        // Java evaluates operands left to right, so the bytes are read as red, green, then blue.
        // Alpha is always fully opaque.
        return ((255 << 24) | ((readUnsignedByte() << 16)) | ((readUnsignedByte() & 255) << 8) | (readUnsignedByte() & 255));
    }

    private static void drawPageTitle() {
        // Values of cursor[0] outside 0 to 3 draw no title.
        switch (cursor[0]) {
            case 0:
                drawTextShadow(GameCanvas.getText(63), 0, 66, 50, 17);
                return;

            case 2:
                drawTextShadow(GameCanvas.getText(64), 0, 66, 50, 17);
                return;

            case 1:
                drawTextShadow(GameCanvas.getText(91), 0, 66, 50, 17);
                return;

            case 3:
                drawTextShadow(GameCanvas.getText(65), 0, 66, 50, 17);
                break;

            default:
                break;
        }
    }

    private static void drawLevelIcon(final int level) {
        // Levels 0 to 8 map to sprites 29 to 37. Any other level draws nothing.
        switch (level) {
            case 0:
                drawSprite(29, 0, 66, 80, 17);
                break;

            case 1:
                drawSprite(30, 0, 66, 80, 17);
                break;

            case 2:
                drawSprite(31, 0, 66, 80, 17);
                break;

            case 3:
                drawSprite(32, 0, 66, 80, 17);
                break;

            case 4:
                drawSprite(33, 0, 66, 80, 17);
                break;

            case 5:
                drawSprite(34, 0, 66, 80, 17);
                break;

            case 6:
                drawSprite(35, 0, 66, 80, 17);
                break;

            case 7:
                drawSprite(36, 0, 66, 80, 17);
                break;

            case 8:
                drawSprite(37, 0, 66, 80, 17);
                break;

            default:
                return;
        }
    }

    public static void drawCountLabel(final int place, final int x, final int y) {
        // Places 1 to 3 use sprites 71 to 73. Every other place, including 0 and negative values,
        // uses 74.
        switch (place) {
            case 1:
                drawSprite(71, 0, x, y, 20);
                break;

            case 2:
                drawSprite(72, 0, x, y, 20);
                break;

            case 3:
                drawSprite(73, 0, x, y, 20);
                break;

            default:
                drawSprite(74, 0, x, y, 20);
                break;
        }
    }

    private static void drawNumberedLabel(final int place, final int style,
                                          final int x, final int y, final int anchor) {
        if (messageBuffer == null) {
            messageBuffer = new StringBuffer();
        }

        // The buffer is reused on each call. For example, place 2 yields "2" followed by text 72.
        messageBuffer.delete(0, messageBuffer.length());
        messageBuffer.append(Integer.toString(place));

        switch (place) {
            case 1:
                messageBuffer.append(GameCanvas
                        .getText(71));
                break;

            case 2:
                messageBuffer.append(GameCanvas
                        .getText(72));
                break;

            case 3:
                messageBuffer.append(GameCanvas
                        .getText(73));
                break;

            default:
                messageBuffer.append(GameCanvas
                        .getText(74));
                break;
        }

        drawTextAt(messageBuffer.toString(), style, x, y, anchor);
    }

    private static void drawFooter(final int x, final int y) {
        menuSprites[0].setIndex(0);
        drawSprite(70, 0, x, y, 33);
    }
}

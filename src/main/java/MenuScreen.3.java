import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameCanvas {
    public static final int buttonKeys[] = {
            60, 61, 62
    };
    public static final int pageIds[] = {
            77, 81
    };
    public static final int hpValues[];
    public static final int buttonIds[];
    public static final int arrowIds[];
    public static int cursorFrames[];
    public static final int cheatCodeKeys[];
    public static Image backgroundImage;
    public static int flags[];
    public static int carSetups[][];
    public static Image bgImage;
    public static Image headerImage;
    public static Image cursorImage;
    public static Image fontImage;
    public static Image cursorImage2;
    public static Image iconRight;
    public static Image bannerImage;
    public static Image bannerImage2;
    public static Image hudImage;
    public static Image arrowImage;
    public static Image buttonBackground;
    public static int cursor[];
    public static int cursors[];
    public static int currentState;
    public static byte saveData[];
    public static int energy;
    public static int menuSelection;
    public static int menuState;
    public static int bonusCounts[];
    public static StringBuffer messageBuffer;
    public static int drawQueue[][];
    public static int animFrame;
    public static int cameraY;
    public static int cursorX;
    public static int textX;
    public static int frameCount;
    public static int comboCount;
    public static int animIndex;
    public static int animSpeed;
    public static int carSpeeds[];
    public static boolean active;
    public static int bonusLeft;
    public static int bonusRight;
    public static int bonusCounter;
    public static int choiceB;
    public static TextRenderer sprites[];
    public static int pixelBuffer[];
    public static byte frameHeaders[][];
    public static Image frameImages[][];
    public static int collisionMap[][];
    public static int columnStarts[];
    public static int columnEnds[];
    public static TextRenderer menuSprites[];
    public static TextRenderer activeEntity;
    public static int actionCount;
    public static int actionTimer;
    public static String helpText;
    public static int animTick;
    public static int animPhase;
    public static int bounceY;
    public static int bounceX;
    public static int layoutValues[];
    public static int gradientRow[];
    public static Image digitImages[];
    public static Image frameImages2[][];
    public static int panelX;
    public static int highlightColor;
    public static int fogLevel;
    public static int carHalfWidth;
    public static int borderColor;
    public static byte gearCount;
    public static short frameWidths[];
    public static int blockCount;
    public static int angleTable[];
    public static int blockHeights[];
    public static byte blockFlags[];
    public static byte mapFlags[];
    public static int pathGrid[][];
    public static int angleTable2[][];
    public static byte partCount[];
    public static short animTable[][][];
    public static int itemIds[];
    public static int itemPositions[][];
    public static byte itemFlags[];
    public static int blockPositions[][];
    public static short cornerIndices[][];
    public static int cornerCount;
    public static short edgeIndices[][];
    public static int laneOffsets[];
    public static int laneSpeeds[];
    public static byte levelFlags[];
    public static byte paletteData[];
    public static short keyFrames[];
    public static short cellFlags[];
    public static byte attrTable[];
    public static byte attrFlags[];
    public static int clipLeft[];
    public static int attackValues[];
    public static int clipX[];
    public static int clipY[];
    public static int clipZ[];
    public static int clipAngle[];
    public static int clipSlope[];
    public static int clipDepth[];
    public static int clipScale[];
    public static int costValues[];
    public static int fillTop[];
    public static int fillWidth[];
    public static short bucketCounts[];
    public static Actor boxGrid[][];
    public static short edgeEnd[];
    public static Actor boxTable[][];
    public static int edgeHeight[];
    public static int laneCache[];
    public static int laneNext[];
    public static int edgeX[];
    public static int edgeY[];
    public static int edgeSize[];
    public static int obstacleIds[];
    public static short enemyTypes[];
    public static short enemyLevels[];
    public static int carSpriteIndex;
    public static Image dialogImage;
    public static int dialogWidth;
    public static int backColor2;
    public static int hudOffset;
    public static int hudTick;
    public static int hudFrame;
    public static Actor player;
    public static Actor profiles[];
    public static Actor actors[];
    public static int modeFlag;
    public static boolean pauseFlag;
    public static boolean exitFlag;
    public static boolean entityDone[];
    public static boolean busy;
    public static int busyTicks;
    public static int inputPending;
    public static int inputY;
    public static int inputButton;
    public static int inputFlag;
    public static int inputPriority;


    // Fills pathGrid with offsets interpolated between consecutive entries of angleTable2
    private static void buildEdgeTable() {
        int l1 = 0;
        int i = angleTable2.length;
        // k is the width of one lane: 2 * carHalfWidth split into gearCount lanes. Each y value is
        // the centre of a lane. Example: carHalfWidth 60 and gearCount 3 give k = 40, with centres
        // -40, 0 and 40 for lanes 0 to 2. gearCount must not be 0.
        int k = (carHalfWidth << 1) / gearCount;
        int i1 = 0;
        // Each block gets one pair. Element [0] of an angleTable2 entry is a block index and [1]
        // is a lane. The second element of each pair is always 0 here.
        pathGrid = new int[blockCount][];
        while (l1 < i) {
            int y1 = (-carHalfWidth + (k >> 1)) + k * angleTable2[l1][1];
            int j1 = l1 + 1;
            // While consecutive entries share a lane, every block up to the end of that run gets
            // the same offset.
            for (; j1 < i && angleTable2[l1][1] == angleTable2[j1][1]; l1 = j1, j1++) {
                for (; i1 <= angleTable2[j1][0]; i1++) {
                    pathGrid[i1] = new int[2];
                    pathGrid[i1][0] = y1;
                    pathGrid[i1][1] = 0;
                }
            }
            if (j1 < i) {
                int yNext = (-carHalfWidth + (k >> 1)) + k * angleTable2[j1][1];
                // The offset moves from y1 toward the next entry's lane in equal steps across the
                // block gap, so the two entries' block numbers must differ. Example: 40 units over
                // 4 blocks gives 10 per block.
                int step = GameCanvas.fromFixed(GameCanvas.toFixed(yNext - y1) / (angleTable2[j1][0] - angleTable2[l1][0]));
                int y = y1 + step;
                while (i1 <= angleTable2[j1][0]) {
                    pathGrid[i1] = new int[2];
                    pathGrid[i1][0] = y;
                    pathGrid[i1][1] = 0;
                    i1++;
                    y += step;
                }
                l1 = j1;
                continue;
            }
            int step;
            int y;
            // After the last entry, the remaining blocks up to blockCount are filled. They slope
            // toward the first entry's lane if it differs, and stay flat otherwise.
            if (angleTable2[l1][1] != angleTable2[0][1]) {
                int yLast = (-carHalfWidth + (k >> 1)) + k * angleTable2[0][1];
                step = GameCanvas.fromFixed(GameCanvas.toFixed(yLast - y1) / (angleTable2[0][0] - angleTable2[l1][0]));
                y = y1 + step;
            } else {
                y = y1;
                step = 0;
            }
            while (i1 < blockCount) {
                pathGrid[i1] = new int[2];
                pathGrid[i1][0] = y;
                pathGrid[i1][1] = 0;
                i1++;
                y += step;
            }
            l1 = j1;
        }
    }


    /**
     * With show false, marks the sprites each slot uses so that transition step 14 loads them.
     * With show true, draws each slot into frame slot 73 + id, the range added when step 18 sizes
     * frameImages to 73 + cornerCount. Background sprites are reset only after every slot has been
     * drawn.
     */
    private static void refreshSlots(boolean show) {
        if (cornerIndices == null)
            return;
        for (int id = 0; id < cornerIndices.length; id++) {
            if (cornerIndices[id] != null) {
                short sprIndex = cornerIndices[id][0];
                short sprFrame = cornerIndices[id][1];
                if (show)
                    drawSprite(73 + id, sprIndex, sprites[sprIndex].getItemValue(sprFrame, 0), 5);
                else
                    markDirty(sprIndex);
                short sprBg;
                if (edgeIndices[id] != null && (sprBg = edgeIndices[id][0]) >= 0 && !show)
                    markDirty(sprBg);
            }
        }

        if (show) {
            for (int bg = 0; bg < cornerIndices.length; bg++) {
                TextRenderer sprBg;
                // edgeIndices must be at least as long as cornerIndices.
                if (edgeIndices[bg] != null && ((sprBg = sprites[edgeIndices[bg][0]]).layout.data) != null) {
                    sprBg.setBounds(0, 0, -1, -1);
                    sprBg.reset();
                }
            }

        }
    }


    private static void buildFrameImages(int i) throws Exception {
        // Copies a 32 x 8 block into the 256-entry gradientRow. The image itself is then dropped,
        // since only its pixels are needed.
        scrollImageRows(digitImages[i], gradientRow, 0, 32, 0, 0, 32, 8);
        digitImages[i] = null;
        // Sizes from 20 to 450 in steps of 8 give (450 - 20) / 8 + 1 = 54 images, matching the 54
        // slots per level allocated in transition step 5.
        buildGradientImages(gradientRow, frameImages2[i], 20, 450, panelX, highlightColor, layoutValues[6], layoutValues[7], layoutValues[5]);
    }


    private static void buildGradientImages(int baseColors[], Image images[], int minSize, int maxSize, int bgColor, int fgColor, int minY, int maxY, int gradientSize) {
        int j1 = 0;
        for (int k1 = minSize; k1 <= maxSize; k1 += 8) {
            int i2 = 0;
            int l1 = 0;
            // Above maxY the row fades toward bgColor, reaching the full factor of 256 at maxSize.
            // Below minY it fades toward fgColor, reaching 256 at minSize. In between l1 stays 0
            // and no tint is applied. maxY must differ from maxSize, and minY from minSize,
            // whenever that branch is reached, or the division fails.
            if (k1 >= maxY) {
                l1 = ((k1 - maxY) << 8) / (maxSize - maxY);
                i2 = bgColor;
            } else if (k1 <= minY) {
                l1 = ((k1 - minY) << 8) / (minSize - minY);
                i2 = fgColor;
            }
            // A narrower row stands for a farther distance: k1 = 20 gives 12800 * 7 = 89600. The
            // distance chooses which of the 8 source rows starts the image, so the stripes shift
            // with depth.
            int width = (256000 / k1) * 7;
            int pixOffset = (width / gradientSize) % 8;
            fillGradientRow(baseColors, pixelBuffer, k1, pixOffset, 2, i2, l1);
            // pixelBuffer must hold at least 2 * k1 ints. Each image is k1 pixels wide, 2 rows
            // high and opaque.
            images[j1++] = Image.createRGBImage(pixelBuffer, k1, 2, false);
        }

    }


    // Writes each row mirrored around its centre, sampling the 32-pixel source rows
    private static void fillGradientRow(int baseRow[], int dstRow[], int width, int pixOffset, int height, int baseColor, int blendFactor) {
        // 16384 is 64 << 8, so px is 8.8 fixed point and half the width covers at most 32 source
        // pixels. Example: width 20 gives step 819, and at x = 10 px is 8190, which is still
        // inside pixel 31.
        int step = 16384 / width;
        for (int y = 0; y < height; y++) {
            int pixOff = pixOffset + y;
            // This takes the start row modulo 8, because the 256-entry source holds 8 rows of 32
            // pixels.
            for (; pixOff >= 8; pixOff -= 8) ;
            pixOff *= 32;
            int px = pixOff << 8;
            int rowOff = y * width;
            for (int x = 0; x <= width >> 1; x++) {
                int grad = baseRow[px >> 8];
                // The last pixel of a 32-pixel row has no right neighbour in its own row, so it is
                // not blended into the first pixel of the next row.
                if (((px >> 8) + 1) % 32 != 0)
                    grad = blendColor(baseRow[(px >> 8) + 1], grad, px & 255);
                grad = blendColor(baseColor, grad, blendFactor);
                dstRow[rowOff + x] = grad;
                // Each row is symmetric, so only the left half and the centre are sampled, then
                // mirrored.
                dstRow[rowOff + (width - x - 1)] = grad;
                px += step;
            }

        }

    }


    // Mixes two opaque colours channel by channel; fraction runs from 0 (c2) to 256 (c1)
    private static int blendColor(int c1, int c2, int fraction) {
        // The mask moves through red, green and blue in turn and stops after blue. Alpha in a
        // blended result is always 0xff.
        int gMask = 0xff0000;
        int blended = 0xff000000;
        // These early returns hand back c2 or c1 unchanged, alpha included.
        if (fraction <= 0)
            return c2;
        if (fraction >= 256)
            return c1;
        while (gMask > 0) {
            // The red product can pass 31 bits and wrap negative (0xff0000 * 255 does). That is
            // harmless, because after >>8 only bits 16-23 are kept and the wrap does not touch
            // them. Example: fraction 128 with red 255 over red 0 gives 0x7f8000, which is masked
            // to 0x7f0000, so red is 127.
            int c1Comp = (c1 & gMask) * fraction + (c2 & gMask) * (256 - fraction) >> 8 & gMask;
            blended |= c1Comp;
            gMask >>= 8;
        }
        return blended;
    }

    private static void markDirty(int entityIdx) {
        // entityDone must exist here: transition step 1 creates it and step 31 drops it.
        entityDone[entityIdx] = true;
    }


    private static TextRenderer createEntity(int resId, boolean visible, int layoutIdx, int startVisible) throws Exception {
        TextRenderer sprite;
        (sprite = new TextRenderer()).loadData(GameCanvas.readResource(resId), 0);
        if (visible) {
            // Every layout entry gets the same bounds before a single update.
            for (int i = 0; i < sprite.layout.count; i++)
                sprite.setBounds(i, layoutIdx, startVisible, -1);

            sprite.layout.update();
        }
        return sprite;
    }


    private static void loadEntity(int slot, boolean visible) throws Exception {
        // The resource id is the slot number.
        sprites[slot] = createEntity(slot, visible, 0, -1);
    }


    private static void unloadEntity(int slot) {
        sprites[slot] = null;
    }


    private static void unloadSpecialEntities() {
        sprites[14] = null;
        sprites[19] = null;
    }


    private static void loadIntroScreen() throws Exception {
        GameCanvas.openArchive("/4");
        GameCanvas.closeArchive();
        GameCanvas.openArchive("/6");
        loadEntity(14, false);
        sprites[14].setBounds(0, 1, -1, -1);
        GameCanvas.closeArchive();
    }


    // Performs one loading step per call; returns true once loading is complete
    private static boolean runStateStep() throws Exception {
        // actionCount is the step number. Each call runs one step and then advances. A step that
        // first decrements actionCount runs again on the next call, which spreads a long load over
        // several frames.
        switch (actionCount) {
            case 0:
            case 14: // '\016'
            case 15: // '\017'
            case 18: // '\022'
            case 19: // '\023'
            case 22: // '\026'
            case 23: // '\027'
            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
            default:
                break;

            // Returns before the increment, so later calls keep reporting completion until
            // actionCount is reset.
            case 29: // '\035'
                return true;

            case 12: // '\f'
                loadEntity(12, true);
                break;

            case 1: // '\001'
                setPendingD();
                setPendingB();
                showTextScreen();
                break;

            case 3: // '\003'
                GameCanvas.openArchive("/2");
                // Must run before step 4, which counts actionTimer up from 0 and fills the arrays
                // created here.
                actionTimer = 0;
                carSpeeds = new int[14];
                carSetups = new int[14][3];
                break;

            case 2: // '\002'
                saveRecords();
                break;

            case 4: // '\004'
                // Loads one of the 14 car setups per call.
                if (actionTimer < 14) {
                    loadCarSetup(actionTimer);
                    actionCount--;
                    actionTimer++;
                } else {
                    GameCanvas.closeArchive();
                    GameCanvas.openArchive("/7");
                    cursorImage = loadImage(19);
                    // 132 x 176 = 23232 pixels.
                    int rgb[] = new int[23232];
                    cursorImage.getRGB(rgb, 0, 132, 0, 0, 132, 176);
                    for (int i = 0; i < rgb.length; i++) {
                        int r = rgb[i] >> 16 & 0xff;
                        int g = rgb[i] >> 8 & 0xff;
                        int b = rgb[i] & 0xff;
                        // Halves each channel, rounding up: 255 becomes 128 and 1 stays 1. Alpha
                        // is dropped, and createRGBImage with processAlpha false treats the result
                        // as opaque.
                        r -= r >> 1;
                        g -= g >> 1;
                        b -= b >> 1;
                        rgb[i] = (r << 16 & 0xff0000) | (g << 8 & 0xff00) | b & 0xff;
                    }

                    bgImage = Image.createRGBImage(rgb, 132, 176, false);
                }
                break;

            case 5: // '\005'
                GameCanvas.openArchive("/7");
                cursorImage = loadImage(19);
                headerImage = loadImage(20);
                bannerImage2 = loadImage(21);
                buttonBackground = loadImage(36);
                hudImage = loadImage(32);
                arrowImage = loadImage(33);
                fontImage = loadImage(16);
                break;

            case 6: // '\006'
                fontImage = loadImage(16);
                break;

            case 7: // '\007'
                for (int i1 = 0; i1 < 9; i1++)
                    loadAnimFrames(i1);

                break;

            case 8: // '\b'
                // Archive "/6" stays open through steps 9 to 12 and is closed in step 13.
                GameCanvas.openArchive("/6");
                break;

            case 9: // '\t'
                loadEntity(16, false);
                loadEntity(17, false);
                break;

            case 10: // '\n'
                loadEntity(18, false);
                break;

            case 11: // '\013'
                loadEntity(19, false);
                break;

            case 13: // '\r'
                GameCanvas.closeArchive();
                break;

            case 16: // '\020'
                // Archive "/4" stays open for step 17 and is closed in step 20.
                GameCanvas.openArchive("/4");
                break;

            case 17: // '\021'
                initCutsceneEntity();
                break;

            case 21: // '\025'
                int idx = 0;
                break;

            case 24: // '\030'
                GameCanvas.closeArchive();
                break;

            case 25: // '\031'
                setPendingD();
                setPendingF();
                break;

            case 20: // '\024'
                GameCanvas.closeArchive();
                break;
        }
        actionCount++;
        return false;
    }


    private static void showTextScreen() throws Exception {
        GameCanvas.loadTextBlock("/TEXT", 0);
        GameCanvas.closeArchive();
    }


    private static void initCutsceneEntity() throws Exception {
        menuSprites[0] = null;
        loadFontSlot(1, 0);
        menuSprites[0].layout.index = 0;
        menuSprites[0].setIndex(0);
        menuSprites[0].setBounds(0, 0, -1, -1);
        menuSprites[0].setIndex(0);
        menuSprites[0].setBounds(0, 0, -1, -1);
        menuSprites[0].setIndex(2);
        menuSprites[0].setBounds(2, 0, -1, -1);
    }


    private static void resetGameState() throws Exception {
        setPendingH();
        setPendingD();
        // Sprites 12 and 14 survive the reset.
        for (int l = 0; l < 20; l++) {
            if (l != 14 && l != 12)
                unloadEntity(l);
        }

        carSpeeds = null;
        helpText = null;
        carSetups = (int[][]) null;
    }


    // Performs one step of loading a race; returns true once loading is complete
    private static boolean runTransitionStep() throws Exception {
        int setId;
        // The car set comes from saveData, choiceB or bonusCounter, depending on menuState.
        if (menuState == 2)
            setId = saveData[0];
        else if (menuState == 1)
            setId = choiceB;
        else
            setId = bonusCounter;
        bannerImage2 = null;
        hudImage = null;
        buttonBackground = null;
        pauseFlag = false;
        exitFlag = false;
        switch (actionCount) {
            case 0:
            case 19: // '\023'
            case 20: // '\024'
            case 21: // '\025'
            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
            case 29: // '\035'
            default:
                break;

            case 1: // '\001'
                // Keeps frame sets 5 and 6 of sprite 14 and drops the rest.
                for (int i = 0; i < 8; i++) {
                    if (i != 5 && i != 6)
                        sprites[14].layout.frameSets[0][i] = null;
                }

                sprites[19] = null;
                setPendingH();
                saveRecords();
                // Starts with every flag false. Steps 10 to 12 mark the sprites that step 14
                // loads. Step 31 drops the array, so markDirty fails after that.
                entityDone = new boolean[20];
                GameCanvas.closeArchive();
                break;

            case 32: // ' '
                GameCanvas.loadTextBlock("/TEXT", 1);
                busy = false;
                unloadSpecialEntities();
                // Returns before the increment, so further calls keep reporting completion.
                return true;

            case 17: // '\021'
                // Sprites 0, 1 and 10 must already have been loaded in step 14.
                activeEntity = sprites[10];
                Actor.primarySprite = sprites[0];
                Actor.secondarySprite = sprites[1];
                break;

            case 14: // '\016'
                // Finds the next marked slot, starting from the actionTimer that step 13 reset to
                // 0. Loading one sprite and stepping actionCount back gives one load per call.
                while (actionTimer < 20) {
                    if (entityDone[actionTimer])
                        break;
                    actionTimer++;
                }
                if (actionTimer < 20) {
                    loadEntity(actionTimer, false);
                    actionTimer++;
                    actionCount--;
                } else {
                    // Once every marked sprite is loaded, slot 11 is created with its layout set.
                    // Archive "/6", opened in step 13, is closed here.
                    sprites[11] = createEntity(11, true, 0, 1);
                    actionTimer = 0;
                    GameCanvas.closeArchive();
                }
                break;

            case 31: // '\037'
                entityDone = null;
                break;

            case 30: // '\036'
                sprites[19] = null;
                loadMenuSprites();
                break;

            case 9: // '\t'
                GameCanvas.closeArchive();
                break;

            case 11: // '\013'
                markDirty(0);
                markDirty(1);
                markDirty(6);
                markDirty(7);
                markDirty(4);
                markDirty(5);
                break;

            case 24: // '\030'
                refreshSlots(true);
                break;

            case 12: // '\f'
                markDirty(13);
                markDirty(10);
                break;

            case 25: // '\031'
                sprites[0].setBounds(0, 0, -1, -1);
                sprites[0].reset();
                break;

            case 22: // '\026'
                sprites[13].setBounds(0, 0, -1, -1);
                sprites[13].reset();
                break;

            case 16: // '\020'
                sprites[10].setBounds(0, 0, -1, -1);
                sprites[10].reset();
                break;

            case 18: // '\022'
                // Allocated before steps 23 and 24, which draw into these slots. The corner slots
                // start at index 73.
                frameImages = new Image[73 + cornerCount][];
                frameHeaders = new byte[73 + cornerCount][];
                break;

            case 15: // '\017'
                // Edits the sprite's pixel data in place: every pixel with any alpha bit set
                // becomes borderColor, and fully transparent pixels stay as they are. update is
                // called afterwards.
                int colors[] = (int[]) sprites[1].layout.getData(0);
                for (int j1 = 0; j1 < colors.length; j1++) {
                    if ((colors[j1] & 0xff000000) != 0)
                        colors[j1] = borderColor;
                }

                sprites[1].setBounds(0, 0, -1, -1);
                sprites[1].layout.update();
                break;

            case 10: // '\n'
                refreshSlots(false);
                break;

            case 7: // '\007'
                // Runs twice, once per level, and relies on step 6 having left actionTimer at 0.
                buildFrameImages(actionTimer++);
                if (actionTimer < 2)
                    actionCount--;
                break;

            case 2: // '\002'
                attackValues = new int[5];
                clipX = new int[6];
                clipY = new int[6];
                clipZ = new int[6];
                clipAngle = new int[5];
                clipLeft = new int[5];
                clipSlope = new int[5];
                clipDepth = new int[5];
                clipScale = new int[6];
                costValues = new int[5];
                fillTop = new int[6];
                fillWidth = new int[6];
                bucketCounts = new short[5];
                boxGrid = new Actor[5][10];
                edgeEnd = new short[5];
                boxTable = new Actor[5][10];
                edgeX = new int[6];
                edgeY = new int[6];
                edgeSize = new int[6];
                laneCache = new int[6];
                laneNext = new int[6];
                edgeHeight = new int[6];
                bonusCounts = new int[4];
                if (messageBuffer == null)
                    messageBuffer = new StringBuffer();
                drawQueue = new int[25][3];
                break;

            case 13: // '\r'
                player = new Actor(0);
                GameCanvas.loadTextBlock("/TEXT", 1);
                GameCanvas.openArchive("/2");
                // carRecords holds 18 ints per car, so car 3 starts at index 54. Fields 1, 2 and 4
                // feed the car data, the HUD offset and the HUD frame.
                loadCarData(GameTables.carRecords[18 * setId + 1], player);
                player.carIndex = setId;
                hudOffset = GameTables.carRecords[18 * player.carIndex + 2];
                hudTick = 5;
                hudFrame = GameTables.carRecords[18 * player.carIndex + 4];
                initTileBlocks();
                initBoardCells();
                actionTimer = 0;
                GameCanvas.loadTextBlock("/TEXT", 2);
                GameCanvas.closeArchive();
                GameCanvas.openArchive("/6");
                loadEntity(12, true);
                break;

            case 5: // '\005'
                // Archive "/7" stays open through steps 6 and 7 and is closed in step 9.
                GameCanvas.openArchive("/7");
                backgroundImage = loadImage(31);
                if (modeFlag == 0) {
                    dialogImage = loadImage(layoutValues[0]);
                    dialogWidth = dialogImage.getWidth();
                    backColor2 = layoutValues[9];
                    highlightColor = layoutValues[11];
                    fogLevel = layoutValues[13];
                } else {
                    dialogImage = loadImage(layoutValues[1]);
                    dialogWidth = dialogImage.getWidth();
                    backColor2 = layoutValues[10];
                    highlightColor = layoutValues[12];
                    fogLevel = layoutValues[14];
                }
                gradientRow = new int[256];
                digitImages = new Image[2];
                frameImages2 = new Image[2][54];
                actionTimer = 0;
                break;

            case 3: // '\003'
                if (menuState == 2 || menuState == 1)
                    loadTrack2(saveData[1]);
                else
                    loadTrack2(saveData[1]);
                int rand = GameCanvas.randomInt(0, 100);
                modeFlag = 0;
                if (modeFlag == 1)
                    initParticles(rand);
                break;

            case 4: // '\004'
                GameCanvas.openArchive("/4");
                initCutsceneEntity();
                GameCanvas.closeArchive();
                setPendingD();
                selectIndex(12);
                selectIndex(13);
                selectIndex(9);
                selectIndex(10);
                selectIndex(11);
                break;

            case 6: // '\006'
                // Loads the two images named by layoutValues[2] and [3], one per call, then resets
                // actionTimer for step 7.
                digitImages[actionTimer] = loadImage(layoutValues[2 + actionTimer]);
                actionTimer++;
                if (actionTimer < 2)
                    actionCount--;
                else
                    actionTimer = 0;
                break;

            case 23: // '\027'
                // For each of the 14 cars, uses record fields 2, 4, 5, 6, 9 and 10 to pick the
                // sprite, its index and two frames to draw.
                for (int i1 = 0; i1 < 14; i1++) {
                    int j2 = GameTables.carRecords[18 * i1 + 2];
                    int k2 = GameTables.carRecords[18 * i1 + 9];
                    int l2 = GameTables.carRecords[18 * i1 + 4];
                    int i3 = GameTables.carRecords[18 * i1 + 5];
                    sprites[j2].setIndex(l2);
                    drawSprite(i3, j2, k2, 5);
                    drawSprite(GameTables.carRecords[18 * i1 + 6], j2, GameTables.carRecords[18 * i1 + 10], 5);
                }

                drawSprite(56, 7, 21, 5);
                drawSprite(57, 7, 11, 5);
                drawSprite(58, 1, 10, 5);
                drawSprite(59, 1, 5, 5);
                drawSprite(60, 6, 5, 5);
                drawSprite(61, 6, 0, 5);
                // Sprites 4 and 5 are dropped only after the frames above have been drawn from
                // them.
                unloadEntity(4);
                unloadEntity(5);
                actionTimer = 0;
                break;

            case 8: // '\b'
                frameWidths = new short[54];
                for (int i2 = 0; i2 < 54; i2++) {
                    if (frameImages2[0][i2] != null)
                        frameWidths[i2] = (short) (frameImages2[0][i2].getWidth() / gearCount);
                }

                gradientRow = null;
                break;
        }
        actionCount++;
        return false;
    }


    public static void initBoardCells() {
        actors = new Actor[14];
        for (int i = 0; i < 14; i++) actors[i] = new Actor();
    }


    private static void initTileBlocks() {
        // Each profile uses 8 values of profileRecords, and a trailing partial record is ignored.
        profiles = new Actor[GameTables.profileRecords.length / 8];
        for (int i = 0; i < profiles.length; i++) {
            profiles[i] = new Actor();
            Actor.init(i);
        }

    }


    private static void releaseResources() throws Exception {
        backgroundImage = null;
        fontImage = null;
        layoutValues = null;
        attackValues = null;
        clipX = null;
        clipY = null;
        clipZ = null;
        clipAngle = null;
        clipLeft = null;
        clipSlope = null;
        clipDepth = null;
        clipScale = null;
        costValues = null;
        fillTop = null;
        fillWidth = null;
        bucketCounts = null;
        edgeEnd = null;
        laneCache = null;
        laneNext = null;
        edgeHeight = null;
        if (boxGrid != null) {
            for (int i = 0; i < boxGrid.length; i++)
                boxGrid[i] = null;

            boxGrid = (Actor[][]) null;
        }
        if (boxTable != null) {
            for (int i = 0; i < boxTable.length; i++)
                boxTable[i] = null;

            boxTable = (Actor[][]) null;
        }
        edgeX = null;
        edgeY = null;
        edgeSize = null;
        columnStarts = null;
        columnEnds = null;
        bonusCounts = null;
        // Emptied rather than dropped, so transition step 2 reuses it. It must already exist when
        // this runs.
        messageBuffer.delete(0, messageBuffer.length());
        drawQueue = (int[][]) null;
        dialogImage = null;
        angleTable = null;
        blockHeights = null;
        blockFlags = null;
        mapFlags = null;
        obstacleIds = null;
        enemyTypes = null;
        enemyLevels = null;
        unloadEntity(carSpriteIndex);
        laneOffsets = null;
        laneSpeeds = null;
        levelFlags = null;
        frameWidths = null;
        if (cornerIndices != null) {
            for (int i = 0; i < cornerIndices.length; i++)
                cornerIndices[i] = null;

            cornerIndices = (short[][]) null;
        }
        if (edgeIndices != null) {
            for (int i = 0; i < edgeIndices.length; i++)
                edgeIndices[i] = null;

            edgeIndices = (short[][]) null;
        }
        paletteData = null;
        keyFrames = null;
        cellFlags = null;
        attrTable = null;
        attrFlags = null;
        if (frameImages2 != null) {
            for (int i = 0; i < frameImages2.length; i++) {
                if (frameImages2[i] != null) {
                    for (int j = 0; j < frameImages2[i].length; j++)
                        frameImages2[i][j] = null;

                }
                frameImages2[i] = null;
            }

            frameImages2 = (Image[][]) null;
        }
        partCount = null;
        if (animTable != null) {
            for (int i = 0; i < animTable.length; i++) {
                if (animTable[i] != null) {
                    for (int j = 0; j < animTable[i].length; j++)
                        animTable[i][j] = null;

                    animTable[i] = (short[][]) null;
                }
            }

            animTable = (short[][][]) null;
        }
        blockPositions = (int[][]) null;
        releaseMenuSprites();
        Actor.primarySprite = null;
        Actor.secondarySprite = null;
        activeEntity = null;
        if (frameHeaders != null) {
            for (int i = 0; i < frameHeaders.length; i++) {
                if (frameHeaders[i] != null)
                    frameHeaders[i] = null;
            }

            frameHeaders = (byte[][]) null;
        }
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++) {
                if (frameImages[i] != null) {
                    for (int j = 0; j < frameImages[i].length; j++)
                        frameImages[i][j] = null;

                    frameImages[i] = null;
                }
            }

            frameImages = (Image[][]) null;
        }
        if (collisionMap != null) {
            for (int i = 0; i < collisionMap.length; i++)
                collisionMap[i] = null;

            collisionMap = (int[][]) null;
        }
        // Keeps sprite 14. resetGameState keeps sprite 12 as well.
        for (int i = 0; i < 20; i++) {
            if (i != 14)
                unloadEntity(i);
        }

        itemIds = null;
        itemFlags = null;
        itemPositions = (int[][]) null;
        Actor.actorData = (byte[][]) null;
    }


    private static void releaseImages() {
        hudImage = null;
        cursorImage2 = null;
        iconRight = null;
        bannerImage = null;
    }


    public static void setPendingInput(int value, int y, int button, int flag) {
        if (!active) return;
        // Ignored while inactive. A pending request blocks any new one with lower priority, while
        // a request of equal or higher priority replaces it.
        if (inputPending > 0 && inputPriority > flag) return;
        // value sets both the busy time and the pending count.
        busyTicks = value;
        inputY = y;
        inputButton = button;
        inputPriority = flag;
        inputFlag = 1;
        inputPending = value;
    }


    private static void clearPendingInput() {
        if (!active) return;
        inputPending = 0;
        scrollTo(0, 0);
    }
}

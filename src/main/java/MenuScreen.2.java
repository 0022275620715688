import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameCanvas
{
    public static final int[] setupStates = {60, 61, 62};
    public static final int[] overlayStates = {77, 81};
    public static final int[] constTable;
    public static final int[] constOffsets;
    public static final int[] constValues;
    public static int[] scratchValues;
    public static int[][] carSetups;
    public static boolean flagD;
    public static boolean dirty;
    public static int screenState;
    public static int focusIndex2;
    public static int keyCode;
    public static int lastRowIndex;
    public static byte difficulty;
    public static boolean stateChanged;
    public static boolean debugMode;
    public static boolean firstEntry;
    public static boolean gameOver;
    public static long frameTick;
    public static int auxValue;
    public static Image bufferImage;
    public static boolean redrawNeeded;
    public static Image overlayImage;
    public static Image backgroundImage;
    public static int[] cursor;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static int difficulty2;
    public static int loadStep;
    public static int counter;
    public static int[][] checkpoints;
    public static int cursorX;
    public static int[][][] animFrames;
    public static int[] carSpeeds;
    public static int optionCount;
    public static int optionIndex;
    public static TextRenderer[] sprites;
    public static TextRenderer[] menuSprites;
    public static byte[][] fontGlyphs;
    public static short[][] fontMetrics;
    public static int[] layoutValues;
    public static int panelX;
    public static int fogStart;
    public static int carHalfWidth;
    public static int comboBonus;
    public static int farColor;
    public static int midColor;
    public static int bgColor;
    public static int borderColor;
    public static byte gearCount;
    public static int trackStep;
    public static int blockCount;
    public static int columns;
    public static int[] angleTable;
    public static int[] blockHeights;
    public static byte[] blockFlags;
    public static byte[] mapFlags;
    public static int[][] angleTable2;
    public static int hits;
    public static byte[] partCount;
    public static short[][][] animTable;
    public static int frameDelay;
    public static int[] itemIds;
    public static int[][] itemPositions;
    public static byte[] itemFlags;
    public static int itemCount;
    public static int[] linkData;
    public static int pathIndex;
    public static int[] colorTable;
    public static int[] blockDepths;
    public static int[][] blockPositions;
    public static short[][] cornerIndices;
    public static int cornerCount;
    public static short[][] edgeIndices;
    public static int[] laneOffsets;
    public static int[] laneSpeeds;
    public static byte[] levelFlags;
    public static int levelCount;
    public static byte[] paletteData;
    public static short[] keyFrames;
    public static short[] cellFlags;
    public static short[] cellFlags2;
    public static short[] cellTypes;
    public static boolean[] visited;
    public static byte[] attrTable;
    public static byte[] attrFlags;
    public static byte[] attrValues;
    public static byte[] blockTypeC;
    public static byte[] blockNibbleA;
    public static byte[] blockNibbleB;
    public static byte[] blockNibbleC;
    public static int slotIndex;
    public static int slotMax;
    public static int slotUsed;
    public static int slotFree;
    public static int obstacleCount;
    public static int[] obstacleIds;
    public static short[] enemyTypes;
    public static short[] enemyLevels;
    public static int queueHead;
    public static int queueTail;
    public static int musicIndex;
    public static int bonusCount2;
    public static int bonusIndex;
    public static int depthScale;
    public static int heightScaleNum;
    public static int heightScaleDen;
    public static int dustIndex;
    public static int carSpriteIndex;
    public static int carSpriteFrame;
    public static int cameraX2;
    public static int queueMin;
    public static int queueTotal;
    public static int queueIndex;
    public static int headingScale;
    public static int currentHeight;
    public static int baseHeight;

    public MenuScreen(Object midlet, Object file_appearance)
    {
        super(midlet, file_appearance);
        // setState records the old state, but the -1 below replaces it, marking that there is no
        // previous state yet. keyCode -1 means no deferred state.
        setState(1);
        focusIndex2 = -1;
        keyCode = -1;
        lastRowIndex = -1;
        difficulty = 0;
        setClipBounds(0, 0, 176, 132);
    }
    
    private static void initRms() throws Exception 
    {
        GameCanvas.log("Initializing RMS...");
        // Flags load before level times. Any exception reaches the caller before difficulty2 and
        // flagD are set.
        initFlags();
        initLevelTimes();
        difficulty2 = 1;
        flagD = true;        
    }
    
    private static void updateFrame() 
    {
        // Per-frame bookkeeping: link handling, input latching and timing.
        if (!dirty) 
        {
            Links.load(GameCanvas.linkSource);
            dirty = true;
        }
        
        // A pending link ends the app right after the browser is launched.
        if (Links.launchUrl != null) 
        {
            GameCanvas.log("Quitting from app to launch browser for IGP...");
            GameCanvas.launchBrowser(Links.launchUrl);
            GameCanvas.exitApp();
        }
        
        setClipRect(0, 0, 132, 176);
        
        // While paused, the input latch and the timers are left as they are, so a latched input is
        // seen once play resumes.
        if (GameCanvas.paused == true) 
        {
            return;
        }
 
        // The latch is read and cleared in the same step, so it is true for exactly one frame.
        debugMode = GameCanvas.inputLatched;
        GameCanvas.inputLatched = false;
        
        if (debugMode) 
        {
            if ((screenState == 15) || (screenState == 61) || (screenState == 62) || (screenState == 28)) 
            {
                cursor[1] = 0;
            }
            
            if (screenState == 27) 
            {
                cursor[0] = 0;
            }
        }
        
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        
        // A long stall adds at most 819 ms to the total, however long the frame really took.
        if (GameCanvas.elapsedMs > 819) 
        {
            GameCanvas.elapsedMs = 819;
        }
        
        GameCanvas.totalTime += GameCanvas.elapsedMs;
        GameCanvas.frameCount++;
    }
    
    private static void latchPendingInput() 
    {
        if (GameCanvas.paused == true) 
        {
            return;
        }
        
        // setState raises gameOver, so firstEntry is true only on the first unpaused frame after a
        // state change.
        firstEntry = gameOver;
        gameOver = false;
        
    }
    
    private static void setState(int state)
    {
        if (state == 18) 
        {
            cursorX = 300;
        }

        // The outgoing state is kept so returnToPreviousState can go back to it. Calling that also
        // records the state it leaves.
        focusIndex2 = screenState;
        screenState = state;
        difficulty = 0;
        stateChanged = true;
        gameOver = true;
        // Only this path resets frameTick. setStateNoReset keeps the tick and the stored previous
        // state.
        frameTick = 0L;

        // These states reset cursor[0], which requires cursor to be allocated before entering
        // them.
        if ((state == 45) || (state == 65) || (state == 46)) 
        {
            cursor[0] = 0;
        }
    }

    private static void setStateNoReset(int state) 
    {
        screenState = state;
        difficulty = 0;
        stateChanged = true;
        gameOver = true;
    }

    public static void setStateDeferred(int state, int key) 
    {
        // The new state is entered now. key is kept so applyDeferredState can switch to it later.
        setState(state);
        keyCode = key;
    }

    private static void applyDeferredState() 
    {
        setState(keyCode);
    }

    private static void returnToPreviousState() 
    {
        setState(focusIndex2);
    }

    public final static void loadCarData(int index, Actor ch) 
    {
        try 
        {
            GameCanvas.openEntry(index);
            // Three bytes and one short at the start of the record are not used here.
            GameCanvas.skip(3);
            GameCanvas.readShort();

            ch.maxSpeed = GameCanvas.scale(GameCanvas.readShort());
            ch.steerRate = toFixed12(GameCanvas.readShort(), 8);
            readUnsignedByte();
            GameCanvas.skip(1);
            ch.wheelRate = toFrames(GameCanvas.readShort());
            
            int size = readUnsignedByte();
            
            // Entry 0 is a fixed 0 and the size read angles follow it, so the array has size + 1
            // entries.
            ch.frameAngles = new int[size + 1];
            ch.frameAngles[0] = 0;

            for (int i = 0; i < size; i++) 
            {
                int wr = GameCanvas.readShort();
                ch.frameAngles[i + 1] = toFrames(wr);
            }

            // The parameter array is static and replaced on every call, so it holds the values of
            // the car loaded last. Entry 3 is never written and stays 0.
            Actor.physicsParams = new short[16];
            int i = readUnsignedByte();
            // Both ratios take the byte times ten. For example a byte of 5 passes 50.
            Actor.physicsParams[0] = (short)toRatio(i * 10);
            i = readUnsignedByte();
            Actor.physicsParams[1] = (short)toRatio(i * 10);
            Actor.physicsParams[2] = (short)(readUnsignedByte() * 100);
            Actor.physicsParams[4] = (short)readUnsignedByte();
            Actor.physicsParams[5] = (short)readUnsignedByte();
            Actor.physicsParams[6] = (short)readUnsignedByte();
            Actor.physicsParams[7] = (short)readUnsignedByte();
            Actor.physicsParams[8] = (short)readUnsignedByte();
            Actor.physicsParams[9] = (short)readUnsignedByte();
            Actor.physicsParams[10] = (short)readUnsignedByte();
            Actor.physicsParams[11] = (short)readUnsignedByte();
            Actor.physicsParams[12] = (short)readUnsignedByte();
            Actor.physicsParams[13] = (short)readUnsignedByte();
            Actor.physicsParams[14] = (short)readUnsignedByte();
            Actor.physicsParams[15] = (short)(readUnsignedByte() * 10);
            
            // Only slot 0 keeps the 11 curves. Other slots skip the same bytes, so the stream
            // stays at the same position either way.
            if (ch.carSlot == 0) 
            {
                Actor.curves = new byte[11][];

                for (i = 0; i < 11; i++) 
                {
                    int curveLength = readUnsignedByte();
                    // Each curve holds curveLength triples of bytes. A length of 0 gives an empty
                    // array and no read.
                    Actor.curves[i] = new byte[curveLength * 3];

                    if (curveLength > 0) 
                    {
                        GameCanvas.readBytes(Actor.curves[i], 0, curveLength * 3);
                    }
                }
            }
            else 
            {
                for (i = 0; i < 11; i++) 
                {
                    GameCanvas.skip(3 * readUnsignedByte());        
                }                
            }
            
            // This runs only after all fields are set. If any read throws, it is skipped and the
            // actor stays partly filled.
            ch.update(0, 0, 0, 0, 0);
        } 
        catch (Exception e) 
        {
            GameCanvas.log(((e) + ": Load_carData(" + (index) + ")"));
        }
    }

    private static void loadCarSetup(int index) throws Exception 
    {
        // The sprite table has 18 entries per car. The one at offset 1 names this car's setup
        // entry.
        GameCanvas.openEntry(GameTables.spriteTable[(index * 18) + 1]);
        // Each byte is divided by 100 in scaled form, so a byte of 50 gives one half.
        carSetups[index][0] = GameCanvas.divide(GameCanvas.scale(readUnsignedByte()), GameCanvas.scale(100));
        carSetups[index][1] = GameCanvas.divide(GameCanvas.scale(readUnsignedByte()), GameCanvas.scale(100));
        carSetups[index][2] = GameCanvas.divide(GameCanvas.scale(readUnsignedByte()), GameCanvas.scale(100));
        carSpeeds[index] = readUnsignedByte();
    }

    private static void loadFonts() 
    {
        fontGlyphs = new byte[1][];
        fontMetrics = new short[1][4];

        try 
        {
            for (int font = 0; font < 1; font++) 
            {
                GameCanvas.openEntry(0);
                
                int glyphCount = GameCanvas.readShort();
                int lastCharCode = GameCanvas.readShort();
                
                // Indexed by character code, so there is one slot for every code up to
                // lastCharCode.
                fontGlyphs[font] = new byte[lastCharCode + 1];
                
                for (int i = 0; i < 4; i++) 
                {
                    fontMetrics[font][i] = (short)GameCanvas.readShort();
                }
                
                for (int i = 0; i < fontGlyphs[font].length; i++) 
                {
                    fontGlyphs[font][i] = 0;
                }
                
                for (int j = 0; j < glyphCount; j++) 
                {
                    // Each character code maps to the index of its glyph. Codes without a glyph
                    // stay 0, the same as the first glyph. A repeated code keeps the last index,
                    // and a code above lastCharCode throws and is logged below.
                    fontGlyphs[font][GameCanvas.readShort()] = (byte) j;
                }
            }
        } 
        catch (Exception e) 
        {
            GameCanvas.log(("Error LoadFonts: " + e));
        }
    }

    private static void loadFontSlot(int fontId, int index) throws Exception 
    {
        menuSprites[index] = new TextRenderer();
        menuSprites[index].loadData(GameCanvas.loadFontData(fontId), 0);
        // index selects both the renderer slot and the font tables. loadFonts builds only table 0.
        menuSprites[index].layout.load(fontGlyphs[index]);
        menuSprites[index].layout.ascent = fontMetrics[index][0];
        menuSprites[index].layout.descent = fontMetrics[index][1];
        menuSprites[index].layout.leading = fontMetrics[index][2];
        menuSprites[index].layout.spacing = fontMetrics[index][3];
    }

    private static void loadAnimFrames(int index) 
    {
        // Both operands are multiples of 4096, 116 and 127 times it, so the ratio is 116/127.
        int scale = divide(475136, 520192);
        GameCanvas.openResource("/3");
        // The pair table has 4 entries per index. The one at offset 2 names the frame entry.
        GameCanvas.openEntry(GameTables.pairTable[(index * 4) + 2]);
        
        // Nine slots are allocated on first use, so index must be 0 to 8. Later calls refill only
        // their own slot.
        if (animFrames == null) 
        {
            animFrames = new int[9][3][];
        }

        animFrames[index][0] = new int[36];
        animFrames[index][1] = new int[36];
        animFrames[index][2] = new int[36];
        
        // Each of the 36 records is a short and two signed bytes. The bytes are scaled by the
        // ratio above.
        for (int i = 0; i < 36; i++)
        {
            animFrames[index][0][i] = GameCanvas.readShort();
            animFrames[index][1][i] = GameCanvas.multiply(GameCanvas.scale(readSignedByte()), scale);
            animFrames[index][2][i] = GameCanvas.multiply(GameCanvas.scale(readSignedByte()), scale);
        }

        GameCanvas.closeStream();
    }

    private static void loadTrack(int trackIndex) 
    {
        int i, dx, dy, raw, a1, a2, a3, a4, a5, c1, c2;

        try 
        {
            GameCanvas.openResource("/3");
            GameCanvas.openEntry(trackIndex);

            // Every read below must follow the record layout exactly, in order and width. One
            // extra or missing read shifts every later field.
            layoutValues = new int[17];
            // The first 144 bytes of the entry are not used here.
            GameCanvas.skip(144);
            layoutValues[8] = readUnsignedByte();
            layoutValues[9] = readArgb();
            layoutValues[10] = readArgb();
            panelX = readArgb();
            layoutValues[11] = readArgb();
            layoutValues[12] = readArgb();
            layoutValues[13] = readArgb();
            layoutValues[14] = readArgb();
            fogStart = GameCanvas.readShort();
            layoutValues[2] = readUnsignedByte();
            layoutValues[3] = readUnsignedByte();
            layoutValues[4] = readUnsignedByte();
            layoutValues[5] = GameCanvas.readShort();
            layoutValues[6] = GameCanvas.readShort();
            layoutValues[7] = GameCanvas.readShort();
            
            carHalfWidth = GameCanvas.readShort();
            comboBonus = GameCanvas.readShort();
            
            farColor = readArgb();
            midColor = readArgb();
            
            byte flags;
            
            flags = (byte)readUnsignedByte();
            // Bits 4 to 6 of the flag byte give a gear count from 0 to 7. For example flags 0x35
            // gives 3.
            gearCount = (byte)((flags & 112) >> 4);
            // With carHalfWidth 60 and 3 gears the step is 120 / 3 = 40. A gear count of 0 throws
            // ArithmeticException, which the catch below logs, and no later field of this track is
            // read.
            trackStep = carHalfWidth * 2 / gearCount;
            
            bgColor = readArgb();
            borderColor = readArgb();
            queueHead = readArgb();
            queueTail = readArgb();
            musicIndex = readArgb();
            bonusCount2 = readArgb();
            bonusIndex= readArgb();
            heightScaleDen = GameCanvas.readShort();
            dustIndex = GameCanvas.readShort();
            heightScaleNum = GameCanvas.readShort();
            depthScale = GameCanvas.readShort();
            readArgb();
            readArgb();
            layoutValues[15] = readArgb();
            layoutValues[16] = readArgb();
            counter = readUnsignedByte();

            // With a count of 0, the array from an earlier load is left unchanged, so counter
            // rather than the array length bounds it.
            if (counter != 0)
            {
                checkpoints = new int[counter][2];
                
                for (int j = 0; j < counter; j++) 
                {
                    checkpoints[j][0] = GameCanvas.readShort();
                    checkpoints[j][1] = GameCanvas.readShort();
                }
            }

            slotIndex = GameCanvas.readShort();
            slotMax = readUnsignedByte();
            slotUsed = readUnsignedByte();
            slotFree = readUnsignedByte();
            obstacleCount = readUnsignedByte();

            if (obstacleCount != 0) 
            {
                obstacleIds = new int[obstacleCount];
                enemyTypes = new short[obstacleCount];
                enemyLevels = new short[obstacleCount];
                               
                for (int j = 0; j < obstacleCount; j++) 
                {
                    obstacleIds[j] = readArgb();
                    enemyTypes[j] = (short) GameCanvas.readShort();
                    enemyLevels[j] = (short) GameCanvas.readShort();
                }
            }
            else 
            {
                // With no obstacles, all three arrays are set to null instead of being kept from
                // an earlier track.
                obstacleIds = null;
                enemyTypes = null;
                enemyLevels = null;
            }

            cornerCount = GameCanvas.readShort();

            if (cornerCount > 0) 
            {
                laneOffsets = new int[cornerCount];
                laneSpeeds = new int[cornerCount];
                levelFlags = new byte[cornerCount];
                cornerIndices = new short[cornerCount][];
                edgeIndices = new short[cornerCount][];
                
                for (i = 0; i < cornerCount; i++) 
                {
                    a1 = readUnsignedByte();
                    
                    // A byte of 255 is read as -1, meaning the link is absent.
                    if (a1 == 255) 
                    {
                        a1 = -1;
                    }
                    
                    a2 = readUnsignedByte();
                    
                    if (a2 == 255) 
                    {
                        a2 = -1;
                    }
                    
                    a3 = (byte) GameCanvas.readByte();
                    a4 = readUnsignedByte();
                    a5 = readUnsignedByte();
                    c1 = readUnsignedByte();
                    
                    if (c1 == 255) 
                    {
                        c1 = -1;
                    }
                    
                    c2 = readUnsignedByte();
                    
                    if (c2 == 255) 
                    {
                        c2 = -1;
                    }
                    
                    // The five-value corner entry exists only when both links are present.
                    // Otherwise cornerIndices[i] stays null, so callers must check it.
                    if ((a1 >= 0) && (a2 >= 0)) 
                    {
                        cornerIndices[i] = new short[5];
                        cornerIndices[i][0] = (short) a1;
                        cornerIndices[i][1] = (short) a2;
                        cornerIndices[i][2] = (short) a3;
                        cornerIndices[i][3] = (short) a4;
                        cornerIndices[i][4] = (short) a5;
                    }
                    
                    // Same rule for edges: a missing link in either byte leaves edgeIndices[i]
                    // null.
                    if ((c1 >= 0) && (c2 >= 0)) 
                    {
                        edgeIndices[i] = new short[2];
                        edgeIndices[i][0] = (short) c1;
                        edgeIndices[i][1] = (short) c2;
                    }
                    
                    laneOffsets[i] = GameCanvas.readShort();
                    laneSpeeds[i] = GameCanvas.readShort();
                    // One byte per corner record is consumed and dropped.
                    GameCanvas.readByte();
                    levelFlags[i] = (byte) readUnsignedByte();
                }
            }

            // A length-prefixed block of up to 255 bytes is skipped whole.
            i = readUnsignedByte();
            
            if (i > 0) 
            {
                GameCanvas.skip(i);
            }
            
            hits = GameCanvas.readShort();
            
            if (hits > 0) 
            {
                partCount = new byte[hits];
                animTable = new short[hits][][];
                
                for (i = 0; i < hits; i++) 
                {
                    partCount[i] = (byte) readUnsignedByte();
                    animTable[i] = new short[partCount[i]][];
                    
                    for (a1 = 0; a1 < partCount[i]; a1++) 
                    {
                        // The first byte of each part is its type code, kept at index 0. Type 0
                        // carries three bytes, types 1 and 3 four shorts, type 2 six shorts, type
                        // 6 nine shorts and type 5 one short. Any other code leaves the entry null
                        // and reads no payload.
                        a2 = (byte) readUnsignedByte();
                        
                        if (a2 == 0) 
                        {
                            animTable[i][a1] = new short[4];
                            animTable[i][a1][0] = (short) a2;
                            animTable[i][a1][1] = (short) readUnsignedByte();
                            animTable[i][a1][2] = (short) readUnsignedByte();
                            animTable[i][a1][3] = (short) readUnsignedByte();
                        }
                        else if (a2 == 1) 
                        {
                            animTable[i][a1] = new short[5];
                            animTable[i][a1][0] = (short) a2;
                            animTable[i][a1][1] = (short) GameCanvas.readShort();
                            animTable[i][a1][2] = (short) GameCanvas.readShort();
                            animTable[i][a1][3] = (short) GameCanvas.readShort();
                            animTable[i][a1][4] = (short) GameCanvas.readShort();
                        }
                        else if (a2 == 2) 
                        {
                            animTable[i][a1] = new short[7];
                            animTable[i][a1][0] = (short) a2;
                            animTable[i][a1][1] = (short) GameCanvas.readShort();
                            animTable[i][a1][2] = (short) GameCanvas.readShort();
                            animTable[i][a1][3] = (short) GameCanvas.readShort();
                            animTable[i][a1][4] = (short) GameCanvas.readShort();
                            animTable[i][a1][5] = (short) GameCanvas.readShort();
                            animTable[i][a1][6] = (short) GameCanvas.readShort();
                        }
                        else if (a2 == 3) 
                        {
                            animTable[i][a1] = new short[5];
                            animTable[i][a1][0] = (short) a2;
                            animTable[i][a1][1] = (short) GameCanvas.readShort();
                            animTable[i][a1][2] = (short) GameCanvas.readShort();
                            animTable[i][a1][3] = (short) GameCanvas.readShort();
                            animTable[i][a1][4] = (short) GameCanvas.readShort();
                        }
                        else if (a2 == 6) 
                        {
                            animTable[i][a1] = new short[10];
                            animTable[i][a1][0] = (short) a2;
                            animTable[i][a1][1] = (short) GameCanvas.readShort();
                            animTable[i][a1][2] = (short) GameCanvas.readShort();
                            animTable[i][a1][3] = (short) GameCanvas.readShort();
                            animTable[i][a1][4] = (short) GameCanvas.readShort();
                            animTable[i][a1][5] = (short) GameCanvas.readShort();
                            animTable[i][a1][6] = (short) GameCanvas.readShort();
                            animTable[i][a1][7] = (short) GameCanvas.readShort();
                            animTable[i][a1][8] = (short) GameCanvas.readShort();
                            animTable[i][a1][9] = (short) GameCanvas.readShort();
                        }
                        else if (a2 == 5) 
                        {
                            animTable[i][a1] = new short[2];
                            animTable[i][a1][0] = (short) a2;
                            animTable[i][a1][1] = (short) GameCanvas.readShort();
                        }
                    }
                }
            }

            frameDelay = GameCanvas.readShort();

            if (frameDelay > 0) 
            {
                itemIds = new int[frameDelay];
                itemFlags = new byte[frameDelay];
                itemPositions = new int[frameDelay][2];

                for (i = 0; i < frameDelay; i++) 
                {
                    itemIds[i] = GameCanvas.readShort();
                    itemFlags[i] = (byte) readUnsignedByte();
                    
                    for (a1 = 0; a1 < 2; a1++) 
                    {
                        itemPositions[i][a1] = readArgb();
                    }
                }
            }

            itemCount = readUnsignedByte();
                        
            if (itemCount >= 0) 
            {
                linkData = new int[itemCount * 5];

                for (i = 0; i < itemCount; i++) 
                {
                    linkData[(i * 5) + 0] = GameCanvas.readShort();
                    // Three signed bytes are each scaled by 10, so a byte of -3 is stored as -30.
                    // Records are 5 ints wide.
                    linkData[(i * 5) + 1] = ((byte) GameCanvas.readByte()) * 10;
                    linkData[(i * 5) + 2] = ((byte) GameCanvas.readByte()) * 10;
                    linkData[(i * 5) + 3] = ((byte) GameCanvas.readByte()) * 10;
                    linkData[(i * 5) + 4] = readUnsignedByte();
                }
            }

            pathIndex = readUnsignedByte();

            if (pathIndex > 0) 
            {
                // Records are 4 ints wide: two ints followed by two unsigned bytes.
                colorTable = new int[pathIndex * 4];
                for (i = 0; i < pathIndex; i++) 
                {
                    colorTable[(i * 4) + 0] = readArgb();
                    colorTable[(i * 4) + 1] = readArgb();
                    colorTable[(i * 4) + 2] = readUnsignedByte();
                    colorTable[(i * 4) + 3] = readUnsignedByte();
                }
            }

            levelCount = GameCanvas.readShort();

            if (levelCount > 0) 
            {
                paletteData = new byte[levelCount];
                keyFrames = new short[levelCount];
                
                for (i = 0; i < levelCount; i++) 
                {
                    paletteData[i] = (byte) readUnsignedByte();
                    keyFrames[i] = (short) GameCanvas.readShort();
                }
            }

            blockCount = GameCanvas.readShort();
            columns = readUnsignedByte();
            layoutValues[0] = readUnsignedByte();
            layoutValues[1] = readUnsignedByte();
            baseHeight = readSignedShort();
            currentHeight = baseHeight;
            angleTable = new int[blockCount];
            blockHeights = new int[blockCount];
            blockFlags = new byte[blockCount];
            mapFlags = new byte[blockCount];
            
            for (i = 0; i < blockCount; i++) 
            {
                raw = GameCanvas.readShort();
                
                // Each block's packed short holds a sign-extended 5-bit field in bits 10 to 14,
                // another in bits 5 to 9, five flag bits in 0 to 4 and one map flag in bit 15. For
                // example 0x8C43 gives dx 3, dy 2, flags 3 and map flag 1.
                dx = (raw >> 10) & 31;
                
                // Field values 16 to 31 stand for -16 to -1, so a field of 18 becomes -14.
                if (dx > 15) 
                {
                    dx -= 32;
                }
                
                angleTable[i] = GameCanvas.readBits(dx * 3);
                
                dy = (raw >> 5) & 31;
                
                if (dy > 15) 
                {
                    dy -= 32;
                }
                
                blockHeights[i] = GameCanvas.readBits(dy);
                blockFlags[i] = (byte) (raw & 31);
                mapFlags[i] = (byte) ((raw >> 15) & 1);
            }
            
            blockDepths = new int[blockCount];
            
            for (i = 0; i < blockCount; i++) 
            {
                blockDepths[i] = readUnsignedByte();
            }
            
            blockTypeC = new byte[blockCount];
            blockNibbleA = new byte[blockCount];
            blockNibbleB = new byte[blockCount];
            blockNibbleC = new byte[blockCount];
            
            for (i = 0; i < blockCount; i++) 
            {
                // Four nibbles, highest first: 0x1234 gives type 1 and nibbles 2, 3 and 4.
                raw = GameCanvas.readShort();
                
                blockTypeC[i] = (byte) ((raw >> 12) & 15);
                blockNibbleA[i] = (byte) ((raw >> 8) & 15);
                blockNibbleB[i] = (byte) ((raw >> 4) & 15);
                blockNibbleC[i] = (byte) (raw & 15);
                
            }
            
            // All four cell arrays have blockCount * columns entries. Only cellFlags is filled
            // from the stream here; the other three stay zero or false.
            cellFlags = new short[blockCount * columns];
            cellFlags2 = new short[blockCount * columns];
            cellTypes = new short[blockCount * columns];
            visited = new boolean[blockCount * columns];
            
            for (i = 0; i < cellFlags.length; i++) 
            {
                raw = GameCanvas.readShort();
                cellFlags[i] = (short) raw;
            }
            
            blockPositions = new int[blockCount][2];
            
            for (i = 0; i < blockCount; i++) 
            {
                // The first coordinate is stored negated.
                blockPositions[i][0] = -1 * GameCanvas.readShort();
                blockPositions[i][1] = GameCanvas.readShort();
            }
            
            attrTable = new byte[blockCount];
            
            for (i = 0; i < blockCount; i++) 
            {
                attrTable[i] = (byte) readUnsignedByte();
            }
            
            attrFlags = new byte[blockCount];
            
            for (i = 0; i < blockCount; i++) 
            {
                attrFlags[i] = (byte) readUnsignedByte();
            }

            attrValues = new byte[blockCount];
            
            for (i = 0; i < blockCount; i++) 
            {
                attrValues[i] = (byte) readUnsignedByte();
            }

            // a1 is reused here as the record count for the second angle table. Each record is one
            // short and two unsigned bytes.
            angleTable2 = new int[(a1 = GameCanvas.readShort())][];
            
            for (i = 0; i < a1; i++) 
            {
                angleTable2[i] = new int[3];
                angleTable2[i][0] = GameCanvas.readShort();
                angleTable2[i][1] = (short) readUnsignedByte();
                angleTable2[i][2] = (short) readUnsignedByte();
            }

            // Six shorts and one byte are consumed and dropped.
            GameCanvas.readShort();
            GameCanvas.readShort();
            GameCanvas.readShort();
            GameCanvas.readShort();
            GameCanvas.readShort();
            GameCanvas.readShort();
            readUnsignedByte();
            carSpriteIndex = readUnsignedByte();
            carSpriteFrame = readUnsignedByte();
            cameraX2 = readSignedShort();
            // queueMin starts out equal to the value just read.
            queueMin = cameraX2;
            // The "/3" stream is closed before "/6" is opened, because the car sprite is loaded
            // from the second resource.
            GameCanvas.closeStream();
            GameCanvas.openResource("/6");
            loadEntity(carSpriteIndex, false);
            GameCanvas.closeStream();
            
            int[] temp_x = new int[4];
            
            // drawArray fills four values. The difference of entries 3 and 1 is kept as
            // queueTotal.
            sprites[carSpriteIndex].drawArray(temp_x, carSpriteFrame, 0, 0, 0);
            queueIndex = 240;
            queueTotal = temp_x[3] - temp_x[1];
            // Integer division: 240 / 180 gives 1.
            headingScale = queueIndex / 180;            
        } 
        catch (Exception e) 
        {
            GameCanvas.log(((e) + ": loadTrack(" + (trackIndex) + ")"));
        }
    }
}

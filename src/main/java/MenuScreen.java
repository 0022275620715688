import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Holds the menu and game state as static fields and saves part of it to the MOTO1, MOTO2 and
 * MOTO3 record stores.
 */
public final class MenuScreen extends GameCanvas {
    public static boolean keepRunning = false;
    public static final int[] languageTextIds = new int[]{115, 0, 1, 2};
    public static final int[] mainMenuItems = new int[]{0, 1, 2, 3, 4, 5, 6};
    public static final int[] difficultyTextIds = new int[]{83, 84, 85};
    public static final int[] mainMenuItemsWithIgp = new int[]{0, 1, 2, 97, 3, 4, 5, 6};
    public static final int[] championshipPageTitles = new int[]{60, 61, 62};
    public static final int[] pauseMenuTextIds = new int[]{3, 7, 5, 4, 8, 9};
    public static final int[] pageIds = new int[]{77, 81};
    public static final int[] confirmItems = new int[]{6, 6};
    public static final int[] soundItems = new int[]{86, 87};
    public static final int[] startItems = new int[]{68, 69};
    public static int[] igpKeyMap = null;
    public static final int[][] menuPages = new int[][]{
            {14, 0, 1, 22, 7, 21, 3, 16, 17, 5},
            {45, 2, 1, 20},
            {0},
            {16, 2, 1},
            {19, 2, 1, 8},
            {15, 0, 1, -1, 2},
            {31, 2, 1, 4, 4, 4, 4},
            {32, 2, 1, 25},
            {33, 2, 1, 1, 1},
            {34, 2, 1, 1},
            {35, 0, 1, 9, 11},
            {36, 0, 1, 0},
            {37, 0, 1},
            {38, 2, 1, 14},
            {39, 2, 1, 18, 18},
            {43, 2, 1},
            {17, 2, 0},
            {18, 2, 0},
            {44, 2, 1, 1},
            {58, 2, 0, 0},
            {49, 25},
            {46, 2, 1, 20},
            {59, 2, 1, 27},
            {60, 2, 1, 19, 19, 19},
            {65, 2, 1, 23},
            {64, 2, 1, 24, 24, 24},
            {66, 2, 1, 21, 21, 21},
            {67, 2, 1, 1, 1, 1},
            {14, 0, 1, 22, 7, 21, 29, 3, 16, 17, 5},
            {4, 2, 1, 30},
            {6, 2, 1, 28}};
    public static final int[] cheatSequence = new int[]{7, 9, 7, 13};
    public static Image backgroundImage;
    public static int[] carUnlocked;
    public static int[] trackUnlocked;
    public static int[][] carSetups;
    private static int barLevel = 0;
    public static final int[] fontWidths = {1, 1, 1};
    public static final int[][] rowLimits = new int[][]{
            {MenuScreen.toSeconds(400), MenuScreen.toSeconds(300), MenuScreen.toSeconds(200)},
            {MenuScreen.toSeconds(600), MenuScreen.toSeconds(450), MenuScreen.toSeconds(300)},
            {MenuScreen.toSeconds(600), MenuScreen.toSeconds(450), MenuScreen.toSeconds(300)},
            {MenuScreen.toSeconds(800), MenuScreen.toSeconds(600), MenuScreen.toSeconds(400)},
            {MenuScreen.toSeconds(200), MenuScreen.toSeconds(150), MenuScreen.toSeconds(100)}};
    public static boolean firstLaunch;
    public static boolean linksLoaded;
    public static int screenState;
    public static int previousScreenState;
    public static int returnState;
    public static int pausedState;
    public static byte subState;
    public static boolean stateEntered;
    public static boolean resumedThisFrame;
    public static boolean freshEntry;
    public static boolean stateEntryPending;
    public static long frameTick;
    public static int highlightFrame;
    public static int arrowFrame;
    public static int stepTime;
    public static int splashTimer;
    public static long deadlineMilliseconds;
    public int unlockReward = -1;
    public static int keyCode;
    public static Image dimmedBackgroundImage;
    public static Image headerImage;
    public static Image menuBackgroundImage;
    public static Image menuFrameImage;
    public static Image splashImage;
    public static Image successImage;
    public static Image failureImage;
    public static Image carRewardImage;
    public static boolean wonRace;
    public static int slideOffset;
    public static Image cornerImage;
    public static Image previewImage;
    public static Image trophyImage;
    public static Image footerImage;
    public static Image iconSheet;
    public static String defaultName;
    public static int[] cursor;
    public static int cursorDelta;
    public static boolean inMenu;
    public static boolean[] dirtyRows;
    public static int[] stateStack;
    public static int menuDepth;
    public static int menuPage;
    public static byte[] raceSelection;
    public static int labelRowWidth;
    public static int labelScrollStep;
    public static int labelRowX;
    public static int textHighlightX;
    public static int textHighlightWidth;
    public static int gameMode;
    public static int difficulty;
    public static int totalRaceTime;
    public static int[] glyphBounds;
    public static StringBuffer messageBuffer;
    public static int[][] drawQueue;
    public static int playerPosition;
    public static int checkpointCount;
    public static int[][] checkpoints;
    public static int helpScrollY;
    public static int textMarginX;
    public static boolean raceFinished;
    public static int cursorX;
    public static int cursorY;
    public static int[][][] trackOutlines;
    public static int listSlideOffset;
    public static int highlightEaseFrames;
    public static int[] carSpriteIds;
    public static boolean vibrationEnabled;
    public static boolean metricUnits;
    public static boolean soundEnabled;
    public static int[] bestTimes;
    public static int[] bestScores;
    public static int[] championshipPoints;
    public static int[] championshipRanking;
    public static String[] driverNames;
    public static String[] carNames;
    public static int[] driverPoints;
    public static int[] driverWins;
    public static int[] driverPositions;
    public static boolean[] tracksCompleted;
    public static int racesPlayed;
    public static int racesWon;
    public static int podiumFinishes;
    public static int lapsDriven;
    public static boolean newChampionship;
    public static boolean awaitingReward;
    public static int championshipCar;
    public static int singleRaceCar;
    public static int maxStreak;
    public static boolean restoreSelection;
    public static boolean championshipDone;
    public static int finishPosition;
    public static int bonusValue;
    public static int rowIndex;
    public static int bestScore;
    public static int currentSlot;
    public static int hudDirtyFlags;
    public static int engineRevolutions;
    public static int raceMessageId;
    public static TextRenderer[] sprites;
    public static TextRenderer[] alternateSprites;
    public static int[] pixelBuffer;
    public static int[] frameBounds;
    public static byte[][] frameHeaders;
    public static Image[][] frameImages;
    public static int[][] collisionMap;
    public static int respawnTimer;
    public static TextRenderer mainFont;
    public static int speedDivisor;
    public static int gaugeFrame;
    public static int[] rotateSource;
    public static int[] rotatedPixels;
    public static int bufferWidth;
    public static int bufferHeight;
    public static TextRenderer[] menuSprites;
    public static TextRenderer hudRenderer;
    public static int slowMotionTimer;
    public static boolean slowMotion;
    public static byte[][] fontGlyphs;
    public static short[][] fontMetrics;
    public static int mapWidth;
    public static int progress;
    public static int loadSubStep;
    public static boolean ready;
    public static String helpText;
    public static boolean hasCursor;
    public static int roadWidth;
    public static int focalLength;
    public static int cameraDistance;
    public static int headingOffset;
    public static int animationStep;
    public static int cameraHeading;
    public static int cameraPitch;
    public static int cameraSegment;
    public static int cameraOffset;
    public static int cameraX;
    public static int cameraXOffset;
    public static int eyeHeight;
    public static int headingBase;
    public static int roadCurve;
    public static int horizonY;
    public static int[] layoutValues;
    public static int[] gradientRow;
    public static Image[] borderSourceImages;
    public static Image[][] borderImages;
    public static int introAnchor;
    public static int borderBaseColor;
    public static int roadFogColor;
    public static int fogColor;
    public static int fogStart;
    public static int roadHalfWidth;
    public static int comboBonus;
    public static int farColor;
    public static int middleColor;
    public static int groundColor;
    public static int borderColor;
    public static byte laneCount;
    public static short[] borderWidths;
    public static int laneWidth;
    public static int blockCount;
    public static int objectsPerSegment;
    public static int[] segmentCurves;
    public static int[] segmentPitches;
    public static byte[] blockFlags;
    public static byte[] mapFlags;
    public static int[][] pathGrid;
    public static int[][] sections;
    public static int currentSection;
    public static int sectionCurveStep;
    public static int sectionCurveAccumulator;
    public static int sectionShadeStep;
    public static int sectionShadeAccumulator;
    public static int modelCount;
    public static byte[] modelPartCounts;
    public static short[][][] modelParts;
    public static int sideObjectCount;
    public static int[] sideObjectOffsets;
    public static int[][] sideObjectColors;
    public static byte[] sideObjectFlags;
    public static int triggerCount;
    public static int[] triggerData;
    public static int colorTableCount;
    public static int[] colorTable;
    public static int[] segmentPaletteIds;
    public static int[][] blockPositions;
    public static short[][] cornerIndices;
    public static int cornerCount;
    public static short[][] edgeIndices;
    public static int[] laneOffsets;
    public static int[] spriteTypeOffsetY;
    public static byte[] levelFlags;
    public static int roadsideSpriteCount;
    public static byte[] spriteTypes;
    public static short[] spriteOffsetX;
    public static short[] segmentObjects;
    public static short[] objectOffsetX;
    public static short[] objectOffsetY;
    public static boolean[] objectTriggered;
    public static byte[] attributeTable;
    public static byte[] attributeFlags;
    public static byte[] segmentAttributes;
    public static int[] sliceHeadings;
    public static byte[] segmentBorderTypes;
    public static byte[] blockNibbleHigh;
    public static byte[] blockNibbleMiddle;
    public static byte[] blockNibbleLow;
    public static int[] sliceSegments;
    public static int[] sliceX;
    public static int[] sliceZ;
    public static int[] sliceY;
    public static int[] sliceDirectionX;
    public static int[] sliceDirectionDepth;
    public static int[] sliceDirectionY;
    public static int[] sliceScale;
    public static int[] sliceClipBottom;
    public static int[] sliceClipLeft;
    public static int[] sliceClipWidth;
    public static short[] sliceActorCounts;
    public static Actor[][] sliceActors;
    public static short[] shadowActorCounts;
    public static Actor[][] shadowActors;
    public static int drawTop;
    public static int[] sliceBaseScale;
    public static int[] sliceSections;
    public static int[] sliceNextSections;
    public static int[] screenX;
    public static int[] screenY;
    public static int[] screenWidth;
    public static int sideObjectGap;
    public static int frontShade;
    public static int sideShadeDark;
    public static int sideShadeLight;
    public static int buildingCount;
    public static int[] buildingColors;
    public static short[] buildingWidths;
    public static short[] buildingHeights;
    public static int wallLineColorEven;
    public static int wallFillColorEven;
    public static int wallLineColorOdd;
    public static int wallFillColorOdd;
    public static int archColor;
    public static int archPillarWidth;
    public static int archHeight;
    public static int wallHeight;
    public static int wallSpread;
    public static int backgroundSpriteIndex;
    public static int backgroundSpriteFrame;
    public static int backgroundYOffset;
    public static int backgroundScroll;
    public static int backgroundY;
    public static int backgroundHeight;
    public static int backgroundWrap;
    public static int backgroundScale;
    public static Image horizonImage;
    public static int horizonImageWidth;
    public static int backgroundX;
    public static int backgroundLayerY;
    public static int backgroundLayerOffset;
    public static int skyColor;
    public static int velocityX;
    public static int bikeSpriteSlot;
    public static int riderSpriteSlot;
    public static int bikePalette;
    public static Actor player;
    public static Actor[] profiles;
    public static Actor[] actors;
    public static int timeTrialRank;
    public static int targetTime;
    public static int sequenceTimer;
    public static int sequenceStep;
    public static int lightsY;
    public static int startPosition;
    public static int[][] gridCells;
    public static int totalLaps;
    public static int[][] speedLines;
    public static int speedLineShiftX;
    public static int cheatProgress;
    public static boolean cheatMode;
    public static int globalTicks;
    public static int[] lapTimes;
    public static int hudBottomY;
    public static int overlayMode;
    public static int totalDistance;
    public static int anchorX;
    public static int[] barBounds;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int iconIndex;
    public static boolean resultsShown;
    public static String playerName;
    public static int savedDifficulty;
    public static boolean lapNumberDirty;
    public static int qualifyingGridSlot;
    public static boolean[] spriteNeeded;
    public static boolean abortRace;
    public static int roadBottomY;
    public static int baseHorizonY;
    public static int rewardType;
    public static int cameraLagExtra;
    public static int blinkTimer;
    public static int lastDrawnPosition;
    public static boolean muted;
    public static int scrollX;
    public static int scrollY;
    public static int lastDrawnRaceTime;
    public static int lastMinutes;
    public static int lastSeconds;
    public static int lastHundredths;
    public static int lastGear;
    public static int lastOnes;
    public static int lastTens;
    public static int lastHundreds;
    public static int helpLineCount;
    public static int lineHeight;
    public static short[] lineBreaks;
    public static int rankingScroll;
    public static int shakeDuration;
    public static int shakeTimeLeft;
    public static int shakeAmplitudeX;
    public static int particlePhase;
    public static int[] clipPoints;
    public static int[] edgeVertices;
    public static int bias;
    public static int clipCount;
    public static int[][] edgeTable;
    public static int edge1DeltaX;
    public static int edge2DeltaX;
    public static int edge3DeltaX;
    public static int edge1DeltaY;
    public static int edge2DeltaY;
    public static int edge3DeltaY;
    public static int vertex1Outcode;
    public static int vertex2Outcode;
    public static int vertex3Outcode;
    public static int clipTop;
    public static int clipLeft;
    public static int clipBottom;
    public static int clipRight;
    public static int hitX;
    public static int hitY;
    public static Player musicPlayer;
    public static byte[][] soundData;
    public static int currentTrack;
    public static int pendingTrack;
    public static int pendingLoops;
    public static ByteArrayInputStream[] songStreams;
    public static boolean clearSoundCacheRequested;
    public static boolean clearCachedSoundRequested;
    public static boolean closePlayerRequested;
    public static boolean loadSoundRequested;
    public static boolean reloadSoundsRequested;
    public static boolean playSoundRequested;
    public static boolean stopPlayerRequested;
    public static int languageIndex;
    public static boolean finalLapMusicPending;
    public static boolean canStartChampionship;
    public static boolean musicPending;
    public static int minCameraDistance;
    public static int cameraLag;
    public static int shakeSign;
    public static int inputPriority;
    public static byte activeCount;
    public static int particleLimit;
    public static byte[] particleLife;
    public static int[] particleX;
    public static int[] particleY;
    public static short[] particleType;
    public static short[] particleFrame;
    public static int[] particleScreenX;
    public static int[] particleKind;
    public static int[] particleDelay;

    static {
        linksLoaded = false;
        deadlineMilliseconds = 0L;
        wonRace = false;
        difficulty = 1;
        messageBuffer = new StringBuffer();
        playerPosition = 0;
        helpScrollY = 140;
        textMarginX = 2;
        soundEnabled = false;
        newChampionship = true;
        awaitingReward = true;
        championshipCar = 0;
        singleRaceCar = 0;
        maxStreak = 0;
        restoreSelection = false;
        championshipDone = false;
        currentSlot = 0;
        raceMessageId = 0;
        frameBounds = new int[4];
        hasCursor = false;
        middleColor = 4949926;
        targetTime = 5940000;
        // Twelve rows of two ints each.
        speedLines = new int[12][2];
        speedLineShiftX = 0;
        lapTimes = new int[10];
        anchorX = 106;
        barBounds = new int[4];
        clipX = 0;
        clipY = 0;
        clipWidth = 0;
        clipHeight = 0;
        iconIndex = 0;
        spriteNeeded = null;
        muted = true;
        scrollX = 0;
        scrollY = 0;
        // -1 marks "no key" and "no pointer" for all of these until input arrives.
        lastDrawnRaceTime = -1;
        lastMinutes = -1;
        lastSeconds = -1;
        lastHundredths = -1;
        lastGear = -1;
        lastOnes = -1;
        lastTens = -1;
        lastHundreds = -1;
        // Help text line breaks have a capacity of 200, and shakeDuration -1 marks no shake yet.
        lineBreaks = new short[200];
        shakeDuration = -1;
        shakeAmplitudeX = 0;
        particlePhase = 0;
        clipPoints = new int[16];
        edgeVertices = new int[6];
        edgeTable = new int[4][4];
        // Fourteen clip slots are allocated as null until loaded.
        soundData = new byte[14][];
        pendingTrack = -1;
        pendingLoops = -1;
        clearSoundCacheRequested = false;
        clearCachedSoundRequested = false;
        closePlayerRequested = false;
        loadSoundRequested = false;
        reloadSoundsRequested = false;
        playSoundRequested = false;
        stopPlayerRequested = false;
        minCameraDistance = 341;
        cameraLag = 512;
        roadBottomY = 162;
        horizonY = baseHorizonY = 106;
        // These eight cache arrays are parallel, all 200 long. One index selects the same entry in
        // each, so a resize must change all of them.
        particleLife = new byte[200];
        particleX = new int[200];
        particleY = new int[200];
        particleType = new short[200];
        particleFrame = new short[200];
        particleScreenX = new int[200];
        particleKind = new int[200];
        particleDelay = new int[200];
    }

    private static void drawTextById(int textId, int slot, int x, int y, int anchor) {
        // textId is resolved through GameCanvas.getString before drawing.
        drawTextAt(GameCanvas.getString(textId), slot, x, y, anchor);
    }

    public static final void drawTextAt(String text, int slot, int x, int y, int anchor) {
        // The text is drawn one pixel below the given y. slot indexes menuSprites and must be in
        // range.
        menuSprites[slot].drawText(GameCanvas.graphics, text, x, y + 1, anchor);
    }

    private static void drawCenteredText(String text, int slot, int x, int y, int anchor) {
        menuSprites[slot].drawTextCentered(GameCanvas.graphics, text, x, y, anchor);
    }

    private static int getTextWidth(String text, int slot) {
        // The width comes from Layout's static getter after measure. No other measure call may run
        // between the two.
        menuSprites[slot].measureText(text, 0, text.length());
        return Layout.textWidth;
    }

    // Writes settings to MOTO1, scores, names and achievements to MOTO2 and the last option to MOTO3.
    private static void saveRecords() throws Exception {
        GameCanvas.log("Saving RMS...");
        // MOTO1 layout, 220 bytes: firstLaunch at 8, nine trackUnlocked ints at 12..47, nine bestScores ints
        // at 48..83, championshipCar at 84, canStartChampionship at 92, currentSlot at 96, maxStreak at
        // 100, bonusValue at 104, rowIndex at 108, bestScore at 112, fourteen carUnlocked ints at
        // 116..171, difficulty at 176, metricUnits at 188, racesWon at 192, podiumFinishes at 196,
        // lapsDriven at 200, racesPlayed at 204. Unwritten bytes stay zero.
        byte[] record = new byte[220];
        record[8] = (byte) (firstLaunch ? 1 : 0);
        record[188] = (byte) (metricUnits ? 1 : 0);
        // Only the low byte is kept. Loading reads it back as a signed byte, so only values
        // -128..127 survive a round trip.
        record[176] = ((byte) difficulty);
        // One four-byte scratch buffer is reused for every field. Each writeInt must be followed
        // by its copy before the next writeInt.
        byte[] intBuf = new byte[4];
        byte[] nameStringBytes = null;
        // trackUnlocked and bestScores need at least nine entries, and carUnlocked needs fourteen. None of
        // them is allocated here.
        for (int i = 0; i < 9; ++i) {
            MenuScreen.writeInt(intBuf, trackUnlocked[i]);
            GameCanvas.copyBytes(intBuf, 0, record, 12 + i * 4, 4);
            MenuScreen.writeInt(intBuf, bestScores[i]);
            GameCanvas.copyBytes(intBuf, 0, record, 48 + i * 4, 4);
        }
        MenuScreen.writeInt(intBuf, racesPlayed);
        GameCanvas.copyBytes(intBuf, 0, record, 204, 4);
        MenuScreen.writeInt(intBuf, racesWon);
        GameCanvas.copyBytes(intBuf, 0, record, 192, 4);
        MenuScreen.writeInt(intBuf, podiumFinishes);
        GameCanvas.copyBytes(intBuf, 0, record, 196, 4);
        MenuScreen.writeInt(intBuf, lapsDriven);
        GameCanvas.copyBytes(intBuf, 0, record, 200, 4);
        MenuScreen.writeInt(intBuf, championshipCar);
        GameCanvas.copyBytes(intBuf, 0, record, 84, 4);
        for (int i = 0; i < 14; ++i) {
            MenuScreen.writeInt(intBuf, carUnlocked[i]);
            GameCanvas.copyBytes(intBuf, 0, record, 116 + i * 4, 4);
        }
        if (canStartChampionship) {
            MenuScreen.writeInt(intBuf, 1);
        } else {
            MenuScreen.writeInt(intBuf, 0);
        }
        GameCanvas.copyBytes(intBuf, 0, record, 92, 4);
        MenuScreen.writeInt(intBuf, currentSlot);
        GameCanvas.copyBytes(intBuf, 0, record, 96, 4);
        MenuScreen.writeInt(intBuf, maxStreak);
        GameCanvas.copyBytes(intBuf, 0, record, 100, 4);
        MenuScreen.writeInt(intBuf, bonusValue);
        GameCanvas.copyBytes(intBuf, 0, record, 104, 4);
        MenuScreen.writeInt(intBuf, rowIndex);
        GameCanvas.copyBytes(intBuf, 0, record, 108, 4);
        MenuScreen.writeInt(intBuf, bestScore);
        GameCanvas.copyBytes(intBuf, 0, record, 112, 4);
        GameCanvas.saveRecord("MOTO1", record);
        // This is allocated before the test below, which reads championshipPoints[0].
        if (championshipPoints == null) {
            championshipPoints = new int[14];
        }
        // championshipPoints[0] != 0 || (championshipPoints[0] == 0 && championshipDone) reduces to championshipPoints[0] !=
        // 0 || championshipDone. MOTO2 is written in that case only while gameMode is 0, and also
        // always when screenState is 61.
        if (gameMode == 0 && (championshipPoints[0] != 0 || championshipPoints[0] == 0 && championshipDone) || screenState == 61) {
            // MOTO2 layout, 433 bytes: fourteen level scores at 0..55, fourteen 22-byte name slots
            // at 56..363 (56 + 14 * 22 = 364), the player's name index at 364..367, nine
            // achievement bytes at 368..376, and fourteen clear counts at 377..432 (377 + 14 * 4 =
            // 433). loadRecords reads the same offsets, so both methods must change together.
            byte[] moto2Record = new byte[433];
            // A missing score array is saved as fourteen zeros.
            if (championshipRanking == null) {
                championshipRanking = new int[14];
            }
            int i;
            for (i = 0; i < 14; ++i) {
                MenuScreen.writeInt(intBuf, championshipRanking[i]);
                GameCanvas.copyBytes(intBuf, 0, moto2Record, 0 + i * 4, 4);
            }
            for (i = 0; i < 14; ++i) {
                MenuScreen.writeInt(intBuf, championshipPoints[i]);
                GameCanvas.copyBytes(intBuf, 0, moto2Record, 377 + i * 4, 4);
            }
            // Names are written only under this stricter test. A MOTO2 saved from screen state 61
            // without it has zeroed name slots and a zero index, so loading it gives null names.
            if (gameMode == 0 && championshipPoints[0] != 0) {
                if (driverNames == null) {
                    driverNames = new String[14];
                }
                for (i = 0; i < 14; ++i) {
                    // Null names leave their slot all zero, and loading turns such a slot back
                    // into null.
                    if ((nameStringBytes = MenuScreen.stringToBytes(driverNames[i])) != null) {
                        // A name is copied at its full encoded length. Anything over 22 bytes runs
                        // into the next slot, or past 363 into the index field. A name of exactly
                        // 22 bytes has no zero terminator, and readString then returns all 22
                        // bytes.
                        GameCanvas.copyBytes(nameStringBytes, 0, moto2Record, 56 + i * 22, nameStringBytes.length);
                        // The index at 364 is written only when some name equals player.driverName;
                        // otherwise it stays 0. player must be non-null here, since its name is
                        // read.
                        if (driverNames[i].equals(player.driverName)) {
                            MenuScreen.writeInt(intBuf, i);
                            GameCanvas.copyBytes(intBuf, 0, moto2Record, 364, 4);
                        }
                    }
                }
            }
            if (tracksCompleted == null) {
                tracksCompleted = new boolean[9];
            }
            // The record holds only nine achievement bytes. More than nine entries would write
            // from 377 into the clear-count field.
            for (i = 0; i < tracksCompleted.length; ++i) {
                if (tracksCompleted[i]) {
                    moto2Record[368 + i] = 1;
                    continue;
                }
                moto2Record[368 + i] = 0;
            }
            GameCanvas.saveRecord("MOTO2", moto2Record);
        }
        // MOTO3 holds only savedDifficulty, as a four-byte big-endian int.
        if (gameMode == 0 || gameMode == 3) {
            byte[] moto3Record = new byte[4];
            MenuScreen.writeInt(intBuf, savedDifficulty);
            GameCanvas.copyBytes(intBuf, 0, moto3Record, 0, 4);
            GameCanvas.saveRecord("MOTO3", moto3Record);
        }
    }

    /**
     * Restores what saveRecords wrote, one record at a time. A missing MOTO1 goes to initRms, but
     * MOTO2 and MOTO3 are still read. A missing MOTO2 leaves scores, names and achievements as
     * they were, and a missing MOTO3 leaves savedDifficulty unchanged. trackUnlocked, bestScores and carUnlocked
     * must already be allocated.
     */
    private static void loadRecords() throws Exception {
        GameCanvas.log("Loading RMS...");
        byte[] record = GameCanvas.loadRecord("MOTO1");
        byte[] intBuffer = new byte[4];
        // 22 matches the width of one name slot in MOTO2.
        byte[] stringBuffer = new byte[22];
        int flag;
        if (record == null) {
            MenuScreen.initRms();
        } else {
            // firstLaunch counts only the value 1 as true, while metricUnits counts any nonzero value.
            // saveRecords writes only 0 or 1, so the two agree on its records.
            firstLaunch = record[8] == 1;
            metricUnits = record[188] != 0;
            difficulty = record[176];
            for (int i = 0; i < 9; ++i) {
                GameCanvas.copyBytes(record, 12 + i * 4, intBuffer, 0, 4);
                trackUnlocked[i] = MenuScreen.readInt(intBuffer);
                GameCanvas.copyBytes(record, 48 + i * 4, intBuffer, 0, 4);
                bestScores[i] = MenuScreen.readInt(intBuffer);
            }
            GameCanvas.copyBytes(record, 204, intBuffer, 0, 4);
            racesPlayed = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(record, 192, intBuffer, 0, 4);
            racesWon = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(record, 196, intBuffer, 0, 4);
            podiumFinishes = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(record, 200, intBuffer, 0, 4);
            lapsDriven = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(record, 84, intBuffer, 0, 4);
            championshipCar = MenuScreen.readInt(intBuffer);
            for (int i = 0; i < 14; ++i) {
                GameCanvas.copyBytes(record, 116 + i * 4, intBuffer, 0, 4);
                carUnlocked[i] = MenuScreen.readInt(intBuffer);
            }
            GameCanvas.copyBytes(record, 92, intBuffer, 0, 4);
            // The flag takes a full int. Any nonzero value counts as true.
            flag = MenuScreen.readInt(intBuffer);
            if (flag == 0) {
                canStartChampionship = false;
            } else {
                canStartChampionship = true;
            }
            GameCanvas.copyBytes(record, 96, intBuffer, 0, 4);
            currentSlot = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(record, 100, intBuffer, 0, 4);
            maxStreak = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(record, 104, intBuffer, 0, 4);
            bonusValue = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(record, 108, intBuffer, 0, 4);
            rowIndex = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(record, 112, intBuffer, 0, 4);
            bestScore = MenuScreen.readInt(intBuffer);
        }
        record = GameCanvas.loadRecord("MOTO2");
        if (record != null) {
            int i;
            if (championshipRanking == null) {
                championshipRanking = new int[14];
            }
            for (i = 0; i < 14; ++i) {
                GameCanvas.copyBytes(record, 0 + i * 4, intBuffer, 0, 4);
                championshipRanking[i] = MenuScreen.readInt(intBuffer);
            }
            if (championshipPoints == null) {
                championshipPoints = new int[14];
            }
            for (i = 0; i < 14; ++i) {
                GameCanvas.copyBytes(record, 377 + i * 4, intBuffer, 0, 4);
                championshipPoints[i] = MenuScreen.readInt(intBuffer);
            }
            if (driverNames == null) {
                driverNames = new String[14];
            }
            for (i = 0; i < 14; ++i) {
                GameCanvas.copyBytes(record, 56 + i * 22, stringBuffer, 0, 22);
                driverNames[i] = MenuScreen.readString(stringBuffer);
            }
            if (player == null) {
                // This is created here so the name from the record has somewhere to go.
                player = new Actor(0);
            }
            GameCanvas.copyBytes(record, 364, intBuffer, 0, 4);
            // The stored index must be 0..13, or this throws. When no name matched at save time it
            // is 0, so the player takes names[0], which may be null.
            player.driverName = driverNames[MenuScreen.readInt(intBuffer)];
            playerName = player.driverName;
            if (tracksCompleted == null) {
                tracksCompleted = new boolean[9];
            }
            // This uses the array's own length. An array longer than nine, left over from before
            // loading, would read clear-count bytes as achievements.
            for (i = 0; i < tracksCompleted.length; ++i) {
                if (record[368 + i] == 0) {
                    tracksCompleted[i] = false;
                    continue;
                }
                tracksCompleted[i] = true;
            }
        }
        if ((record = GameCanvas.loadRecord("MOTO3")) == null) {
            return;
        }
        GameCanvas.copyBytes(record, 0, intBuffer, 0, 4);
        savedDifficulty = MenuScreen.readInt(intBuffer);
    }

    // Reads a big-endian int from the first four bytes.
    private static int readInt(byte[] byteArray) {
        // Each byte is masked with 0xFF because Java bytes are signed. Without the mask, sign
        // extension would corrupt the higher bits. Example: FF FF FF FE gives -2, and 00 00 01 2C
        // gives 300.
        return ((byteArray[0] & 0xFF) << 24) | ((byteArray[1] & 0xFF) << 16) | ((byteArray[2] & 0xFF) << 8)
                | (byteArray[3] & 0xFF);
    }

    // Decodes a zero-terminated string; returns null when the first byte is zero.
    private static String readString(byte[] byteArray) {
        byte[] exactArray = null;
        // Only the first zero byte ends the string, and later bytes are ignored. With no zero at
        // all, the whole buffer is decoded.
        for (int i = 0; i < byteArray.length; ++i) {
            if (byteArray[i] != 0)
                continue;
            if (i == 0) {
                return null;
            }
            exactArray = new byte[i];
            break;
        }
        if (exactArray == null) {
            // This uses the platform default character encoding, the same one stringToBytes uses.
            return new String(byteArray);
        }
        for (int i = 0; i < exactArray.length; ++i) {
            exactArray[i] = byteArray[i];
        }
        return new String(exactArray);
    }

    /**
     * Returns null for a null name, or if encoding fails. Callers treat null as "write nothing".
     * The byte length can exceed the character count for non-ASCII text.
     */
    private static byte[] stringToBytes(String nameString) {
        if (nameString == null) {
            return null;
        }
        try {
            return nameString.getBytes();
        } catch (Exception e) {
            return null;
        }
    }

    // Writes a big-endian int into the first four bytes.
    private static void writeInt(byte[] bytes, int num) {
        // A null buffer is skipped silently. The buffer must hold at least four bytes.
        if (bytes == null) {
            return;
        }
        // The most significant byte goes first, matching readInt. Example: 300 is written as 00 00
        // 01 2C.
        bytes[0] = (byte) (0xFF & num >> 24);
        bytes[1] = (byte) (0xFF & num >> 16);
        bytes[2] = (byte) (0xFF & num >> 8);
        bytes[3] = (byte) (0xFF & num);
    }

    public MenuScreen(Object midlet, Object display)
    {
        super(midlet, display);
        // setState records the old state, but the -1 below replaces it, marking that there is no
        // previous state yet. returnState -1 means no deferred state.
        setState(1);
        previousScreenState = -1;
        returnState = -1;
        pausedState = -1;
        subState = 0;
        setClipBounds(0, 0, 176, 132);
    }
    
    private static void initRms() throws Exception 
    {
        GameCanvas.log("Initializing RMS...");
        // Flags load before level times. Any exception reaches the caller before difficulty and
        // firstLaunch are set.
        initUnlocks();
        initLevelTimes();
        difficulty = 1;
        firstLaunch = true;        
        canStartChampionship = true;
    }
    
    private static void updateFrame() 
    {
        // Per-frame bookkeeping: link handling, resume latching and timing.
        if (!linksLoaded) 
        {
            Links.load(GameCanvas.linkSource);
            linksLoaded = true;
        }
        
        // A pending link ends the app right after the browser is launched.
        if (Links.launchUrl != null) 
        {
            GameCanvas.log("Quitting from app to launch browser for IGP...");
            GameCanvas.launchBrowser(Links.launchUrl);
            GameCanvas.exitApp();
        }
        
        setClipRect(0, 0, 132, 176);
        
        // While paused, the resume latch and the timers are left as they are, so a latched resume is
        // seen once play resumes.
        if (GameCanvas.paused == true) 
        {
            return;
        }
 
        // The latch is read and cleared in the same step, so it is true for exactly one frame.
        resumedThisFrame = GameCanvas.resumed;
        GameCanvas.resumed = false;
        
        if (resumedThisFrame) 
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
    
    private static void latchStateEntry() 
    {
        if (GameCanvas.paused == true) 
        {
            return;
        }
        
        // setState raises stateEntryPending, so freshEntry is true only on the first unpaused frame after a
        // state change.
        freshEntry = stateEntryPending;
        stateEntryPending = false;
        
    }
    
    private static void setState(int state)
    {
        if (state == 18) 
        {
            cursorX = 300;
        }

        // The outgoing state is kept so returnToPreviousState can go back to it. Calling that also
        // records the state it leaves.
        previousScreenState = screenState;
        screenState = state;
        subState = 0;
        stateEntered = true;
        stateEntryPending = true;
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
        subState = 0;
        stateEntered = true;
        stateEntryPending = true;
    }

    public static void setStateDeferred(int state, int nextState) 
    {
        // The new state is entered now. nextState is kept so applyDeferredState can switch to it later.
        setState(state);
        returnState = nextState;
    }

    private static void applyDeferredState() 
    {
        setState(returnState);
    }

    private static void returnToPreviousState() 
    {
        setState(previousScreenState);
    }

    public final static void loadCarData(int index, Actor rider) 
    {
        try 
        {
            GameCanvas.openEntry(index);
            // Three bytes and one short at the start of the record are not used here.
            GameCanvas.skip(3);
            GameCanvas.readShort();

            rider.maxSpeed = GameCanvas.toFixed(GameCanvas.readShort());
            rider.steerRate = toFixed12(GameCanvas.readShort(), 8);
            readUnsignedByte();
            GameCanvas.skip(1);
            rider.acceleration = kmhToSpeed(GameCanvas.readShort());
            
            int size = readUnsignedByte();
            
            // Entry 0 is a fixed 0 and the size read angles follow it, so the array has size + 1
            // entries.
            rider.gearSpeeds = new int[size + 1];
            rider.gearSpeeds[0] = 0;

            for (int i = 0; i < size; i++) 
            {
                int wr = GameCanvas.readShort();
                rider.gearSpeeds[i + 1] = kmhToSpeed(wr);
            }

            // The parameter array is static and replaced on every call, so it holds the values of
            // the car loaded last. Entry 3 is never written and stays 0.
            Actor.physicsParams = new short[16];
            int i = readUnsignedByte();
            // Both ratios take the byte times ten. For example a byte of 5 passes 50.
            Actor.physicsParams[0] = (short)toSeconds(i * 10);
            i = readUnsignedByte();
            Actor.physicsParams[1] = (short)toSeconds(i * 10);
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
            if (rider.carSlot == 0) 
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
            rider.placeAt(0, 0, 0, 0, 0);
        } 
        catch (Exception e) 
        {
            GameCanvas.log(((e) + ": Load_carData(" + (index) + ")"));
        }
    }

    private static void loadCarSetup(int index) throws Exception 
    {
        // The carTable array has 18 entries per car. The one at offset 1 names this car's setup
        // entry.
        GameCanvas.openEntry(GameTables.carTable[(index * 18) + 1]);
        // Each byte is divided by 100 in scaled form, so a byte of 50 gives one half.
        carSetups[index][0] = GameCanvas.fixedDiv(GameCanvas.toFixed(readUnsignedByte()), GameCanvas.toFixed(100));
        carSetups[index][1] = GameCanvas.fixedDiv(GameCanvas.toFixed(readUnsignedByte()), GameCanvas.toFixed(100));
        carSetups[index][2] = GameCanvas.fixedDiv(GameCanvas.toFixed(readUnsignedByte()), GameCanvas.toFixed(100));
        carSpriteIds[index] = readUnsignedByte();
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
        menuSprites[index].loadData(GameCanvas.readEntry(fontId), 0);
        // index selects both the renderer slot and the font tables. loadFonts builds only table 0.
        menuSprites[index].layout.load(fontGlyphs[index]);
        menuSprites[index].layout.ascent = fontMetrics[index][0];
        menuSprites[index].layout.descent = fontMetrics[index][1];
        menuSprites[index].layout.leading = fontMetrics[index][2];
        menuSprites[index].layout.spacing = fontMetrics[index][3];
    }

    private static void loadTrackOutline(int index) 
    {
        // Both operands are multiples of 4096, 116 and 127 times it, so the ratio is 116/127.
        int scale = GameCanvas.fixedDiv(475136, 520192);
        GameCanvas.openPack("/3");
        // The trackTable array has 4 entries per index. The one at offset 2 names the frame entry.
        GameCanvas.openEntry(GameTables.trackTable[(index * 4) + 2]);
        
        // Nine slots are allocated on first use, so index must be 0 to 8. Later calls refill only
        // their own slot.
        if (trackOutlines == null) 
        {
            trackOutlines = new int[9][3][];
        }

        trackOutlines[index][0] = new int[36];
        trackOutlines[index][1] = new int[36];
        trackOutlines[index][2] = new int[36];
        
        // Each of the 36 records is a short and two signed bytes. The bytes are scaled by the
        // ratio above.
        for (int i = 0; i < 36; i++)
        {
            trackOutlines[index][0][i] = GameCanvas.readShort();
            trackOutlines[index][1][i] = GameCanvas.fixedMul(GameCanvas.toFixed(readSignedByte()), scale);
            trackOutlines[index][2][i] = GameCanvas.fixedMul(GameCanvas.toFixed(readSignedByte()), scale);
        }

        GameCanvas.closePack();
    }

    private static void loadTrack(int trackIndex) 
    {
        int i, dx, dy, raw, a1, a2, a3, a4, a5, c1, c2;

        try 
        {
            GameCanvas.openPack("/3");
            GameCanvas.openEntry(trackIndex);

            // Every read below must follow the record layout exactly, in order and width. One
            // extra or missing read shifts every later field.
            layoutValues = new int[17];
            // The first 144 bytes of the entry are not used here.
            GameCanvas.skip(144);
            layoutValues[8] = readUnsignedByte();
            layoutValues[9] = readArgb();
            layoutValues[10] = readArgb();
            borderBaseColor = readArgb();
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
            
            roadHalfWidth = GameCanvas.readShort();
            comboBonus = GameCanvas.readShort();
            
            farColor = readArgb();
            middleColor = readArgb();
            
            byte flags;
            
            flags = (byte)readUnsignedByte();
            // Bits 4 to 6 of the flag byte give a lane count from 0 to 7. For example flags 0x35
            // gives 3.
            laneCount = (byte)((flags & 112) >> 4);
            // With roadHalfWidth 60 and 3 lanes the step is 120 / 3 = 40. A lane count of 0 throws
            // ArithmeticException, which the catch below logs, and no later field of this track is
            // read.
            laneWidth = roadHalfWidth * 2 / laneCount;
            
            groundColor = readArgb();
            borderColor = readArgb();
            wallLineColorEven = readArgb();
            wallFillColorEven = readArgb();
            wallLineColorOdd = readArgb();
            wallFillColorOdd = readArgb();
            archColor= readArgb();
            wallHeight = GameCanvas.readShort();
            wallSpread = GameCanvas.readShort();
            archHeight = GameCanvas.readShort();
            archPillarWidth = GameCanvas.readShort();
            readArgb();
            readArgb();
            layoutValues[15] = readArgb();
            layoutValues[16] = readArgb();
            checkpointCount = readUnsignedByte();

            // With a count of 0, the array from an earlier load is left unchanged, so checkpointCount
            // rather than the array length bounds it.
            if (checkpointCount != 0)
            {
                checkpoints = new int[checkpointCount][2];
                
                for (int j = 0; j < checkpointCount; j++) 
                {
                    checkpoints[j][0] = GameCanvas.readShort();
                    checkpoints[j][1] = GameCanvas.readShort();
                }
            }

            sideObjectGap = GameCanvas.readShort();
            frontShade = readUnsignedByte();
            sideShadeDark = readUnsignedByte();
            sideShadeLight = readUnsignedByte();
            buildingCount = readUnsignedByte();

            if (buildingCount != 0) 
            {
                buildingColors = new int[buildingCount];
                buildingWidths = new short[buildingCount];
                buildingHeights = new short[buildingCount];
                               
                for (int j = 0; j < buildingCount; j++) 
                {
                    buildingColors[j] = readArgb();
                    buildingWidths[j] = (short) GameCanvas.readShort();
                    buildingHeights[j] = (short) GameCanvas.readShort();
                }
            }
            else 
            {
                // With no obstacles, all three arrays are set to null instead of being kept from
                // an earlier track.
                buildingColors = null;
                buildingWidths = null;
                buildingHeights = null;
            }

            cornerCount = GameCanvas.readShort();

            if (cornerCount > 0) 
            {
                laneOffsets = new int[cornerCount];
                spriteTypeOffsetY = new int[cornerCount];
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
                    spriteTypeOffsetY[i] = GameCanvas.readShort();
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
            
            modelCount = GameCanvas.readShort();
            
            if (modelCount > 0) 
            {
                modelPartCounts = new byte[modelCount];
                modelParts = new short[modelCount][][];
                
                for (i = 0; i < modelCount; i++) 
                {
                    modelPartCounts[i] = (byte) readUnsignedByte();
                    modelParts[i] = new short[modelPartCounts[i]][];
                    
                    for (a1 = 0; a1 < modelPartCounts[i]; a1++) 
                    {
                        // The first byte of each part is its type code, kept at index 0. Type 0
                        // carries three bytes, types 1 and 3 four shorts, type 2 six shorts, type
                        // 6 nine shorts and type 5 one short. Any other code leaves the entry null
                        // and reads no payload.
                        a2 = (byte) readUnsignedByte();
                        
                        if (a2 == 0) 
                        {
                            modelParts[i][a1] = new short[4];
                            modelParts[i][a1][0] = (short) a2;
                            modelParts[i][a1][1] = (short) readUnsignedByte();
                            modelParts[i][a1][2] = (short) readUnsignedByte();
                            modelParts[i][a1][3] = (short) readUnsignedByte();
                        }
                        else if (a2 == 1) 
                        {
                            modelParts[i][a1] = new short[5];
                            modelParts[i][a1][0] = (short) a2;
                            modelParts[i][a1][1] = (short) GameCanvas.readShort();
                            modelParts[i][a1][2] = (short) GameCanvas.readShort();
                            modelParts[i][a1][3] = (short) GameCanvas.readShort();
                            modelParts[i][a1][4] = (short) GameCanvas.readShort();
                        }
                        else if (a2 == 2) 
                        {
                            modelParts[i][a1] = new short[7];
                            modelParts[i][a1][0] = (short) a2;
                            modelParts[i][a1][1] = (short) GameCanvas.readShort();
                            modelParts[i][a1][2] = (short) GameCanvas.readShort();
                            modelParts[i][a1][3] = (short) GameCanvas.readShort();
                            modelParts[i][a1][4] = (short) GameCanvas.readShort();
                            modelParts[i][a1][5] = (short) GameCanvas.readShort();
                            modelParts[i][a1][6] = (short) GameCanvas.readShort();
                        }
                        else if (a2 == 3) 
                        {
                            modelParts[i][a1] = new short[5];
                            modelParts[i][a1][0] = (short) a2;
                            modelParts[i][a1][1] = (short) GameCanvas.readShort();
                            modelParts[i][a1][2] = (short) GameCanvas.readShort();
                            modelParts[i][a1][3] = (short) GameCanvas.readShort();
                            modelParts[i][a1][4] = (short) GameCanvas.readShort();
                        }
                        else if (a2 == 6) 
                        {
                            modelParts[i][a1] = new short[10];
                            modelParts[i][a1][0] = (short) a2;
                            modelParts[i][a1][1] = (short) GameCanvas.readShort();
                            modelParts[i][a1][2] = (short) GameCanvas.readShort();
                            modelParts[i][a1][3] = (short) GameCanvas.readShort();
                            modelParts[i][a1][4] = (short) GameCanvas.readShort();
                            modelParts[i][a1][5] = (short) GameCanvas.readShort();
                            modelParts[i][a1][6] = (short) GameCanvas.readShort();
                            modelParts[i][a1][7] = (short) GameCanvas.readShort();
                            modelParts[i][a1][8] = (short) GameCanvas.readShort();
                            modelParts[i][a1][9] = (short) GameCanvas.readShort();
                        }
                        else if (a2 == 5) 
                        {
                            modelParts[i][a1] = new short[2];
                            modelParts[i][a1][0] = (short) a2;
                            modelParts[i][a1][1] = (short) GameCanvas.readShort();
                        }
                    }
                }
            }

            sideObjectCount = GameCanvas.readShort();

            if (sideObjectCount > 0) 
            {
                sideObjectOffsets = new int[sideObjectCount];
                sideObjectFlags = new byte[sideObjectCount];
                sideObjectColors = new int[sideObjectCount][2];

                for (i = 0; i < sideObjectCount; i++) 
                {
                    sideObjectOffsets[i] = GameCanvas.readShort();
                    sideObjectFlags[i] = (byte) readUnsignedByte();
                    
                    for (a1 = 0; a1 < 2; a1++) 
                    {
                        sideObjectColors[i][a1] = readArgb();
                    }
                }
            }

            triggerCount = readUnsignedByte();
                        
            if (triggerCount >= 0) 
            {
                triggerData = new int[triggerCount * 5];

                for (i = 0; i < triggerCount; i++) 
                {
                    triggerData[(i * 5) + 0] = GameCanvas.readShort();
                    // Three signed bytes are each scaled by 10, so a byte of -3 is stored as -30.
                    // Records are 5 ints wide.
                    triggerData[(i * 5) + 1] = ((byte) GameCanvas.readByte()) * 10;
                    triggerData[(i * 5) + 2] = ((byte) GameCanvas.readByte()) * 10;
                    triggerData[(i * 5) + 3] = ((byte) GameCanvas.readByte()) * 10;
                    triggerData[(i * 5) + 4] = readUnsignedByte();
                }
            }

            colorTableCount = readUnsignedByte();

            if (colorTableCount > 0) 
            {
                // Records are 4 ints wide: two ints followed by two unsigned bytes.
                colorTable = new int[colorTableCount * 4];
                for (i = 0; i < colorTableCount; i++) 
                {
                    colorTable[(i * 4) + 0] = readArgb();
                    colorTable[(i * 4) + 1] = readArgb();
                    colorTable[(i * 4) + 2] = readUnsignedByte();
                    colorTable[(i * 4) + 3] = readUnsignedByte();
                }
            }

            roadsideSpriteCount = GameCanvas.readShort();

            if (roadsideSpriteCount > 0) 
            {
                spriteTypes = new byte[roadsideSpriteCount];
                spriteOffsetX = new short[roadsideSpriteCount];
                
                for (i = 0; i < roadsideSpriteCount; i++) 
                {
                    spriteTypes[i] = (byte) readUnsignedByte();
                    spriteOffsetX[i] = (short) GameCanvas.readShort();
                }
            }

            blockCount = GameCanvas.readShort();
            objectsPerSegment = readUnsignedByte();
            layoutValues[0] = readUnsignedByte();
            layoutValues[1] = readUnsignedByte();
            backgroundLayerOffset = readSignedShort();
            backgroundLayerY = backgroundLayerOffset;
            segmentCurves = new int[blockCount];
            segmentPitches = new int[blockCount];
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
                
                segmentCurves[i] = GameCanvas.degreesToAngle(dx * 3);
                
                dy = (raw >> 5) & 31;
                
                if (dy > 15) 
                {
                    dy -= 32;
                }
                
                segmentPitches[i] = GameCanvas.degreesToAngle(dy);
                blockFlags[i] = (byte) (raw & 31);
                mapFlags[i] = (byte) ((raw >> 15) & 1);
            }
            
            segmentPaletteIds = new int[blockCount];
            
            for (i = 0; i < blockCount; i++) 
            {
                segmentPaletteIds[i] = readUnsignedByte();
            }
            
            segmentBorderTypes = new byte[blockCount];
            blockNibbleHigh = new byte[blockCount];
            blockNibbleMiddle = new byte[blockCount];
            blockNibbleLow = new byte[blockCount];
            
            for (i = 0; i < blockCount; i++) 
            {
                // Four nibbles, highest first: 0x1234 gives type 1 and nibbles 2, 3 and 4.
                raw = GameCanvas.readShort();
                
                segmentBorderTypes[i] = (byte) ((raw >> 12) & 15);
                blockNibbleHigh[i] = (byte) ((raw >> 8) & 15);
                blockNibbleMiddle[i] = (byte) ((raw >> 4) & 15);
                blockNibbleLow[i] = (byte) (raw & 15);
                
            }
            
            // All four cell arrays have blockCount * objectsPerSegment entries. Only segmentObjects is filled
            // from the stream here; the other three stay zero or false.
            segmentObjects = new short[blockCount * objectsPerSegment];
            objectOffsetX = new short[blockCount * objectsPerSegment];
            objectOffsetY = new short[blockCount * objectsPerSegment];
            objectTriggered = new boolean[blockCount * objectsPerSegment];
            
            for (i = 0; i < segmentObjects.length; i++) 
            {
                raw = GameCanvas.readShort();
                segmentObjects[i] = (short) raw;
            }
            
            blockPositions = new int[blockCount][2];
            
            for (i = 0; i < blockCount; i++) 
            {
                // The first coordinate is stored negated.
                blockPositions[i][0] = -1 * GameCanvas.readShort();
                blockPositions[i][1] = GameCanvas.readShort();
            }
            
            attributeTable = new byte[blockCount];
            
            for (i = 0; i < blockCount; i++) 
            {
                attributeTable[i] = (byte) readUnsignedByte();
            }
            
            attributeFlags = new byte[blockCount];
            
            for (i = 0; i < blockCount; i++) 
            {
                attributeFlags[i] = (byte) readUnsignedByte();
            }

            segmentAttributes = new byte[blockCount];
            
            for (i = 0; i < blockCount; i++) 
            {
                segmentAttributes[i] = (byte) readUnsignedByte();
            }

            // a1 is reused here as the record count for the track sections table. Each record is one
            // short and two unsigned bytes.
            sections = new int[(a1 = GameCanvas.readShort())][];
            
            for (i = 0; i < a1; i++) 
            {
                sections[i] = new int[3];
                sections[i][0] = GameCanvas.readShort();
                sections[i][1] = (short) readUnsignedByte();
                sections[i][2] = (short) readUnsignedByte();
            }

            // Six shorts and one byte are consumed and dropped.
            GameCanvas.readShort();
            GameCanvas.readShort();
            GameCanvas.readShort();
            GameCanvas.readShort();
            GameCanvas.readShort();
            GameCanvas.readShort();
            readUnsignedByte();
            backgroundSpriteIndex = readUnsignedByte();
            backgroundSpriteFrame = readUnsignedByte();
            backgroundYOffset = readSignedShort();
            // backgroundY starts out equal to the value just read.
            backgroundY = backgroundYOffset;
            // The "/3" stream is closed before "/6" is opened, because the background sprite is loaded
            // from the second resource.
            GameCanvas.closePack();
            GameCanvas.openPack("/6");
            loadSprite(backgroundSpriteIndex, false);
            GameCanvas.closePack();
            
            int[] bounds = new int[4];
            
            // getFrameRect fills four values. The difference of entries 3 and 1 is kept as
            // backgroundHeight.
            sprites[backgroundSpriteIndex].getFrameRect(bounds, backgroundSpriteFrame, 0, 0, 0);
            backgroundWrap = 240;
            backgroundHeight = bounds[3] - bounds[1];
            // Integer division: 240 / 180 gives 1.
            backgroundScale = backgroundWrap / 180;            
        } 
        catch (Exception e) 
        {
            GameCanvas.log(((e) + ": loadTrack(" + (trackIndex) + ")"));
        }
    }

    // Fills pathGrid with offsets interpolated between consecutive entries of sections
    private static void buildPathGrid() {
        int section = 0;
        int sectionCount = sections.length;
        // laneSpan is the width of one lane: 2 * roadHalfWidth split into laneCount lanes. Each y value is
        // the centre of a lane. Example: roadHalfWidth 60 and laneCount 3 give laneSpan = 40, with centres
        // -40, 0 and 40 for lanes 0 to 2. laneCount must not be 0.
        int laneSpan = (roadHalfWidth << 1) / laneCount;
        int block = 0;
        // Each block gets one pair. Element [0] of a sections entry is a block index and [1]
        // is a lane. The second element of each pair is always 0 here.
        pathGrid = new int[blockCount][];
        while (section < sectionCount) {
            int y1 = (-roadHalfWidth + (laneSpan >> 1)) + laneSpan * sections[section][1];
            int next = section + 1;
            // While consecutive entries share a lane, every block up to the end of that run gets
            // the same offset.
            for (; next < sectionCount && sections[section][1] == sections[next][1]; section = next, next++) {
                for (; block <= sections[next][0]; block++) {
                    pathGrid[block] = new int[2];
                    pathGrid[block][0] = y1;
                    pathGrid[block][1] = 0;
                }
            }
            if (next < sectionCount) {
                int yNext = (-roadHalfWidth + (laneSpan >> 1)) + laneSpan * sections[next][1];
                // The offset moves from y1 toward the next entry's lane in equal steps across the
                // block gap, so the two entries' block numbers must differ. Example: 40 units over
                // 4 blocks gives 10 per block.
                int step = GameCanvas.fromFixed(GameCanvas.toFixed(yNext - y1) / (sections[next][0] - sections[section][0]));
                int y = y1 + step;
                while (block <= sections[next][0]) {
                    pathGrid[block] = new int[2];
                    pathGrid[block][0] = y;
                    pathGrid[block][1] = 0;
                    block++;
                    y += step;
                }
                section = next;
                continue;
            }
            int step;
            int y;
            // After the last entry, the remaining blocks up to blockCount are filled. They slope
            // toward the first entry's lane if it differs, and stay flat otherwise.
            if (sections[section][1] != sections[0][1]) {
                int yLast = (-roadHalfWidth + (laneSpan >> 1)) + laneSpan * sections[0][1];
                step = GameCanvas.fromFixed(GameCanvas.toFixed(yLast - y1) / (sections[0][0] - sections[section][0]));
                y = y1 + step;
            } else {
                y = y1;
                step = 0;
            }
            while (block < blockCount) {
                pathGrid[block] = new int[2];
                pathGrid[block][0] = y;
                pathGrid[block][1] = 0;
                block++;
                y += step;
            }
            section = next;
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
                    buildSpriteFrames(73 + id, sprIndex, sprites[sprIndex].getAnimFrame(sprFrame, 0), 5);
                else
                    markSpriteNeeded(sprIndex);
                short sprBg;
                if (edgeIndices[id] != null && (sprBg = edgeIndices[id][0]) >= 0 && !show)
                    markSpriteNeeded(sprBg);
            }
        }

        if (show) {
            for (int bg = 0; bg < cornerIndices.length; bg++) {
                TextRenderer sprBg;
                // edgeIndices must be at least as long as cornerIndices.
                if (edgeIndices[bg] != null && ((sprBg = sprites[edgeIndices[bg][0]]).layout.data) != null) {
                    sprBg.buildModules(0, 0, -1, -1);
                    sprBg.reset();
                }
            }

        }
    }


    private static void buildBorderImages(int i) throws Exception {
        // Copies a 32 x 8 block into the 256-entry gradientRow. The image itself is then dropped,
        // since only its pixels are needed.
        readImageRows(borderSourceImages[i], gradientRow, 0, 32, 0, 0, 32, 8);
        borderSourceImages[i] = null;
        // Sizes from 20 to 450 in steps of 8 give (450 - 20) / 8 + 1 = 54 images, matching the 54
        // slots per level allocated in transition step 5.
        buildGradientImages(gradientRow, borderImages[i], 20, 450, borderBaseColor, roadFogColor, layoutValues[6], layoutValues[7], layoutValues[5]);
    }


    private static void buildGradientImages(int baseColors[], Image images[], int minSize, int maxSize, int bgColor, int fgColor, int minY, int maxY, int gradientSize) {
        int imageIndex = 0;
        for (int size = minSize; size <= maxSize; size += 8) {
            int tintColor = 0;
            int tintFactor = 0;
            // Above maxY the row fades toward bgColor, reaching the full factor of 256 at maxSize.
            // Below minY it fades toward fgColor, reaching 256 at minSize. In between tintFactor stays 0
            // and no tint is applied. maxY must differ from maxSize, and minY from minSize,
            // whenever that branch is reached, or the division fails.
            if (size >= maxY) {
                tintFactor = ((size - maxY) << 8) / (maxSize - maxY);
                tintColor = bgColor;
            } else if (size <= minY) {
                tintFactor = ((size - minY) << 8) / (minSize - minY);
                tintColor = fgColor;
            }
            // A narrower row stands for a farther distance: size = 20 gives 12800 * 7 = 89600. The
            // distance chooses which of the 8 source rows starts the image, so the stripes shift
            // with depth.
            int width = (256000 / size) * 7;
            int pixOffset = (width / gradientSize) % 8;
            fillGradientRow(baseColors, pixelBuffer, size, pixOffset, 2, tintColor, tintFactor);
            // pixelBuffer must hold at least 2 * size ints. Each image is size pixels wide, 2 rows
            // high and opaque.
            images[imageIndex++] = Image.createRGBImage(pixelBuffer, size, 2, false);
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

    private static void markSpriteNeeded(int spriteId) {
        // spriteNeeded must exist here: transition step 1 creates it and step 31 drops it.
        spriteNeeded[spriteId] = true;
    }


    private static TextRenderer createSprite(int resId, boolean buildImages, int firstModule, int lastModule) throws Exception {
        TextRenderer sprite;
        (sprite = new TextRenderer()).loadData(GameCanvas.readEntry(resId), 0);
        if (buildImages) {
            // Every palette entry gets the same modules before a single update.
            for (int i = 0; i < sprite.layout.count; i++)
                sprite.buildModules(i, firstModule, lastModule, -1);

            sprite.layout.update();
        }
        return sprite;
    }


    private static void loadSprite(int slot, boolean buildImages) throws Exception {
        // The resource id is the slot number.
        sprites[slot] = createSprite(slot, buildImages, 0, -1);
    }


    private static void unloadSprite(int slot) {
        sprites[slot] = null;
    }


    private static void unloadSpecialSprites() {
        sprites[14] = null;
        sprites[19] = null;
    }


    private static void loadIntroScreen() throws Exception {
        GameCanvas.openPack("/4");
        GameCanvas.closePack();
        GameCanvas.openPack("/6");
        loadSprite(14, false);
        sprites[14].buildModules(0, 1, -1, -1);
        GameCanvas.closePack();
    }


    // Performs one loading step per call; returns true once loading is complete
    private static boolean runStateStep() throws Exception {
        // progress is the step number. Each call runs one step and then advances. A step that
        // first decrements progress runs again on the next call, which spreads a long load over
        // several frames.
        switch (progress) {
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
            // progress is reset.
            case 29: // '\035'
                return true;

            case 12: // '\f'
                loadSprite(12, true);
                break;

            case 1: // '\001'
                requestClosePlayer();
                requestClearSoundCache();
                loadMenuTexts();
                break;

            case 3: // '\003'
                GameCanvas.openPack("/2");
                // Must run before step 4, which counts loadSubStep up from 0 and fills the arrays
                // created here.
                loadSubStep = 0;
                carSpriteIds = new int[14];
                carSetups = new int[14][3];
                break;

            case 2: // '\002'
                saveRecords();
                break;

            case 4: // '\004'
                // Loads one of the 14 car setups per call.
                if (loadSubStep < 14) {
                    loadCarSetup(loadSubStep);
                    progress--;
                    loadSubStep++;
                } else {
                    GameCanvas.closePack();
                    GameCanvas.openPack("/7");
                    menuBackgroundImage = loadImage(19);
                    // 132 x 176 = 23232 pixels.
                    int rgb[] = new int[23232];
                    menuBackgroundImage.getRGB(rgb, 0, 132, 0, 0, 132, 176);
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

                    dimmedBackgroundImage = Image.createRGBImage(rgb, 132, 176, false);
                }
                break;

            case 5: // '\005'
                GameCanvas.openPack("/7");
                menuBackgroundImage = loadImage(19);
                headerImage = loadImage(20);
                cornerImage = loadImage(21);
                iconSheet = loadImage(36);
                trophyImage = loadImage(32);
                footerImage = loadImage(33);
                menuFrameImage = loadImage(16);
                break;

            case 6: // '\006'
                menuFrameImage = loadImage(16);
                break;

            case 7: // '\007'
                for (int track = 0; track < 9; track++)
                    loadTrackOutline(track);

                break;

            case 8: // '\b'
                // Archive "/6" stays open through steps 9 to 12 and is closed in step 13.
                GameCanvas.openPack("/6");
                break;

            case 9: // '\t'
                loadSprite(16, false);
                loadSprite(17, false);
                break;

            case 10: // '\n'
                loadSprite(18, false);
                break;

            case 11: // '\013'
                loadSprite(19, false);
                break;

            case 13: // '\r'
                GameCanvas.closePack();
                break;

            case 16: // '\020'
                // Archive "/4" stays open for step 17 and is closed in step 20.
                GameCanvas.openPack("/4");
                break;

            case 17: // '\021'
                loadMenuFont();
                break;

            case 21: // '\025'
                break;

            case 24: // '\030'
                GameCanvas.closePack();
                break;

            case 25: // '\031'
                requestClosePlayer();
                requestReloadSounds();
                break;

            case 20: // '\024'
                GameCanvas.closePack();
                break;
        }
        progress++;
        return false;
    }


    private static void loadMenuTexts() throws Exception {
        GameCanvas.loadTextPack("/TEXT", 0);
        GameCanvas.closePack();
    }


    private static void loadMenuFont() throws Exception {
        menuSprites[0] = null;
        loadFontSlot(1, 0);
        menuSprites[0].layout.index = 0;
        menuSprites[0].setIndex(0);
        menuSprites[0].buildModules(0, 0, -1, -1);
        menuSprites[0].setIndex(0);
        menuSprites[0].buildModules(0, 0, -1, -1);
        menuSprites[0].setIndex(2);
        menuSprites[0].buildModules(2, 0, -1, -1);
    }


    private static void resetGameState() throws Exception {
        requestMusicStop();
        requestClosePlayer();
        // Sprites 12 and 14 survive the reset.
        for (int slot = 0; slot < 20; slot++) {
            if (slot != 14 && slot != 12)
                unloadSprite(slot);
        }

        carSpriteIds = null;
        helpText = null;
        carSetups = null;
    }


    // Performs one step of loading a race; returns true once loading is complete
    private static boolean runTransitionStep() throws Exception {
        int setId;
        // The car set comes from raceSelection, singleRaceCar or championshipCar, depending on gameMode.
        if (gameMode == 2)
            setId = raceSelection[0];
        else if (gameMode == 1)
            setId = singleRaceCar;
        else
            setId = championshipCar;
        cornerImage = null;
        trophyImage = null;
        iconSheet = null;
        resultsShown = false;
        lapNumberDirty = false;
        switch (progress) {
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
                requestMusicStop();
                saveRecords();
                // Starts with every flag false. Steps 10 to 12 mark the sprites that step 14
                // loads. Step 31 drops the array, so markSpriteNeeded fails after that.
                spriteNeeded = new boolean[20];
                GameCanvas.closePack();
                break;

            case 32: // ' '
                GameCanvas.loadTextPack("/TEXT", 1);
                muted = false;
                unloadSpecialSprites();
                // Returns before the increment, so further calls keep reporting completion.
                return true;

            case 17: // '\021'
                // Sprites 0, 1 and 10 must already have been loaded in step 14.
                hudRenderer = sprites[10];
                Actor.primarySprite = sprites[0];
                Actor.secondarySprite = sprites[1];
                break;

            case 14: // '\016'
                // Finds the next marked slot, starting from the loadSubStep that step 13 reset to
                // 0. Loading one sprite and stepping progress back gives one load per call.
                while (loadSubStep < 20) {
                    if (spriteNeeded[loadSubStep])
                        break;
                    loadSubStep++;
                }
                if (loadSubStep < 20) {
                    loadSprite(loadSubStep, false);
                    loadSubStep++;
                    progress--;
                } else {
                    // Once every marked sprite is loaded, slot 11 is created with its layout set.
                    // Archive "/6", opened in step 13, is closed here.
                    sprites[11] = createSprite(11, true, 0, 1);
                    loadSubStep = 0;
                    GameCanvas.closePack();
                }
                break;

            case 31: // '\037'
                spriteNeeded = null;
                break;

            case 30: // '\036'
                sprites[19] = null;
                loadPlayerSprites();
                break;

            case 9: // '\t'
                GameCanvas.closePack();
                break;

            case 11: // '\013'
                markSpriteNeeded(0);
                markSpriteNeeded(1);
                markSpriteNeeded(6);
                markSpriteNeeded(7);
                markSpriteNeeded(4);
                markSpriteNeeded(5);
                break;

            case 24: // '\030'
                refreshSlots(true);
                break;

            case 12: // '\f'
                markSpriteNeeded(13);
                markSpriteNeeded(10);
                break;

            case 25: // '\031'
                sprites[0].buildModules(0, 0, -1, -1);
                sprites[0].reset();
                break;

            case 22: // '\026'
                sprites[13].buildModules(0, 0, -1, -1);
                sprites[13].reset();
                break;

            case 16: // '\020'
                sprites[10].buildModules(0, 0, -1, -1);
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
                int colors[] = sprites[1].getPalette(0);
                for (int index = 0; index < colors.length; index++) {
                    if ((colors[index] & 0xff000000) != 0)
                        colors[index] = borderColor;
                }

                sprites[1].buildModules(0, 0, -1, -1);
                sprites[1].layout.update();
                break;

            case 10: // '\n'
                refreshSlots(false);
                break;

            case 7: // '\007'
                // Runs twice, once per level, and relies on step 6 having left loadSubStep at 0.
                buildBorderImages(loadSubStep++);
                if (loadSubStep < 2)
                    progress--;
                break;

            case 2: // '\002'
                sliceSegments = new int[5];
                sliceX = new int[6];
                sliceZ = new int[6];
                sliceY = new int[6];
                sliceDirectionX = new int[5];
                sliceHeadings = new int[5];
                sliceDirectionDepth = new int[5];
                sliceDirectionY = new int[5];
                sliceScale = new int[6];
                sliceClipBottom = new int[5];
                sliceClipLeft = new int[6];
                sliceClipWidth = new int[6];
                sliceActorCounts = new short[5];
                sliceActors = new Actor[5][10];
                shadowActorCounts = new short[5];
                shadowActors = new Actor[5][10];
                screenX = new int[6];
                screenY = new int[6];
                screenWidth = new int[6];
                sliceSections = new int[6];
                sliceNextSections = new int[6];
                sliceBaseScale = new int[6];
                glyphBounds = new int[4];
                if (messageBuffer == null)
                    messageBuffer = new StringBuffer();
                drawQueue = new int[25][3];
                break;

            case 13: // '\r'
                player = new Actor(0);
                GameCanvas.loadTextPack("/TEXT", 1);
                GameCanvas.openPack("/2");
                // carTable holds 18 ints per car, so car 3 starts at index 54. Fields 1, 2 and 4
                // feed the car data, the bike sprite and the bike palette.
                loadCarData(GameTables.carTable[18 * setId + 1], player);
                player.carIndex = setId;
                bikeSpriteSlot = GameTables.carTable[18 * player.carIndex + 2];
                riderSpriteSlot = 5;
                bikePalette = GameTables.carTable[18 * player.carIndex + 4];
                initProfiles();
                initActors();
                loadSubStep = 0;
                GameCanvas.loadTextPack("/TEXT", 2);
                GameCanvas.closePack();
                GameCanvas.openPack("/6");
                loadSprite(12, true);
                break;

            case 5: // '\005'
                // Archive "/7" stays open through steps 6 and 7 and is closed in step 9.
                GameCanvas.openPack("/7");
                backgroundImage = loadImage(31);
                if (iconIndex == 0) {
                    horizonImage = loadImage(layoutValues[0]);
                    horizonImageWidth = horizonImage.getWidth();
                    skyColor = layoutValues[9];
                    roadFogColor = layoutValues[11];
                    fogColor = layoutValues[13];
                } else {
                    horizonImage = loadImage(layoutValues[1]);
                    horizonImageWidth = horizonImage.getWidth();
                    skyColor = layoutValues[10];
                    roadFogColor = layoutValues[12];
                    fogColor = layoutValues[14];
                }
                gradientRow = new int[256];
                borderSourceImages = new Image[2];
                borderImages = new Image[2][54];
                loadSubStep = 0;
                break;

            case 3: // '\003'
                if (gameMode == 2 || gameMode == 1)
                    loadTrack(raceSelection[1]);
                else
                    loadTrack(raceSelection[1]);
                int rand = GameCanvas.randomInt(0, 100);
                iconIndex = 0;
                if (iconIndex == 1)
                    initParticles(rand);
                break;

            case 4: // '\004'
                GameCanvas.openPack("/4");
                loadMenuFont();
                GameCanvas.closePack();
                requestClosePlayer();
                requestUnloadTrack(12);
                requestUnloadTrack(13);
                requestUnloadTrack(9);
                requestUnloadTrack(10);
                requestUnloadTrack(11);
                break;

            case 6: // '\006'
                // Loads the two images named by layoutValues[2] and [3], one per call, then resets
                // loadSubStep for step 7.
                borderSourceImages[loadSubStep] = loadImage(layoutValues[2 + loadSubStep]);
                loadSubStep++;
                if (loadSubStep < 2)
                    progress--;
                else
                    loadSubStep = 0;
                break;

            case 23: // '\027'
                // For each of the 14 cars, uses record fields 2, 4, 5, 6, 9 and 10 to pick the
                // sprite, its index and two frames to draw.
                for (int car = 0; car < 14; car++) {
                    int spriteIndex = GameTables.carTable[18 * car + 2];
                    int frame = GameTables.carTable[18 * car + 9];
                    int palette = GameTables.carTable[18 * car + 4];
                    int slot = GameTables.carTable[18 * car + 5];
                    sprites[spriteIndex].setIndex(palette);
                    buildSpriteFrames(slot, spriteIndex, frame, 5);
                    buildSpriteFrames(GameTables.carTable[18 * car + 6], spriteIndex, GameTables.carTable[18 * car + 10], 5);
                }

                buildSpriteFrames(56, 7, 21, 5);
                buildSpriteFrames(57, 7, 11, 5);
                buildSpriteFrames(58, 1, 10, 5);
                buildSpriteFrames(59, 1, 5, 5);
                buildSpriteFrames(60, 6, 5, 5);
                buildSpriteFrames(61, 6, 0, 5);
                // Sprites 4 and 5 are dropped only after the frames above have been drawn from
                // them.
                unloadSprite(4);
                unloadSprite(5);
                loadSubStep = 0;
                break;

            case 8: // '\b'
                borderWidths = new short[54];
                for (int index = 0; index < 54; index++) {
                    if (borderImages[0][index] != null)
                        borderWidths[index] = (short) (borderImages[0][index].getWidth() / laneCount);
                }

                gradientRow = null;
                break;
        }
        progress++;
        return false;
    }


    public static void initActors() {
        actors = new Actor[14];
        for (int i = 0; i < 14; i++) actors[i] = new Actor();
    }


    private static void initProfiles() {
        // Each profile uses 8 values of driverTable, and a trailing partial record is ignored.
        profiles = new Actor[GameTables.driverTable.length / 8];
        for (int i = 0; i < profiles.length; i++) {
            profiles[i] = new Actor();
            Actor.initProfile(i);
        }

    }


    private static void releaseResources() throws Exception {
        backgroundImage = null;
        menuFrameImage = null;
        layoutValues = null;
        sliceSegments = null;
        sliceX = null;
        sliceZ = null;
        sliceY = null;
        sliceDirectionX = null;
        sliceHeadings = null;
        sliceDirectionDepth = null;
        sliceDirectionY = null;
        sliceScale = null;
        sliceClipBottom = null;
        sliceClipLeft = null;
        sliceClipWidth = null;
        sliceActorCounts = null;
        shadowActorCounts = null;
        sliceSections = null;
        sliceNextSections = null;
        sliceBaseScale = null;
        if (sliceActors != null) {
            for (int i = 0; i < sliceActors.length; i++)
                sliceActors[i] = null;

            sliceActors = null;
        }
        if (shadowActors != null) {
            for (int i = 0; i < shadowActors.length; i++)
                shadowActors[i] = null;

            shadowActors = null;
        }
        screenX = null;
        screenY = null;
        screenWidth = null;
        rotateSource = null;
        rotatedPixels = null;
        glyphBounds = null;
        // Emptied rather than dropped, so transition step 2 reuses it. It must already exist when
        // this runs.
        messageBuffer.delete(0, messageBuffer.length());
        drawQueue = null;
        horizonImage = null;
        segmentCurves = null;
        segmentPitches = null;
        blockFlags = null;
        mapFlags = null;
        buildingColors = null;
        buildingWidths = null;
        buildingHeights = null;
        unloadSprite(backgroundSpriteIndex);
        laneOffsets = null;
        spriteTypeOffsetY = null;
        levelFlags = null;
        borderWidths = null;
        if (cornerIndices != null) {
            for (int i = 0; i < cornerIndices.length; i++)
                cornerIndices[i] = null;

            cornerIndices = null;
        }
        if (edgeIndices != null) {
            for (int i = 0; i < edgeIndices.length; i++)
                edgeIndices[i] = null;

            edgeIndices = null;
        }
        spriteTypes = null;
        spriteOffsetX = null;
        segmentObjects = null;
        attributeTable = null;
        attributeFlags = null;
        if (borderImages != null) {
            for (int i = 0; i < borderImages.length; i++) {
                if (borderImages[i] != null) {
                    for (int j = 0; j < borderImages[i].length; j++)
                        borderImages[i][j] = null;

                }
                borderImages[i] = null;
            }

            borderImages = null;
        }
        modelPartCounts = null;
        if (modelParts != null) {
            for (int i = 0; i < modelParts.length; i++) {
                if (modelParts[i] != null) {
                    for (int j = 0; j < modelParts[i].length; j++)
                        modelParts[i][j] = null;

                    modelParts[i] = null;
                }
            }

            modelParts = null;
        }
        blockPositions = null;
        releasePlayerSprites();
        Actor.primarySprite = null;
        Actor.secondarySprite = null;
        hudRenderer = null;
        if (frameHeaders != null) {
            for (int i = 0; i < frameHeaders.length; i++) {
                if (frameHeaders[i] != null)
                    frameHeaders[i] = null;
            }

            frameHeaders = null;
        }
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++) {
                if (frameImages[i] != null) {
                    for (int j = 0; j < frameImages[i].length; j++)
                        frameImages[i][j] = null;

                    frameImages[i] = null;
                }
            }

            frameImages = null;
        }
        if (collisionMap != null) {
            for (int i = 0; i < collisionMap.length; i++)
                collisionMap[i] = null;

            collisionMap = null;
        }
        // Keeps sprite 14. resetGameState keeps sprite 12 as well.
        for (int i = 0; i < 20; i++) {
            if (i != 14)
                unloadSprite(i);
        }

        sideObjectOffsets = null;
        sideObjectFlags = null;
        sideObjectColors = null;
        Actor.racingLines = null;
    }


    private static void releaseImages() {
        trophyImage = null;
        successImage = null;
        failureImage = null;
        carRewardImage = null;
    }


    public static void startShake(int duration, int amplitudeX, int amplitudeY, int priority) {
        if (!vibrationEnabled) return;
        // Ignored while inactive. A pending request blocks any new one with lower priority, while
        // a request of equal or higher priority replaces it.
        if (shakeTimeLeft > 0 && inputPriority > priority) return;
        // duration sets both the busy time and the pending count.
        shakeDuration = duration;
        shakeAmplitudeX = amplitudeX;
        particlePhase = amplitudeY;
        inputPriority = priority;
        shakeSign = 1;
        shakeTimeLeft = duration;
    }


    private static void stopShake() {
        if (!vibrationEnabled) return;
        shakeTimeLeft = 0;
        scrollTo(0, 0);
    }

    private static void updateShake(int elapsed) throws Exception {
        if (!vibrationEnabled) {
            return;
        }

        if (slowMotion) {
            return;
        }

        // Screen shake that fades out over shakeDuration (started by startShake).
        if (shakeTimeLeft > 0) {
            // Shake amplitude falls with the time left, and the sign flips every frame.
            // shakeDuration must be non-zero while a pulse runs.
            int phase = GameCanvas.toFixed(shakeTimeLeft * inputPriority) / shakeDuration;
            int offsetX = GameCanvas.fromFixed(shakeAmplitudeX * phase) * shakeSign;
            int offsetY = GameCanvas.fromFixed(particlePhase * phase) * shakeSign;
            scrollTo(offsetX, offsetY);
            shakeSign = -shakeSign;
            shakeTimeLeft -= elapsed;
            if (shakeTimeLeft <= 0) {
                // The scroll is put back to the origin once the pulse ends.
                scrollTo(0, 0);
                return;
            }
        }
    }

    private static void renderGame() throws Exception {
        if (screenState == 27) {
            return;
        }

        if (stateEntered) {
            blinkTimer = 0;
            lastDrawnPosition = -1;
        } else {
            // blinkTimer counts 0..10, so the track map redraws every eleventh frame, or at once
            // on a full redraw.
            if (blinkTimer < 10) {
                ++blinkTimer;
            } else {
                blinkTimer = 0;
            }
            if (raceFinished) {
                blinkTimer = 0;
            }
        }
        if (stateEntered) {
            graphics.setColor(0);
            graphics.fillRect(0, 162, 132, 14);
        }

        if (raceFinished && player.velocity <= 0 && gameMode != 3) {
            return;
        }

        scrollTo(0, 0);

        if (hasCursor && !player.dead && screenState != 56) {
            player.easeShake(stepTime);
            // The absolute speed picks the sprite frame. speedDivisor must be non-zero.
            int speed = (Actor.playerLean / speedDivisor < 0) ? (-(Actor.playerLean / speedDivisor)) : Actor.playerLean / speedDivisor;
            int mirror = (Actor.playerLean > 0) ? 1 : 0;
            int now = (int) System.currentTimeMillis();
            // The int cast of the clock can be negative, so these offsets may be -1 as well as 0
            // or 1.
            int blinkA = now % 2;
            int blinkB = now % 2 % 2;
            int blinkC = now % 3 % 2;
            int blinkD = now % 4 % 2;
            // maxSpeed must be non-zero. At 5 percent or less the jitter stops and the animation
            // frame holds.
            int pct = player.velocity * 100 / player.maxSpeed;
            if (pct > 5) {
                gaugeFrame = (gaugeFrame + 1) % 3;
            } else {
                blinkD = 0;
                blinkC = 0;
                blinkB = 0;
                blinkA = 0;
            }
            if (player.offRoad != 0 && pct > 5) {
                mainFont.drawItem(graphics, speed, gaugeFrame, 66 + blinkB + Actor.cameraOffsetX, 251 + blinkB + Actor.cameraOffsetY,
                        mirror);
                mainFont.drawItem(graphics, speed + 1, gaugeFrame, 66 + blinkC + Actor.cameraOffsetY,
                        251 + blinkD + Actor.cameraOffsetY, mirror);
            } else {
                mainFont.drawItem(graphics, speed, gaugeFrame, 66 + blinkA, 251 + blinkB, mirror);
                mainFont.drawItem(graphics, speed + 1, gaugeFrame, 66 + blinkC, 251 + blinkD, mirror);
            }
            int x = 66 - (bufferWidth >> 1);
            int y = 176 - (bufferHeight >> 1);
            rotateBuffer(Actor.playerLean);
            drawRgbPixels(rotatedPixels, 0, bufferWidth, x + blinkB, y + blinkA, bufferWidth, bufferHeight, true);
        }

        // ---- HUD chrome ----
        int dirtyMask = 63;
        // Bit 0x20 is set here and cleared at the end, so the hit-point digit block runs whenever
        // rendering gets this far. On a full redraw every bit is set.
        hudDirtyFlags |= 0x20;
        hudDirtyFlags |= 8;
        if (stateEntered) {
            dirtyMask = 127;
            graphics.setColor(skyColor);
            fillClippedRect(0, 0, 132, 30);
            graphics.setColor(groundColor);
            fillClippedRect(0, hudBottomY, 132, 176 - hudBottomY);
            hudDirtyFlags |= -1;
        }
        if (stateEntered) {
            drawImageAt(backgroundImage, 0, 0, 0);
        }
        menuSprites[0].setIndex(0);

        if (stateEntered && gameMode != 2 && gameMode != 3) {
            drawTextById(26, 0, 1, 7, 20);
        }
        if (stateEntered) {
            drawTextById(25, 0, 1, 169, 20);
        }
        if (stateEntered) {
            drawTextById(24, 0, 1, 163, 20);
        }
        // Corner icon from save slot.
        if (stateEntered) {
            int iconId = -1;
            // A value outside 0..8 leaves iconId at -1.
            switch (raceSelection[1]) {
                case 0: iconId = 29; break;
                case 1: iconId = 30; break;
                case 2: iconId = 31; break;
                case 3: iconId = 32; break;
                case 4: iconId = 33; break;
                case 5: iconId = 34; break;
                case 6: iconId = 35; break;
                case 7: iconId = 36; break;
                case 8: iconId = 37; break;
                default: break;
            }
            drawTextById(iconId, 0, 15, 0, 20);
        }

        if (raceMessageId != 0) {
            drawTitleBar(raceMessageId);
        }
        // raceMessageId is cleared once deadlineMilliseconds has passed, so the title bar shows only until
        // then.
        if ((deadlineMilliseconds - System.currentTimeMillis()) < 0L) {
            raceMessageId = 0;
        }

        if (gameMode == 3) {
            int bestTime = bestScores[Actor.trackIndexOf(raceSelection[1])];
            // Whole seconds over the best time pick timeTrialRank 1..14. For example, 62060 against
            // 58320 gives 3, so timeTrialRank is 4.
            int secondsOver = (totalRaceTime - bestTime) / 1000;
            if (secondsOver < 0) {
                secondsOver = 0;
            } else if (secondsOver > 13) {
                secondsOver = 13;
            }
            timeTrialRank = secondsOver + 1;
        }

        // ---- Stopwatch / lap timer ----
        int state = player.lap;
        if (state == 3) {
            if (deadlineMilliseconds < 10L) {
                drawTextById(64, 0, 66, 88, 17);
                deadlineMilliseconds += 1L;
            }
        }
        // Times are in milliseconds, and 5940000 (99:00.00) shows as zeros. For example, 83456
        // shows 01, 23 and 45.
        int totalMin = (totalRaceTime == 5940000) ? 0 : (totalRaceTime / 1000 / 60);
        if ((lastDrawnRaceTime != totalRaceTime) || stateEntered) {
            graphics.setColor(0);
            graphics.fillRect(31, 171, 9, 5);
            graphics.setClip(0, 0, 132, 176);
            drawNumber(hudRenderer, 27, totalMin, 31, 171, 0);
        }
        if ((lastDrawnRaceTime != totalRaceTime) || stateEntered) {
            hudRenderer.drawItemAt(graphics, 37, 40, 171, 0);
        }
        int totalSec = (totalRaceTime == 5940000) ? 0 : (totalRaceTime / 1000 % 60);
        if ((lastDrawnRaceTime != totalRaceTime) || stateEntered) {
            graphics.setColor(0);
            graphics.fillRect(43, 171, 9, 5);
            drawNumber(hudRenderer, 27, totalSec, 43, 171, 0);
        }
        if ((lastDrawnRaceTime != totalRaceTime) || stateEntered) {
            hudRenderer.drawItemAt(graphics, 38, 52, 171, 0);
        }
        int totalMs = (totalRaceTime == 5940000) ? 0 : (totalRaceTime % 1000 / 10);
        if ((lastDrawnRaceTime != totalRaceTime) || stateEntered) {
            graphics.setColor(0);
            graphics.fillRect(55, 171, 9, 5);
            drawNumber(hudRenderer, 27, totalMs, 55, 171, 0);
            // lastDrawnRaceTime is updated only after the last of the four race-time blocks, so all
            // of them compare against the previous value. Updating it earlier would skip redrawing
            // the seconds and hundredths.
            lastDrawnRaceTime = totalRaceTime;
        }
        // Lap minutes:seconds.ms
        int lapMin = (player.lap == 0) ? 0 : (lapTimes[player.lap] / 1000 / 60);
        if ((lastMinutes != lapMin) || stateEntered) {
            graphics.setColor(0);
            graphics.fillRect(31, 164, 9, 5);
            drawNumber(hudRenderer, 27, lapMin, 31, 164, 0);
            lastMinutes = lapMin;
        }
        if (stateEntered) {
            hudRenderer.drawItemAt(graphics, 37, 40, 164, 0);
        }
        int lapSec = (player.lap == 0) ? 0 : (lapTimes[player.lap] / 1000 % 60);
        if ((lastSeconds != lapSec) || stateEntered) {
            graphics.setColor(0);
            graphics.fillRect(43, 164, 9, 5);
            drawNumber(hudRenderer, 27, lapSec, 43, 164, 0);
            lastSeconds = lapSec;
        }
        if (stateEntered) {
            hudRenderer.drawItemAt(graphics, 38, 52, 164, 0);
        }
        int lapMs = (player.lap == 0) ? 0 : (lapTimes[player.lap] % 1000 / 10);
        if ((lastHundredths != lapMs) || stateEntered) {
            graphics.setColor(0);
            graphics.fillRect(55, 164, 9, 5);
            drawNumber(hudRenderer, 27, lapMs, 55, 164, 0);
            lastHundredths = lapMs;
        }

        // ---- Lap counter ----
        int lap = player.lap;
        // The displayed lap is kept within 1..totalLaps.
        if (lap == 0) {
            lap = 1;
        } else if (player.lap > totalLaps) {
            lap = totalLaps;
        }
        if (stateEntered) {
            drawTextById(28, 0, 4, 19, 20);
        }
        if ((lapNumberDirty || stateEntered)) {
            graphics.setColor(12566205);
            graphics.fillRect(40, 20, 7, 6);
            lapNumberDirty = false;
            drawDigit(hudRenderer, 7, lap, 40, 20);
        }
        if (stateEntered) {
            drawDigit(hudRenderer, 27, totalLaps, 57, 21);
        }

        // ---- Track map ----
        if ((blinkTimer == 0 || stateEntered) && !raceFinished) {
            setClipRect(86, 0, 29, 29);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawMapBranch(100, 14, 512, player.segmentIndex, 86, 0, 129, 29, true, true);
            drawMapBranch(100, 14, 1536, player.segmentIndex - 1, 86, 0, 129, 29, true, false);

            int markerCount;
            // Finds the first empty slot after the markers drawMapBranch queued. The queue
            // needs a zero row past them. The player marker is then added at the map centre,
            // 100,14.
            for (markerCount = 0; drawQueue[markerCount][0] != 0; ++markerCount) {}

            drawQueue[markerCount][0] = 3;
            drawQueue[markerCount][1] = 100;
            drawQueue[markerCount][2] = 14;
            ++markerCount;

            for (int j = 0; j < markerCount; ++j) {
                switch (drawQueue[j][0]) {
                    case 1: {
                        int markerX = drawQueue[j][1];
                        int markerY = drawQueue[j][2];
                        graphics.setColor(1579184);
                        drawClippedLine(markerX - 2, markerY, markerX + 2, markerY);
                        drawClippedLine(markerX - 2, markerY + 1, markerX + 2, markerY + 1);
                        break;
                    }
                    case 2: {
                        int markerX = drawQueue[j][1];
                        int markerY = drawQueue[j][2];
                        graphics.setColor(16759296);
                        fillArc(markerX - 2, markerY - 2, 4, 4, 0, 360);
                        graphics.setColor(0);
                        drawArc(markerX - 2, markerY - 2, 3, 3, 0, 360);
                        break;
                    }
                    case 3: {
                        int markerX = drawQueue[j][1];
                        int markerY = drawQueue[j][2];
                        graphics.setColor(39679);
                        fillArc(markerX - 2, markerY - 2, 4, 4, 0, 360);
                        graphics.setColor(0);
                        drawArc(markerX - 2, markerY - 2, 3, 3, 0, 360);
                        break;
                    }
                    default:
                        break;
                }
                // Each slot is cleared after drawing, so the next map pass starts from an empty
                // queue.
                drawQueue[j][0] = 0;
                drawQueue[j][1] = 0;
                drawQueue[j][2] = 0;
            }

            resetClip();
        }
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i].kind == 0) {
                // lapMs is reused here for the row number of the kind-0 actor, after the lap time
                // has already been drawn.
                playerPosition = lapMs = actors[i].rank + 1;
            }

            // lastDrawnPosition is -1 after a full redraw, which forces this number to be drawn again.
            if (gameMode != 2 && gameMode != 3 && actors[i].kind == 0 && lapMs != lastDrawnPosition) {
                lastDrawnPosition = lapMs;
                graphics.setColor(13619150);
                graphics.fillRect(22, 9, 16, 6);
                if (gameMode != 2 && gameMode != 3) {
                    // A single digit is drawn at 27 so it sits centred in the 16-pixel box.
                    if (lapMs < 10) {
                        drawDigit(hudRenderer, 7, lapMs, 27, 9);
                    } else {
                        drawNumber(hudRenderer, 7, lapMs, 22, 9, 0);
                    }
                }
            }
        }
        if (stateEntered && gameMode != 2 && gameMode != 3) {
            drawNumber(hudRenderer, 27, 14, 41, 8, 0);
        }
        if ((hudDirtyFlags & 0x20) != 0 && (dirtyMask & 0x60) != 0) {
            // Three digits are drawn right to left; only the last three digits of a larger value
            // show.
            int shownSpeed = toDisplaySpeed(player.velocity);
            int digit = shownSpeed % 10;
            if ((lastOnes != digit) || stateEntered) {
                graphics.setColor(0);
                graphics.fillRect(110, 164, 5, 6);
                drawDigit(hudRenderer, 27, digit, 110, 164);
                lastOnes = digit;
            }
            shownSpeed /= 10;
            digit = shownSpeed % 10;
            if ((lastTens != digit) || stateEntered) {
                graphics.setColor(0);
                graphics.fillRect(105, 164, 5, 6);
                drawDigit(hudRenderer, 27, digit, 105, 164);
                lastTens = digit;
            }
            shownSpeed /= 10;
            digit = shownSpeed % 10;
            if ((lastHundreds != digit) || stateEntered) {
                graphics.setColor(0);
                graphics.fillRect(100, 164, 5, 6);
                drawDigit(hudRenderer, 27, digit, 100, 164);
                lastHundreds = digit;
            }
        }
        // Meter filled by engineRevolutions relative to its maximum.
        int fill = GameCanvas.fromFixed(GameCanvas.fixedDiv(engineRevolutions, 77824000)
                * (GameCanvas.abs(glyphBounds[0]) + GameCanvas.abs(glyphBounds[2])));
        graphics.setColor(0);
        graphics.fillRect(63, 166, 20, 6);
        graphics.setColor(16711680);
        graphics.fillRect(63, 166, (fill * 4 > 20) ? 20 : fill * 4, 6);
        graphics.setColor(8947848);
        graphics.drawRect(63, 166, 20, 6);
        // barLevel follows fill one step per frame and stays within 1..11.
        if (fill < barLevel) {
            barLevel--;
            if (barLevel < 1) {
                barLevel = 1;
            }
        } else if (fill > barLevel) {
            barLevel++;
            if (barLevel > 11) {
                barLevel = 11;
            }
        }

        if (stateEntered) {
            hudRenderer.drawItemAt(graphics, 6, 100, 171, 0);
        }
        if ((lastGear != Actor.gear) || stateEntered) {
            graphics.setColor(0);
            graphics.fillRect(88, 166, 10, 12);
            drawDigit(hudRenderer, 49, Actor.gear - 1, 88, 166);
            lastGear = Actor.gear;
        }

        hudDirtyFlags &= ~0x20;
        if (player.velocity > 0 || !raceFinished) {
            sprites[12].drawItemAligned(graphics, 0, 8, 0);
        }

        // Music 8 starts once on lap 3. Clearing finalLapMusicPending keeps it from restarting every
        // frame.
        if (lap == 3 && finalLapMusicPending) {
            requestTrackOnce(8);
            finalLapMusicPending = false;
        }
    }

    /** Draws one direction of the track on the map and queues markers for the start line and actors found on it. */
    private static void drawMapBranch(int x0, int y0, int initialHeading, int startSegment, int minX, int minY,
                                          int maxX, int maxY, boolean allowBranches, boolean forward) {
        int x = x0;
        int y = y0;
        int heading = initialHeading;
        int step = 0;
        int j = 0;
        int pending = 0;
        boolean active = true;
        // Skip slots already used by the previous segment.
        while (drawQueue[j][0] != 0) ++j;

        graphics.setColor(15329769);
        while (active) {
            boolean riderMarked = false;
            int k = 0;
            while (GameCanvas.abs(k) < 2) {
                int slot = (startSegment + step + k) % blockCount;
                // Java % keeps the sign of the dividend, so a negative position is moved into
                // 0..blockCount-1. blockCount must be positive.
                if (slot < 0) slot += blockCount;
                if (slot == 0) {
                    drawQueue[j + pending][0] = 1; // start line
                    ++pending;
                }

                for (int m = 0; m < actors.length; ++m) {
                    // At most one rider marker is queued per segment, however many active kind-1
                    // actors share the cell.
                    if (actors[m].segmentIndex == slot && actors[m].kind == 1 && !riderMarked && actors[m].shownOnMap) {
                        riderMarked = true;
                        drawQueue[j + pending][0] = 2;
                        ++pending;
                    }
                }

                if (forward) {
                    heading += segmentCurves[slot];
                    ++k;
                } else {
                    heading -= segmentCurves[slot];
                    --k;
                }

                for (int m = 0; m < checkpointCount; ++m) {
                    // Branches recurse with allowBranches false, so they never branch again. Even and
                    // odd checkpoints put the forward branch on opposite sides.
                    if (checkpoints[m][0] == slot && allowBranches) {
                        int branchTurn = forward ? -512 : 512;
                        if (m % 2 == 0) {
                            drawMapBranch(x, y, heading + branchTurn, checkpoints[m][1], minX, minY, maxX, maxY, false, true);
                            drawMapBranch(x, y, heading - branchTurn, checkpoints[m][1] - 1, minX, minY, maxX, maxY, false, false);
                        } else {
                            drawMapBranch(x, y, heading - branchTurn, checkpoints[m][1], minX, minY, maxX, maxY, false, true);
                            drawMapBranch(x, y, heading + branchTurn, checkpoints[m][1] - 1, minX, minY, maxX, maxY, false, false);
                        }
                    }
                }
            }

            // Advance along the curve.
            int curX = x + GameCanvas.fromFixed(4 * GameCanvas.sin(heading));
            int curY = y - GameCanvas.fromFixed(4 * GameCanvas.cos(heading));
            // Draw a thick rail.
            drawClippedLine(x, y - 1, curX, curY - 1);
            drawClippedLine(x, y, curX, curY);
            drawClippedLine(x, y + 1, curX, curY + 1);
            drawClippedLine(x + 1, y, curX + 1, curY);

            // Queued markers take the end of the segment just drawn as their position.
            for (; pending > 0; --pending) {
                drawQueue[j][1] = curX;
                drawQueue[j][2] = curY;
                ++j;
            }

            // Stops once the rail leaves the box: minX and maxX bound x, and
            // minY and maxY bound y.
            if (curX < minX || curX > maxX || curY < minY || curY > maxY) {
                active = false;
            }

            x = curX;
            y = curY;
            if (forward) {
                step += 2;
            } else {
                step -= 2;
            }
        }
    }

    private static void updateEngineRevs() {
        engineRevolutions = 8192000;
        int gearLow = player.gearSpeeds[Actor.gear - 1];
        int gearHigh = player.gearSpeeds[Actor.gear];
        int range = gearHigh - gearLow;
        // The position within the current gear band is scaled to 65536000. gearSpeeds must
        // strictly increase, or range is zero and this divides by zero. Example: speeds 100 and 200
        // with velocity 150 give 655360 per unit, 32768000 here, and engineRevolutions 40960000.
        int revsPerUnit = (73728000 - 8192000) / range;
        int revs = (player.velocity - gearLow) * revsPerUnit;
        if (ready) {
            int topSpeed = player.gearSpeeds[Actor.maxGear];
            revs = player.velocity * (77824000 - 8192000) / topSpeed;
            if (Actor.upshiftRamp > 0) {
                // For upshiftRamp 1..10 this scales by 21/30 up to 30/30. The counter then wraps to
                // 0 and the boost stops.
                revs = revs * (20 + Actor.upshiftRamp) / 30;
                Actor.upshiftRamp++;
                if (Actor.upshiftRamp > 10) {
                    Actor.upshiftRamp = 0;
                }
            }
        }
        // Keeps engineRevolutions within 8192000..77824000 before the jitter below.
        if (revs > 77824000 - 8192000) {
            revs = 77824000 - 8192000;
        } else if (revs < 0) {
            revs = 0;
        }
        engineRevolutions += revs;
        if (!ready) {
            engineRevolutions += (globalTicks & 3);
        }
    }

    private static int drawNumber(TextRenderer font, int firstGlyph, int value, int x, int y, int gap) {
        // Values over 99 draw nothing and return 0. Smaller values always show two digits, with a
        // leading zero.
        if (value > 99) {
            return 0;
        }
        int width = drawDigit(font, firstGlyph, value / 10, x, y);
        width += drawDigit(font, firstGlyph, value % 10, x + (width + gap), y);
        return width + 2 * gap;
    }

    private static int drawDigit(TextRenderer font, int firstGlyph, int value, int x, int y) {
        // Besides drawing, this leaves the glyph bounds in glyphBounds, which the meter in
        // renderGame reads.
        int digit = firstGlyph + value % 10;
        font.drawItemAligned(
                graphics,
                digit,
                x,
                y);
        font.getFrameRect(glyphBounds, digit, 0, 0, 0);
        return GameCanvas.abs(glyphBounds[0]) +
                GameCanvas.abs(glyphBounds[2]);
    }

    private static void initUnlocks() {
        carUnlocked[1] = 0;
        carUnlocked[0] = 1;
        carUnlocked[3] = 0;
        carUnlocked[2] = 1;
        carUnlocked[4] = 1;
        carUnlocked[5] = 0;
        carUnlocked[6] = 1;
        carUnlocked[7] = 0;
        carUnlocked[9] = 0;
        carUnlocked[8] = 1;
        carUnlocked[10] = 1;
        carUnlocked[11] = 0;
        carUnlocked[13] = 0;
        carUnlocked[12] = 1;
        trackUnlocked[0] = 1;
        trackUnlocked[1] = 1;
        trackUnlocked[2] = 1;
        trackUnlocked[3] = 0;
        trackUnlocked[4] = 0;
        trackUnlocked[5] = 0;
        trackUnlocked[6] = 0;
        trackUnlocked[7] = 0;
        trackUnlocked[8] = 0;
        slideOffset = 0;
    }

    /** Applies the sound setting: with sound off, any music still playing stops. */
    private static void applySettings() {
        if (!soundEnabled) {
            requestMusicStop();
        }
    }

    private static void initLevelTimes() {
        bestScores[4] = 65060;
        bestScores[1] = 58320;
        bestScores[0] = 70000;
        bestScores[7] = 72000;
        bestScores[6] = 62000;
        bestScores[5] = 67140;
        bestScores[8] = 71080;
        bestScores[3] = 67250;
        bestScores[2] = 60260;
    }

    /** Sets every track's best lap to a third of its default race time, as for three laps. */
    private static void initBestLaps() {
        for (int i = 0; i < 9; i++) {
            bestTimes[i] = bestScores[i] / 3;
        }
    }

    /**
     * Formats milliseconds as mm:ss.hh, so 83456 gives "01:23.45". Minutes of 100 or more print
     * three digits.
     */
    private static String formatTime(int time) {
        StringBuffer s = new StringBuffer();
        int m = time / 1000 / 60;
        if (m < 10) {
            s.append("0");
        }
        s.append(Integer.toString(m));
        s.append(":");
        int sec = time / 1000 % 60;
        if (sec < 10) {
            s.append("0");
        }
        s.append(Integer.toString(sec));
        s.append(".");
        int ms = time % 1000 / 10;
        if (ms < 10) {
            s.append("0");
        }
        s.append(Integer.toString(ms));
        return s.toString();
    }

    private static void drawHelpScreen() {
        if (stateEntered) {
            if (!resumedThisFrame) {
                helpScrollY = 166;
            }
            stateEntered = false;
        }
        if (GameCanvas.isKeyPressed(19)) {
            setState(14);
            helpText = null;
        }
        setClipRect(0, 0, 132, 176);
        graphics.setColor(0);
        fillClippedRect(0, 0, 132, 176);
        drawFooter();
        drawCaption(5);
        drawTitleBanner(0);
        // The text is built once per visit and cached. Clearing helpText on exit makes it rebuild
        // next time.
        if (helpText == null) {
            String version = GloftMORA.instance.getAppProperty("MIDlet-Version");
            if (version == null) {
                version = "NULL";
            }
            String str = GameCanvas.getString(117);
            int versionIdx = str.indexOf("x.x.x");
            // Substitution happens only when the placeholder is found after the first character.
            if (versionIdx <= 0) {
                versionIdx = str.indexOf("X.X.X");
            }
            if (versionIdx > 0) {
                str = (new StringBuffer()).append(str.substring(0, versionIdx)).append(version).append(str.substring(versionIdx + 5, str.length())).toString();
            }
            helpText = (new StringBuffer()).append(str).append("\n\n").append(GameCanvas.getString(118)).toString();
            helpLineCount = Layout.countLines(helpText, 0, helpText.length(), '\n', lineBreaks);
            lineHeight = menuSprites[0].layout.leading + menuSprites[0].layout.fontHeight;
        }
        sprites[14].drawItemAt(graphics, 4, 0, 0, 0);
        setClipRect(0, 0, 132, 160);
        menuSprites[0].setIndex(0);
        // First line that is still visible after scrolling.
        int firstLine = (0 - helpScrollY) / lineHeight;
        if (firstLine < 0) {
            firstLine = 0;
        }
        int lastLine = firstLine + 160 / lineHeight + 1;
        menuSprites[0].layout.drawText(graphics, helpText, textMarginX, helpScrollY + firstLine * lineHeight, firstLine, lastLine, lineBreaks, helpLineCount, 20);
        setClipRect(0, 0, 132, 176);
        drawSoftkeys(1);
        setClipRect(0, 0, 132, 176);
        drawSoftkeys(1);
        // The text auto-scrolls 1 pixel per frame. Key 2 speeds it up, and key 1 scrolls back only
        // while helpScrollY is below 160.
        helpScrollY--;
        if (GameCanvas.isKeyHeld(2)) {
            helpScrollY -= 10;
        }
        if (GameCanvas.isKeyHeld(1) && helpScrollY < 160) {
            helpScrollY += 10;
        }
        if (helpScrollY <= -2200) {
            setState(14);
            helpText = null;
        }
    }

    private static void resetInputState() {
        raceSelection[1] = 0;
        raceSelection[0] = 0;
        raceSelection[2] = 0;
        metricUnits = false;
        cheatProgress = 0;
        cheatMode = false;
    }

    private static void enterMenu(int page) {
        // cursor and dirtyRows need at least 10 entries, one per menu depth.
        for (int i = 0; i < 10; ++i) {
            MenuScreen.cursor[i] = 0;
            dirtyRows[i] = false;
        }
        menuDepth = 0;
        menuPage = page;
        inMenu = true;
        flushFrame();
    }

    private static void changeState(int next, boolean push) {
        // Links start at column 3, and -1 goes back instead of opening a page.
        int targetPage = menuPages[menuPage][next + 3];
        if (targetPage == -1) {
            popState();
        } else {
            int targetScreen = menuPages[targetPage][0];
            if (push) {
                stateStack[menuDepth] = menuPage;
                setState(targetScreen);
                menuPage = targetPage;
                menuDepth++;
            } else {
                stateStack[menuDepth] = menuPage;
                setStateNoReset(targetScreen);
                menuPage = targetPage;
            }
        }
    }

    private static void popState() {
        // At the top page there is nothing to pop, and nothing changes.
        if (menuDepth > 0) {
            menuDepth--;
            menuPage = stateStack[menuDepth];
            cursor[0] = difficulty;
            inMenu = true;
            setState(menuPages[menuPage][0]);
            GameCanvas.flushFrame();
        }
    }

   // Moves the cursor of the given row; returns true when the selection was confirmed.
   private static boolean updateCursor(int index, int count, boolean useAltKeys, boolean wrap) {
      cursorDelta = 0;
      // Confirm always returns true, even when no sound plays; the sound rules below test
      // cursor[0], not cursor[index].
      if (inMenu && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))) {
         if (cursor[0] != 2 && screenState != 16) {
            // On screen 49 the confirm sound plays only for a nonzero trackUnlocked entry, or when
            // trackUnlocked is null. On screen 60 it is silent for item 0.
            if (screenState == 49) {
               if (trackUnlocked != null && trackUnlocked[cursor[0]] != 0) {
                  playTrack(5);
               } else if (trackUnlocked == null) {
                  playTrack(5);
               }
            } else if (screenState == 60) {
               if (cursor[0] != 0) {
                  playTrack(5);
               }
            } else {
               playTrack(5);
            }
         } else if (screenState == 14 && cursor[0] == 2) {
            playTrack(5);
         }
         return true;
      }
      // useAltKeys swaps the step keys from 3/4 to 1/2. Both directions are checked, so if both
      // keys are pressed in one frame the moves cancel and cursorDelta ends at 1.
      if (GameCanvas.isKeyPressed(useAltKeys ? 1 : 3)) {
         playTrack(6);
         cursorDelta = -1;
         // Without wrap the cursor stays at 0, but cursorDelta and the dirty flag are still set.
         if (cursor[index] == 0) {
            if (wrap) {
               cursor[index] = count - 1;
            }
         } else {
            cursor[index] = cursor[index] - 1;
         }
         // Marks the row for redraw even when the value did not change.
         dirtyRows[index] = true;
      }
      if (GameCanvas.isKeyPressed(useAltKeys ? 2 : 4)) {
         cursorDelta = 1;
         // Screen 12 plays no sound when stepping forward.
         if (screenState != 12) {
            playTrack(6);
         }
         if (cursor[index] == count - 1) {
            if (wrap) {
               cursor[index] = 0;
            }
         } else {
            cursor[index] = cursor[index] + 1;
         }
         dirtyRows[index] = true;
      }
      return false;
   }

   private static void drawBackground() {
      if (screenState == 13) {
         drawImageAt(menuBackgroundImage, 0, 0, 0);
         return;
      }
      drawImageAt(dimmedBackgroundImage, 0, 0, 0);
   }

   private static void drawHeader() {
      int width = headerImage.getWidth();
      int height = headerImage.getHeight();
      drawImageRegion(headerImage, 0, 0, width, height, 0, 0, 5, 20);
   }

   private static void drawCorner() {
      int width = cornerImage.getWidth();
      int height = cornerImage.getHeight();
      drawImageRegion(cornerImage, 0, 0, width, height, 0, 132, 1, 24);
   }

   private static void drawTitleBanner(int y) {
      int width = trophyImage.getWidth();
      int height = trophyImage.getHeight();
      drawImageRegion(trophyImage, 0, 0, width, height, 0, 0, y, 20);
   }

   // Draws one cell of the 3x3 icon sheet.
   private static void drawIcon(int index, int x, int y) {
      int width = iconSheet.getWidth();
      int height = iconSheet.getHeight();
      GameCanvas.graphics.drawRegion(iconSheet, width / 3 * (index % 3), height / 3 * (index / 3), width / 3, height / 3, 0, x, y, 20);
   }

   private static void drawFooter() {
      int width = footerImage.getWidth();
      int height = footerImage.getHeight();
      // Centres the footer on x = 66, the middle of the 132-pixel-wide screen.
      drawImageRegion(footerImage, 0, 0, width, height, 0, 66 - width / 2, 162, 20);
   }

   // Draws the rotating outline of the selected track, optionally shaded by depth.
   private static void drawTrackOutline(int x, int y, int color, boolean shaded) {
      int lastX = 0;
      int lastY = 0;
      int red = 0;
      int green = 0;
      int blue = 0;
      // cursor[0] indexes trackOutlines directly, so it must stay below the number of outlines.
      int[][] outline = trackOutlines[cursor[0]];
      if (shaded) {
         red = (color & 0xff0000) >> 16;
         green = (color & 0xff00) >> 8;
         blue = color & 0xff;
      }
      // Runs 37 times over 36 points so the last segment joins point 35 back to point 0; pass 0
      // only seeds lastX and lastY and draws nothing.
      for (int i = 0; i <= 36; i++) {
         int point = i % 36;
         // Every point shares the same offset of totalTime >> 4, so the whole outline turns one angle
         // step every 16 milliseconds.
         int angle = (GameCanvas.totalTime >> 4) + outline[0][point];
         // Scales the stored radius and height to a third; for example 300 * 2 = 600, / 3 = 200, /
         // 2 = 100.
         int radius = outline[1][point] * 2 / 3 / 2;
         int height = outline[2][point] * 2 / 3 / 2;
         int pointX = GameCanvas.fixedMul(radius, GameCanvas.cos(angle));
         int depth = GameCanvas.fixedMul(radius, GameCanvas.sin(angle));
         // tilt the point around the horizontal axis
         int tilted = GameCanvas.fixedSub(GameCanvas.fixedMul(height, GameCanvas.sin(381)), GameCanvas.fixedMul(depth, GameCanvas.cos(381)));
         int pointY = GameCanvas.fixedAdd(GameCanvas.fixedMul(tilted, GameCanvas.cos(381)), GameCanvas.fixedMul(depth, GameCanvas.sin(381)));
         // The distance is taken before the zero check below, so replacing a zero depth with 2048
         // changes only the shade factor and never the projection.
         int distance = GameCanvas.fixedAdd(1359872, depth);
         if (depth == 0) {
            depth = 2048;
         }
         // perspective projection onto the screen
         int projectedX = GameCanvas.fixedDiv(GameCanvas.fixedMul(pointX, 950272), distance);
         int projectedY = GameCanvas.fixedDiv(GameCanvas.fixedMul(pointY, 950272), distance);
         int screenX = x + GameCanvas.fromFixed(projectedX);
         int screenY = y - GameCanvas.fromFixed(projectedY);
         if (i > 0) {
            if (shaded) {
               // The shade factor is held between 2048 and 4096 in fixed-point units and scales
               // each colour channel before fromFixed.
               int shade = clamp(2048, 4096, GameCanvas.fixedDiv(depth, 950272));
               GameCanvas.setRgb(GameCanvas.fromFixed(red * shade), GameCanvas.fromFixed(green * shade), GameCanvas.fromFixed(blue * shade));
            } else {
               GameCanvas.setColor(color);
            }
            // Four lines offset by one pixel up, down and right give a stroke about three pixels
            // thick.
            drawClippedLine(lastX, lastY - 1, screenX, screenY - 1);
            drawClippedLine(lastX, lastY, screenX, screenY);
            drawClippedLine(lastX, lastY + 1, screenX, screenY + 1);
            drawClippedLine(lastX + 1, lastY, screenX + 1, screenY);
         }
         lastX = screenX;
         lastY = screenY;
      }
   }

   // Same as drawTrackOutline, for the outline at currentSlot.
   private static void drawIndexedOutline(int x, int y, int color, boolean shaded) {
      int lastX = 0;
      int lastY = 0;
      int red = 0;
      int green = 0;
      int blue = 0;
      int[][] outline = trackOutlines[currentSlot];
      if (shaded) {
         red = (color & 0xff0000) >> 16;
         green = (color & 0xff00) >> 8;
         blue = color & 0xff;
      }
      for (int i = 0; i <= 36; i++) {
         int point = i % 36;
         int angle = (GameCanvas.totalTime >> 4) + outline[0][point];
         int radius = outline[1][point] / 2 * 2 / 3;
         int height = outline[2][point] / 2 * 2 / 3;
         int pointX = GameCanvas.fixedMul(radius, GameCanvas.cos(angle));
         int depth = GameCanvas.fixedMul(radius, GameCanvas.sin(angle));
         // tilt the point around the horizontal axis
         int tilted = GameCanvas.fixedSub(GameCanvas.fixedMul(height, GameCanvas.sin(381)), GameCanvas.fixedMul(depth, GameCanvas.cos(381)));
         int pointY = GameCanvas.fixedAdd(GameCanvas.fixedMul(tilted, GameCanvas.cos(381)), GameCanvas.fixedMul(depth, GameCanvas.sin(381)));
         int distance = GameCanvas.fixedAdd(1359872, depth);
         if (depth == 0) {
            depth = 2048;
         }
         // perspective projection onto the screen
         int projectedX = GameCanvas.fixedDiv(GameCanvas.fixedMul(pointX, 950272), distance);
         int projectedY = GameCanvas.fixedDiv(GameCanvas.fixedMul(pointY, 950272), distance);
         int screenX = x + GameCanvas.fromFixed(projectedX);
         int screenY = y - GameCanvas.fromFixed(projectedY);
         if (i > 0) {
            if (shaded) {
               int shade = clamp(2048, 4096, GameCanvas.fixedDiv(depth, 950272));
               GameCanvas.setRgb(GameCanvas.fromFixed(red * shade), GameCanvas.fromFixed(green * shade), GameCanvas.fromFixed(blue * shade));
            } else {
               GameCanvas.setColor(color);
            }
            drawClippedLine(lastX, lastY - 1, screenX, screenY - 1);
            drawClippedLine(lastX, lastY, screenX, screenY);
            drawClippedLine(lastX, lastY + 1, screenX, screenY + 1);
            drawClippedLine(lastX + 1, lastY, screenX + 1, screenY);
         }
         lastX = screenX;
         lastY = screenY;
      }
   }

   private static void drawScreenBackground() {
      if (stateEntered) {
         GameCanvas.setColor(0);
         fillClippedRect(0, 0, 132, 176);
      }
      drawBackground();
   }

   private static void drawCaption(int textId) {
      menuSprites[0].setIndex(1);
      drawTextById(textId, 0, 7, 9, 20);
   }

   private static void drawSoftkeys(int mask) {
      drawSoftkeyIcons(mask, true);
   }

   // Bit 2 draws the (optionally animated) confirm key, bit 1 the back key.
   private static void drawSoftkeyIcons(int mask, boolean animate) {
      if ((mask & 2) == 2) {
         if (animate) {
            if (GameCanvas.frameCount % 4 == 0) {
               highlightFrame = (highlightFrame + 1) % 4;
            }
            sprites[12].drawItem(GameCanvas.graphics, 0, highlightFrame, 0, 0, 0);
         } else {
            sprites[12].drawItemAligned(GameCanvas.graphics, 0, 0, 0);
         }
      }
      if ((mask & 1) == 1) {
         sprites[12].drawItemAligned(GameCanvas.graphics, 2, 0, 0);
      }
   }

   /**
    * Each bit clears a band of 14-pixel rows from a set y. For example bit 1 clears 11 rows from y
    * = 30, which is 154 pixels. Bit 0x80 is checked last, so its white fill covers any black bands
    * above.
    */
   private static void clearAreas(int mask) {
      if ((mask & 4) != 0) {
         clearRows(30, 4);
      }
      if ((mask & 1) != 0) {
         clearRows(30, 11);
      }
      if ((mask & 2) != 0) {
         clearRows(30, 13);
      }
      if ((mask & 0x100) != 0) {
         clearRows(50, 7);
      }
      if ((mask & 8) != 0) {
         clearRows(127, 5);
      }
      if ((mask & 0x10) != 0) {
         clearRows(137, 3);
      }
      if ((mask & 0x20) != 0) {
         clearRows(150, 2);
      }
      if ((mask & 0x40) != 0) {
         clearRows(162, 1);
      }
      if ((mask & 0x200) != 0) {
         clearRows(0, 13);
      }
      if ((mask & 0x80) != 0) {
         GameCanvas.graphics.setColor(16777215);
         fillClippedRect(0, 86, 132, 140);
      }
   }

   private static void clearRows(int y, int rows) {
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, y, 132, 14 * rows);
   }

   private static void setTarget(int x, int y) {
      cursorX = x;
      cursorY = y;
   }

   private static void moveTarget(int x, int y) {
      cursorX = x;
      cursorY = y;
   }

   /**
    * Returns true only in the frame the option flips; options other than 0 and 1 never toggle.
    */
   private static boolean toggleOption(int option) throws Exception {
      boolean toggled = false;
      if (option == 0) {
         if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18)) {
            soundEnabled = !soundEnabled;
            // Turning sound off also stops the sound that is playing.
            if (!soundEnabled) {
               requestMusicStop();
            }
            toggled = true;
         }
      } else if (option == 1 && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))) {
         vibrationEnabled = !vibrationEnabled;
         toggled = true;
      }
      return toggled;
   }

   private static void clearScreen() {
      GameCanvas.graphics.setColor(0);
      fillClippedRect(0, 0, 132, 176);
   }

   private static void clearAndShowLoading() {
      GameCanvas.graphics.setColor(0);
      fillClippedRect(0, 0, 132, 176);
      drawLoadingScreen();
   }

   private static void drawLoadingScreen() {
      GameCanvas.graphics.setColor(0);
      fillClippedRect(0, 0, 132, 176);
      // Mode 0 also loads the menu resources and text. A failed load is swallowed, and drawing
      // goes on.
      if (subState == 0) {
         try {
            loadIntroScreen();
         } catch (Exception e) {
            e.printStackTrace();
         }
         GameCanvas.openPack("/7");
      }
      if (menuFrameImage == null) {
         try {
            menuFrameImage = loadImage(16);
         } catch (Exception e) {}
      }
      drawHeader(66, 40);
      drawHeader(66, 110);
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, 43, 132, 80);
      // preview picture of the chosen track
      switch (raceSelection[1]) {
         case 0:
            // Each preview is loaded only while previewImage is null, so the image loaded first is
            // reused until the field is cleared.
            if (previewImage == null) {
               try {
                  previewImage = loadImage(23);
               } catch (Exception e) {}
            }
            drawImageAt(previewImage, 0, 43, 20);
            break;
         case 1:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(30);
               } catch (Exception e) {}
            }
            drawImageAt(previewImage, 132, 43, 24);
            break;
         case 2:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(27);
               } catch (Exception e) {}
            }
            drawImageAt(previewImage, 132, 43, 24);
            break;
         case 3:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(28);
               } catch (Exception e) {}
            }
            drawImageAt(previewImage, 132, 43, 24);
            break;
         case 4:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(26);
               } catch (Exception e) {}
            }
            drawImageAt(previewImage, 132, 43, 24);
            break;
         case 5:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(22);
               } catch (Exception e) {}
            }
            drawImageAt(previewImage, 0, 43, 0);
            break;
         case 6:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(24);
               } catch (Exception e) {}
            }
            drawImageAt(previewImage, 132, 43, 24);
            break;
         case 7:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(29);
               } catch (Exception e) {}
            }
            drawImageAt(previewImage, 0, 43, 20);
            break;
         case 8:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(25);
               } catch (Exception e) {}
            }
            drawImageAt(previewImage, 0, 43, 20);
            break;
         default:
            break;
      }
      menuSprites[0].setIndex(1);
      try {
         if (subState == 0) {
            GameCanvas.loadTextPack("/TEXT", 2);
         }
      } catch (Exception e) {}
      drawTextById(4, 0, 23, 130, 20);
      // Moves the selection to the saved track so the next screen opens on it.
      cursor[0] = raceSelection[1];
   }

   private static void drawProgressBar(int x, int y, int progress, int total, boolean withCaption) {
      TextRenderer hud = sprites[14];
      if (withCaption) {
         menuSprites[0].setIndex(1);
         drawTextAt(defaultName, 0, x + 10, 132, 0);
         menuSprites[0].setIndex(0);
         hud.getFrameRect(frameBounds, 10, 0, 0, 0);
         int barWidth = frameBounds[2] - frameBounds[0];
         int barHeight = frameBounds[3] - frameBounds[1];
         // Subtraction binds tighter than >>, so this is (132 - barWidth) / 2, which centres the
         // bar.
         int barX = 132 - barWidth >> 1;
         GameCanvas.graphics.setColor(0);
         fillClippedRect(frameBounds[0], frameBounds[1], barWidth, barHeight);
         if (progress > 0) {
            // Fill width in pixels; for example progress 3 of total 4 on an 80-pixel bar gives 60.
            // total must be nonzero when progress > 0.
            int filled = progress * barWidth / total;
            // The bar is drawn whole and clipped to the filled width; the clip is then restored to
            // full screen.
            setClipRect(frameBounds[0] + barX, frameBounds[1] + y, filled, barHeight);
            hud.drawItemAt(GameCanvas.graphics, 10, barX, y, 0);
            setClipRect(0, 0, 132, 176);
            return;
         }
      } else {
         // Here x is used as the horizontal centre of the bar, and the bar is drawn one pixel
         // higher.
         int barX = x - (barBounds[2] - barBounds[0]) / 2;
         y--;
         hud.getFrameRect(frameBounds, 10, 0, 0, 0);
         int barWidth = frameBounds[2] - frameBounds[0];
         int barHeight = frameBounds[3] - frameBounds[1];
         if (progress > 0) {
            int filled = progress * barWidth / total;
            setClipRect(frameBounds[0] + barX, frameBounds[1] + y, filled, barHeight);
            hud.drawItemAt(GameCanvas.graphics, 10, barX + 10, y, 0);
            setClipRect(0, 0, 132, 176);
         }
      }
   }

   private static void updateCarSelect() {
      // Confirm is accepted only for a car whose carUnlocked entry is 1; locked cars just stay on
      // the screen.
      if (updateCursor(0, 14, false, true) && carUnlocked[cursor[0]] == 1) {
         // Each car has an 18-int record in carTable: offset 0 is the name text id, 13, 15 and 17
         // are sprite frames, and 14 is the body palette.
         raceSelection[0] = (byte) cursor[0];
         // Screen 45 stores the primary car and screen 65 the secondary one; any other screen only
         // updates raceSelection[0].
         if (screenState == 45) {
            singleRaceCar = cursor[0];
         } else if (screenState == 65) {
            championshipCar = cursor[0];
         }
         changeState(0, true);
         return;
      }
      if (GameCanvas.isKeyPressed(19)) {
         popState();
         return;
      }
      if (dirtyRows[0]) {
         GameCanvas.graphics.setColor(0);
         fillClippedRect(0, 168, 132, 8);
      }
      if (stateEntered) {
         GameCanvas.graphics.setColor(0);
         fillClippedRect(0, 0, 132, 176);
      }
      if (stateEntered || dirtyRows[0]) {
         drawTitleBanner(21);
      }
      if (stateEntered) {
         drawCorner();
      }
      if (stateEntered) {
         drawCaption(92);
      }
      if (stateEntered || dirtyRows[0]) {
         // A locked car gets the back key only (mask 1); an unlocked one gets both keys (mask 3).
         if (carUnlocked[cursor[0]] == 0) {
            drawSoftkeys(1);
         } else {
            drawSoftkeys(3);
         }
      }
      TextRenderer hud = sprites[14];
      if (stateEntered || dirtyRows[0]) {
         // Palette 1 is used for every part of a locked car.
         sprites[17].setIndex(carUnlocked[cursor[0]] == 0 ? 1 : 0);
         sprites[17].drawItemAligned(GameCanvas.graphics, GameTables.carTable[cursor[0] * 18 + 17], 58, 27);
         sprites[18].setIndex(carUnlocked[cursor[0]] == 0 ? 1 : 0);
         sprites[18].drawItemAligned(GameCanvas.graphics, GameTables.carTable[cursor[0] * 18 + 15], 60, 24);
         sprites[16].setIndex(carUnlocked[cursor[0]] == 0 ? 1 : GameTables.carTable[cursor[0] * 18 + 14]);
         sprites[16].drawItemAligned(GameCanvas.graphics, GameTables.carTable[cursor[0] * 18 + 13], 58, 27);
      }
      if (stateEntered || dirtyRows[0]) {
         drawHeader(66, 84);
      }
      if (carUnlocked[cursor[0]] == 0) {
         menuSprites[0].setIndex(2);
      } else {
         menuSprites[0].setIndex(0);
      }
      if (stateEntered || dirtyRows[0]) {
         drawTextById(GameTables.carTable[cursor[0] * 18 + 0], 0, 66, 89, 17);
      }
      // The arrows are redrawn every frame, and their animation steps once every 4 frames.
      int frames = sprites[14].getAnimLength(0);
      if (GameCanvas.frameCount % 4 == 0) {
         arrowFrame = (arrowFrame + 1) % frames;
      }
      menuSprites[0].setIndex(0);
      int nameWidth = getTextWidth(GameCanvas.getString(GameTables.carTable[cursor[0] * 18 + 0]), 0);
      // The arrows sit 10 pixels outside each edge of the name, which is centred on x = 66.
      int leftArrowX = 66 - nameWidth / 2 - 10;
      int rightArrowX = 66 + nameWidth / 2 + 10;
      hud.drawItem(GameCanvas.graphics, 0, arrowFrame, leftArrowX, 89, 0);
      hud.drawItem(GameCanvas.graphics, 0, arrowFrame, rightArrowX, 89, 1);
      if (carUnlocked[cursor[0]] == 0) {
         sprites[16].setIndex(1);
         sprites[18].setIndex(1);
         sprites[17].setIndex(1);
         menuSprites[0].setIndex(1);
         if (stateEntered || dirtyRows[0]) {
            drawTextById(35, 0, 66, 73, 17);
         }
      } else {
         sprites[16].setIndex(GameTables.carTable[cursor[0] * 18 + 14]);
         sprites[17].setIndex(0);
         sprites[18].setIndex(0);
      }
      menuSprites[0].setIndex(0);
      if (stateEntered || dirtyRows[0]) {
         drawTextById(21, 0, 20, 108, 20);
         drawTextById(22, 0, 20, 128, 20);
         drawTextById(23, 0, 20, 148, 20);
      }
      menuSprites[0].setIndex(0);
      if (stateEntered || dirtyRows[0]) {
         // stat bars: value scaled to 60 in steps of 5 pixels
         int firstWidth = GameCanvas.fromFixed(GameCanvas.fixedDiv(GameCanvas.fixedMul(GameCanvas.toFixed(60), carSetups[cursor[0]][0]), GameCanvas.toFixed(5))) * 5;
         setClipRect(0, 0, 132, 176);
         hud.drawItemAligned(GameCanvas.graphics, 7, 30, 118);
         setClipRect(30, 118, firstWidth, 11);
         hud.drawItemAligned(GameCanvas.graphics, 6, 30, 118);
         int secondWidth = GameCanvas.fromFixed(GameCanvas.fixedDiv(GameCanvas.fixedMul(GameCanvas.toFixed(60), carSetups[cursor[0]][1]), GameCanvas.toFixed(5))) * 5;
         setClipRect(0, 0, 132, 176);
         hud.drawItemAligned(GameCanvas.graphics, 7, 30, 138);
         setClipRect(30, 138, secondWidth, 11);
         hud.drawItemAligned(GameCanvas.graphics, 6, 30, 138);
         int thirdWidth = GameCanvas.fromFixed(GameCanvas.fixedDiv(GameCanvas.fixedMul(GameCanvas.toFixed(60), carSetups[cursor[0]][2]), GameCanvas.toFixed(5))) * 5;
         setClipRect(0, 0, 132, 176);
         hud.drawItemAligned(GameCanvas.graphics, 7, 30, 158);
         setClipRect(30, 158, thirdWidth, 11);
         hud.drawItemAligned(GameCanvas.graphics, 6, 30, 158);
      }
      // The clip must be back to full screen before the next frame draws.
      setClipRect(0, 0, 132, 176);
      // Flags are cleared only after every dirty-gated part has been drawn.
      if (dirtyRows[0] || stateEntered) {
         dirtyRows[0] = false;
         stateEntered = false;
      }
   }

   private static void updateTrackSelect() throws Exception {
      // A full redraw resets the selection to the first track unless resumedThisFrame asks to keep
      // it.
      if (stateEntered && !resumedThisFrame) {
         cursor[0] = 0;
      }
      // Confirming a locked track does nothing, and the back key is not checked in that frame.
      if (updateCursor(0, 9, false, true)) {
         if (trackUnlocked[cursor[0]] == 1) {
            // Stores the track's byte at offset 2 of its 4-entry trackTable record, not the cursor
            // index.
            raceSelection[1] = (byte) GameTables.trackTable[cursor[0] * 4 + 2];
            setStateDeferred(11, 23);
            return;
         }
      } else if (GameCanvas.isKeyPressed(19)) {
         requestMusicStop();
         popState();
         return;
      }
      // Sound 13 starts on the first tick of the screen and is retriggered on the first frame
      // after a resume.
      if (frameTick == 1L || resumedThisFrame) {
         playTrack(13);
      }
      // Full redraw clips to the whole screen, a moved cursor to everything below y = 23, and
      // other frames to the box round the rotating outline.
      if (stateEntered) {
         clipX = 0;
         clipY = 0;
         clipWidth = 132;
         clipHeight = 176;
      } else if (dirtyRows[0]) {
         clipX = 0;
         clipY = 23;
         clipWidth = 132;
         clipHeight = 153;
      } else {
         clipX = 35;
         clipY = 40;
         clipWidth = 57;
         clipHeight = 50;
      }
      GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      GameCanvas.graphics.setColor(0);
      if (stateEntered || dirtyRows[0]) {
         fillClippedRect(0, 0, 132, 176);
      }
      // Runs every frame; on frames with no change the clip set above limits it to the outline
      // box.
      drawTitleBanner(21);
      if (stateEntered) {
         drawCorner();
         drawCaption(24);
      }
      if (stateEntered || dirtyRows[0]) {
         if (trackUnlocked[cursor[0]] == 0) {
            drawSoftkeys(1);
         } else {
            drawSoftkeys(3);
         }
      }
      int outlineColor = 16777215;
      if (stateEntered || dirtyRows[0]) {
         drawHeader(66, 122);
         drawHeader(66, 145);
      }
      // The clip is reset before the text, arrows and outlines, so they are not cut by the narrow
      // box.
      GameCanvas.graphics.setClip(0, 0, 132, 176);
      menuSprites[0].setIndex(0);
      int nameId = GameTables.trackTable[cursor[0] * 4 + 0];
      if (stateEntered || dirtyRows[0]) {
         drawTextById(nameId, 0, 66, 25, 17);
      }
      int frames = sprites[14].getAnimLength(0);
      if (GameCanvas.frameCount % 4 == 0) {
         arrowFrame = (arrowFrame + 1) % frames;
      }
      int nameWidth = getTextWidth(GameCanvas.getString(nameId), 0);
      int leftArrowX = 66 - nameWidth / 2 - 10;
      int rightArrowX = 66 + nameWidth / 2 + 10;
      sprites[14].drawItem(GameCanvas.graphics, 0, arrowFrame, leftArrowX, 25, 0);
      sprites[14].drawItem(GameCanvas.graphics, 0, arrowFrame, rightArrowX, 25, 1);
      if (stateEntered) {
         GameCanvas.setColor(0);
         fillClippedRect(0, 125, 132, 31);
      }
      menuSprites[0].setIndex(1);
      if (stateEntered || dirtyRows[0]) {
         // Each track has its own icon cell, text and sprite frame. iconIndex keeps that
         // frame for later frames, where this block is skipped.
         switch (cursor[0]) {
            case 0:
               iconIndex = 3;
               drawIcon(0, 0, 125);
               drawTextById(119, 0, 130, 108, 24);
               drawTextAt(formatTime(bestScores[0]), 0, 130, 98, 24);
               break;
            case 1:
               iconIndex = 5;
               drawIcon(3, 0, 125);
               drawTextById(120, 0, 130, 108, 24);
               drawTextAt(formatTime(bestScores[1]), 0, 130, 98, 24);
               break;
            case 2:
               iconIndex = 8;
               drawIcon(2, 0, 125);
               drawTextById(125, 0, 130, 108, 24);
               drawTextAt(formatTime(bestScores[2]), 0, 130, 98, 24);
               break;
            case 3:
               iconIndex = 1;
               drawIcon(5, 0, 125);
               drawTextById(122, 0, 130, 108, 24);
               drawTextAt(formatTime(bestScores[3]), 0, 130, 98, 24);
               break;
            case 4:
               iconIndex = 0;
               drawIcon(1, 0, 125);
               drawTextById(127, 0, 130, 108, 24);
               drawTextAt(formatTime(bestScores[4]), 0, 130, 98, 24);
               break;
            case 5:
               iconIndex = 4;
               drawIcon(4, 0, 125);
               drawTextById(123, 0, 130, 108, 24);
               drawTextAt(formatTime(bestScores[5]), 0, 130, 98, 24);
               break;
            case 6:
               iconIndex = 2;
               drawIcon(7, 0, 125);
               drawTextById(126, 0, 130, 108, 24);
               drawTextAt(formatTime(bestScores[6]), 0, 130, 98, 24);
               break;
            case 7:
               iconIndex = 7;
               drawIcon(8, 0, 125);
               drawTextById(124, 0, 130, 108, 24);
               drawTextAt(formatTime(bestScores[7]), 0, 130, 98, 24);
               break;
            case 8:
               iconIndex = 6;
               drawIcon(6, 0, 125);
               drawTextById(121, 0, 130, 108, 24);
               drawTextAt(formatTime(bestScores[8]), 0, 130, 98, 24);
               break;
            default:
               break;
         }
      }
      // Drawn every frame, centred on x = 66 using the width of the stored frame.
      sprites[19].drawItemAligned(GameCanvas.graphics, iconIndex, 66 - sprites[19].getFrameWidth(iconIndex) / 2, 49);
      if (stateEntered || dirtyRows[0]) {
         menuSprites[0].setIndex(0);
         drawTextById(99, 0, 2, 98, 20);
         drawTextById(100, 0, 2, 108, 20);
      }
      if ((stateEntered || dirtyRows[0]) && trackUnlocked[cursor[0]] == 0) {
         outlineColor = 9803157;
         menuSprites[0].setIndex(1);
         drawTextById(35, 0, 66, 136, 17);
      }
      // Three passes: a dark copy shifted one pixel right and down, then the depth-shaded copy,
      // then the top copy in outlineColor two pixels higher.
      drawTrackOutline(67, 63, 3158064, false);
      drawTrackOutline(66, 57, 16777215, true);
      drawTrackOutline(66, 55, outlineColor, false);
      // Clearing the flags here stops the static parts from being redrawn until the next cursor
      // move or full redraw.
      if (stateEntered || dirtyRows[0]) {
         stateEntered = false;
         dirtyRows[0] = false;
      }
   }


    /**
     * Runs one frame of a two-entry option menu. It returns true when key 19 is pressed, with the
     * cursor reset to 0. Otherwise it returns whatever updateCursor reports for the two entries.
     */
    private static boolean handleOptionMenu(int item, int headerId, int bottomLabel, int topLabel, boolean flashSelected) {
        // First frame after a state change: start on the first entry and set the scroll target
        // once. The target y is 80 on screen state 15 and 97 on every other state.
        if (stateEntered) {
            cursor[item] = 0;
            stateEntered = false;
            int targetY = 97;
            if (screenState == 15) {
                targetY = 80;
            }
            setTarget(66, targetY);
            if (flashSelected) {
                clearAreas(512);
            }
        }

        if (currentTrack == 11) {
            requestMusicStop();
        }

        // Clear the band first (y 37, height 103) so the header, panel and labels are drawn over a
        // fresh background each frame.
        GameCanvas.setColor(0);
        fillClippedRect(0, 37, 132, 103);
        menuSprites[0].setIndex(0);
        drawCenteredText(GameCanvas.getString(headerId), 0, 66, 44, Graphics.HCENTER | Graphics.TOP);
        drawPanel(cursorX, cursorY - 15);

        // Cursor 0 highlights topLabel, drawn on top at y 80. Cursor 1 highlights bottomLabel, drawn
        // below at y 99.
        if (cursor[item] == 0) {
            menuSprites[0].setIndex(1);
        } else {
            menuSprites[0].setIndex(0);
        }
        drawTextById(topLabel, 0, 66, 80, Graphics.HCENTER | Graphics.TOP);

        if (cursor[item] == 1) {
            menuSprites[0].setIndex(1);
        } else {
            menuSprites[0].setIndex(0);
        }
        drawTextById(bottomLabel, 0, 66, 99, Graphics.HCENTER | Graphics.TOP);

        drawSoftkeys(3);
        // Rows are 19 px apart (80 and 99), so the marker sits 10 px into the selected row: y 90
        // for cursor 0, y 109 for cursor 1.
        moveTarget(66, 80 + cursor[item] * 19 + 10);

        if (GameCanvas.isKeyPressed(19)) {
            cursor[item] = 0;
            return true;
        }
        return updateCursor(item, 2, true, true);
    }

    private static void drawTimeTrialRank() {
        // The buffer is created once and emptied on later calls, so no new StringBuffer is made
        // per frame.
        if (messageBuffer == null) {
            messageBuffer = new StringBuffer();
        } else {
            messageBuffer.delete(0, messageBuffer.length());
        }

        messageBuffer.append(Integer.toString(timeTrialRank));

        // The suffix string is 60, 61 or 62 for values 1 to 3. Every other value, including 0,
        // uses 63.
        switch (timeTrialRank) {
        case 1:
            messageBuffer.append(GameCanvas.getString(60));
            break;
        case 2:
            messageBuffer.append(GameCanvas.getString(61));
            break;
        case 3:
            messageBuffer.append(GameCanvas.getString(62));
            break;
        default:
            messageBuffer.append(GameCanvas.getString(63));
            break;
        }

        drawTitle(messageBuffer.toString());

        // Blinks while player.lap is 0: shown for 10 ticks out of every 20.
        if (player.lap == 0 && frameTick % 20L < 10L) {
            menuSprites[0].setIndex(0);
            drawTextById(70, 
                0, 66, 166, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void markConfirmed() {
        metricUnits = true;
    }

    /**
     * Sets labelRowWidth to the total width of all labels with a 5 px gap between neighbours. Each width
     * is read from Layout.textWidth after that label's measureText. Example: widths 30 and 40
     * give 30+5+40+5-5 = 75. An empty array leaves labelRowWidth at -5.
     */
    private static void layoutLabels(int[] labels, int index) {
        labelRowWidth = 0;
        for (int i = 0; i < labels.length; i++) {
            String s = GameCanvas.getString(labels[i]);
            menuSprites[index].measureText(s, 0, s.length());
            labelRowWidth += Layout.textWidth + 5;
        }
        labelRowWidth -= 5;
    }

    private static void layoutColumn(int[] labels, int index, int item) {
        layoutLabels(labels, index);

        labelScrollStep = 0;
        // A row that fits is centred. Example: labelRowWidth 80 gives labelRowX (132-80)/2 = 26 and labelScrollStep 0.
        labelRowX = (132 - labelRowWidth) / 2;

        // A row wider than 98 px scrolls with the cursor instead. Example: labelRowWidth 130 over 3
        // labels gives labelScrollStep (130-98)/2 = 16, and cursor 2 gives labelRowX 17-32 = -15. This branch
        // divides by labels.length - 1, so it needs at least two labels.
        if (labelRowWidth > 98) {
            labelScrollStep = (labelRowWidth - 132 + 34) / (labels.length - 1);
            labelRowX = 17 - cursor[item] * labelScrollStep;
        }
    }

    /**
     * Draws a vertical column right-aligned at x 122. The parameter top is the top y of the first
     * row, and each row is spacing px further down. A cursor of 8 or more shifts the first drawn
     * id to selected-7. Example: selected 10 starts at ids[3].
     */
    private static void drawItemRow(int[] ids, int selected, int top, int spacing) {
        int len = ids.length;
        int first = selected >= 8 ? selected - 8 + 1 : 0;

        for (int i = 0; i < len - first; i++) {
            menuSprites[0].setIndex(0);

            // Entries whose id is 97 are highlighted. When firstLaunch is set, a sprite blinks beside
            // them (10 ticks of every 20).
            if (ids[first + i] == 97) {
                menuSprites[0].setIndex(1);

                if (firstLaunch && frameTick % 20L < 10L) {
                    sprites[14].drawItemAt(GameCanvas.graphics, 19, 2, top + spacing * i, 0);
                }
            }

            drawTextById(ids[first + i], 
                0, 122, top + spacing * i, Graphics.RIGHT | Graphics.TOP);
            menuSprites[0].setIndex(0);
        }
    }

    /**
     * Same 8-row window as drawItemRow, centred at x 66. The highlight compares the cursor with
     * the index of the drawn id.
     */
    private static void drawOptionRow(int[] ids, int selected, int y, int spacing) {
        int len = ids.length;
        int first = selected >= 8 ? selected - 8 + 1 : 0;

        for (int i = 0; i < len - first; i++) {
            menuSprites[0].setIndex(selected == first + i ? 1 : 0);
            drawTextById(ids[first + i], 
                0, 66, y + spacing * i, Graphics.HCENTER | Graphics.TOP);
            menuSprites[0].setIndex(0);
        }
    }

    private static void drawPanel(int x, int y) {
        drawPanelFrame(x, y, false);
    }

    /**
     * Draws menuFrameImage twice at the same point. The transform-0 copy is right-anchored and the
     * transform-2 copy is left-anchored, so the two halves meet at column x. The vertical anchor is
     * Graphics.VCENTER (2) when compact, otherwise Graphics.TOP (16).
     */
    private static void drawPanelFrame(int x, int y, boolean compact) {
        int vertical = compact ? 2 : 16;
        int imgW = menuFrameImage.getWidth();
        int imgH = menuFrameImage.getHeight();

        drawImageRegion(menuFrameImage, 0, 0, imgW, imgH, 0, x, y, vertical | Graphics.RIGHT);
        drawImageRegion(menuFrameImage, 0, 0, imgW, imgH, 2, x, y, vertical | Graphics.LEFT);
    }

    /**
     * State 54 draws nothing here. On a full or row-0 redraw, menuBackgroundImage is copied into a band
     * whose bottom edge is rowY + lastRow. Every other path ends with the stored clip
     * restored.
     */
    private static void applyClip(int rowY, int cursorRow, int lastRow) {
        if (screenState == 54) {
            return;
        }

        if (stateEntered || dirtyRows[0]) {
            GameCanvas.graphics.setClip(0, rowY - cursorRow + 11, 132, lastRow + cursorRow - 11);
            GameCanvas.graphics.drawImage(menuBackgroundImage, 0, 0, 0);
        } else if (cursor[0] == 3) {
            GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            GameCanvas.graphics.drawImage(menuBackgroundImage, 0, 0, 0);
        }
        GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Black top band of bandHeight px. The bottom band starts bandHeight px above y 176 and runs
     * 10 px further down.
     */
    private static void drawBackdrop(int bandHeight) {
        GameCanvas.graphics.setColor(0);
        fillClippedRect(0, 0, 142, bandHeight);

        fillClippedRect(0, 176 - bandHeight, 132, bandHeight + 10);
    }

    /**
     * Same mirrored two-copy drawing as drawPanelFrame, using menuFrameImage and top-anchored at
     * anchorX.
     */
    private static void drawHeader(int anchorX, int y) {
        int imgW = menuFrameImage.getWidth();
        int imgH = menuFrameImage.getHeight();
        drawImageRegion(menuFrameImage, 0, 0, imgW, imgH, 0, anchorX, y, Graphics.TOP | Graphics.RIGHT);
        drawImageRegion(menuFrameImage, 0, 0, imgW, imgH, 2, anchorX, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Three pages, selected by cursor[0] over championshipPageTitles: 0 is the ranking table, 1 and 2 are two
     * layouts of the selected slot. On entry, outside resumed frames, page 0 is skipped when
     * championshipPoints[0] is 0.
     */
    private static void updateChampionshipMenu() throws Exception {
        if (stateEntered && !resumedThisFrame) {
            if (championshipPoints[0] == 0) {
                cursor[0] = 1;
            } else {
                cursor[0] = 0;
            }
        }

        // Confirming page 1 or 2 stores the slot's level byte from trackTable (4 entries per slot,
        // entry 2) and defers state (11, 23). Page 2 also loads targetTime. Confirming page 0
        // does nothing.
        if (updateCursor(0, championshipPageTitles.length, false, true)) {
            switch (cursor[0]) {
            case 1:
                canStartChampionship = false;
                raceSelection[1] = (byte)GameTables.trackTable[currentSlot * 4 + 2];
                gameMode = 3;
                setStateDeferred(11, 23);
                return;
            case 2:
                canStartChampionship = false;
                raceSelection[1] = (byte)GameTables.trackTable[currentSlot * 4 + 2];
                targetTime = bestScores[Actor.trackIndexOf(raceSelection[1])];
                setStateDeferred(11, 23);
                return;
            }
        } else if (GameCanvas.isKeyPressed(19)) {
            popState();
            return;
        }

        // Picks the redraw area: the full 132x176 screen on entry, then smaller bands for dirty
        // rows or the current page. Page 0 with nothing dirty gets a 0x0 clip, so only the parts
        // drawn under an explicitly widened clip appear.
        if (stateEntered) {
            clipX = 0;
            clipY = 0;
            clipWidth = 132;
            clipHeight = 176;
        } else if (dirtyRows[0]) {
            clipX = 0;
            clipY = 30;
            clipWidth = 132;
            clipHeight = 146;
        } else if (dirtyRows[1]) {
            clipX = 0;
            clipY = 56;
            clipWidth = 132;
            clipHeight = 107;
        } else if (cursor[0] == 0) {
            clipX = 0;
            clipY = 0;
            clipWidth = 0;
            clipHeight = 0;
        } else if (cursor[0] == 1) {
            clipX = 35;
            clipY = 50;
            clipWidth = 57;
            clipHeight = 50;
        } else if (cursor[0] == 2) {
            clipX = 0;
            clipY = 46;
            clipWidth = 55;
            clipHeight = 40;
        }
        GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        switch (cursor[0]) {
        case 0:
            // Page 0 with no clears is not shown. Moving backwards (cursorDelta -1) lands on page
            // 2, any other move on page 1, and nothing is drawn this frame.
            if (championshipPoints[0] == 0) {
                if (cursorDelta == -1) {
                    cursor[0] = 2;
                } else {
                    cursor[0] = 1;
                }
            } else {
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawTitleBanner(21);
                drawFooter();
                drawCaption(1);
                drawSoftkeys(1);
            
            	int yOffset = 32;
            	int spriteIndex = 0;
            	int titleId = championshipPageTitles[cursor[0]];
            	
            	menuSprites[spriteIndex].setIndex(0);
            	drawTextById(titleId, 0, 66, yOffset, 17);
            	
            	int arrowFrames = sprites[14].getAnimLength(0);
            	// The flanking animation advances every 4th frame and wraps at the sprite's frame
            	// count.
            	if (GameCanvas.frameCount % 4 == 0) {
            		arrowFrame = (arrowFrame + 1) % arrowFrames;
            	}
            	int bandWidth = getTextWidth(GameCanvas.getString(titleId), spriteIndex);
            	// The flanking sprites sit 10 px outside the title text. Example: a 40 px title
            	// gives x1 36 and x2 96.
            	int x1 = 66 - (bandWidth >> 1) - 10;
            	int x2 = 66 + (bandWidth >> 1) + 10;
            	
            	// The clip is widened to the full screen so the flanking sprites show even when
            	// the frame clip is smaller, then restored.
            	GameCanvas.graphics.setClip(0, 0, 132, 176);
            	sprites[14].drawItem(GameCanvas.graphics, 0, arrowFrame, x1, yOffset, 0);
            	sprites[14].drawItem(GameCanvas.graphics, 0, arrowFrame, x2, yOffset, 1);
            	GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            	
            	// championshipRanking is used as the index order into driverNames and championshipPoints. The rank
            	// shown for position i is driverNames.length - i, so the last position is rank 1.
            	championshipRanking = GameCanvas.sortedIndices(championshipPoints);
            	
            	int iconSize = 10;
            	int x = 5;
            	int y = 65;
            	int index2 = 0;
            	
            	menuSprites[0].setIndex(1);
            	
            	int sp1 = 103;
            	drawTextById(sp1, spriteIndex, x, 45, 20);
            	int sp2 = 104;
            	drawTextById(sp2, spriteIndex, 90, 45, 24);
            	int sp3 = 105;
            	drawTextById(sp3, spriteIndex, 125, 45, 24);
            	
            	if (driverNames != null) {
            		// More than 9 names scroll, with rankingScroll kept in 0 to driverNames.length-9. A
            		// scroll key returns at once with dirtyRows[1] still set, so the next frame
            		// redraws only the list band (y 56, height 107).
            		if (driverNames.length > 9) {
            			if (GameCanvas.isKeyPressed(1)) {
            				if (rankingScroll > 0) {
            					rankingScroll--;
            					dirtyRows[1] = true;
            					return;
            				}
            			} else if (GameCanvas.isKeyPressed(2)) {
            				if (rankingScroll < driverNames.length - 9) {
            					rankingScroll++;
            					dirtyRows[1] = true;
            					return;
            				}
            			}
            			
            			// The loop covers exactly 9 positions. Example: 12 names with rankingScroll 1
            			// draw positions 10 down to 2, which are ranks 2 to 10.
            			index2 = driverNames.length - rankingScroll - 9;
                    	
                    	GameCanvas.graphics.setClip(0, 0, 132, 176);
                    	if (rankingScroll != 0) {
                    		// Arrow colour alternates with arrowFrame: dark when arrowFrame % 10
                    		// is above 4, light otherwise. The up arrow shows when scrolled down,
                    		// the down arrow when more rows lie below.
                    		if (arrowFrame % 10 > 8 / 2) {
                    			GameCanvas.graphics.setColor(0x333333);
                    		} else {
                    			GameCanvas.graphics.setColor(0xaaaaaa);
                    		}
                    		GameCanvas.graphics.fillTriangle(60, 59, 63, 56, 66, 59);
                    	}
                    	if (rankingScroll != driverNames.length - 9) {
                    		if (arrowFrame % 10 > 8 / 2) {
                    			GameCanvas.graphics.setColor(0x333333);
                    		} else {
                    			GameCanvas.graphics.setColor(0xaaaaaa);
                    		}
                    		GameCanvas.graphics.fillTriangle(60, 157, 63, 160, 66, 157);
                    	}
                    	GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            		}
            		
            		for (int i = driverNames.length - 1 - rankingScroll; i >= index2; i--) {
            			if (driverNames[championshipRanking[i]].equals(player.driverName)) {
            				menuSprites[0].setIndex(1);
            			} else {
            				menuSprites[0].setIndex(0);
            			}
            			
            			drawTextAt(driverNames[championshipRanking[i]], 
            				0, x, y, 20);

            			drawTextAt(Integer.toString(driverNames.length - i), 
            				0, 90, y, 24);
            			
            			menuSprites[0].setIndex(0);
            			if (driverNames[championshipRanking[i]].equals(player.driverName)) {
            				menuSprites[0].setIndex(1);
            			}
            			
            			drawTextAt(Integer.toString(championshipPoints[championshipRanking[i]]), 
            				0, 125, y, 24);
            			menuSprites[0].setIndex(0);
            			
            			y += iconSize;
            		}
            	} else {
            		menuSprites[0].setIndex(0);
            		y = 65;
            		
            		if (GameCanvas.isKeyPressed(1)) {
            			if (rankingScroll > 0) {
            				rankingScroll--;
            				dirtyRows[1] = true;
            				return;
            			}
            		} else if (GameCanvas.isKeyPressed(2)) {
            			if (rankingScroll < 5) {
            				rankingScroll++;
            				dirtyRows[1] = true;
            				return;
            			}
            		}
            		
            		index2 = rankingScroll;
            		int index = index2 + 10 - 1;
                	
                	GameCanvas.graphics.setClip(0, 0, 132, 176);
                	if (rankingScroll != 0) {
                		if (arrowFrame % 10 > 8 / 2) {
                			GameCanvas.graphics.setColor(0x333333);
                		} else {
                			GameCanvas.graphics.setColor(0xaaaaaa);
                		}
                		GameCanvas.graphics.fillTriangle(60, 59, 63, 56, 66, 59);
                	}
                	if (rankingScroll != 5) {
                		if (arrowFrame % 10 > 8 / 2) {
                			GameCanvas.graphics.setColor(0x333333);
                		} else {
                			GameCanvas.graphics.setColor(0xaaaaaa);
                		}
                		GameCanvas.graphics.fillTriangle(60, 157, 63, 160, 66, 157);
                	}
                	GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            		
            		for (int i = index2; i < index; i++) {
            			drawTextById(12 + i, 0, x, y, 20);
            			y += iconSize;
            		}
            		
            		y = 65;
            		for (int i = index2; i < index; i++) {
            			drawTextAt(Integer.toString(0), 
            				0, 59, y, 20);
            			y += iconSize;
            		}
            		
            		menuSprites[0].setIndex(1);
            		
            		y = 65;
            		for (int i = index2; i < index; i++) {
            			drawTextAt(Integer.toString(0), 
            				0, 125, y, 20);
            			y += iconSize;
            		}
            		menuSprites[0].setIndex(0);
            	}
            }
            if (GameCanvas.isKeyPressed(19)) {
                popState();
                return;
            }
            break;
        case 1:
            {
                // When restoreSelection is set, the selection is restored instead of read, and the flag
                // is cleared so the next frame reads Actor.selectedSlot again.
                if (!restoreSelection) {
                    currentSlot = Actor.selectedSlot();
                } else {
                    Actor.restoreSelection();
                    restoreSelection = false;
                }
                int shineColor = 0xffffff;
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawTitleBanner(21);
                drawFooter();
                drawCaption(1);
                drawSoftkeys(3);
            
            	int yOffset = 32;
            	int spriteIndex = 0;
            	int titleId = championshipPageTitles[cursor[0]];
            	
            	menuSprites[spriteIndex].setIndex(0);
            	drawTextById(titleId, 0, 66, yOffset, 17);
            	
            	int arrowFrames = sprites[14].getAnimLength(0);
            	if (GameCanvas.frameCount % 4 == 0) {
            		arrowFrame = (arrowFrame + 1) % arrowFrames;
            	}
            	int bandWidth = getTextWidth(GameCanvas.getString(titleId), spriteIndex);
            	int x1 = 66 - (bandWidth >> 1) - 10;
            	int x2 = 66 + (bandWidth >> 1) + 10;
            	
            	GameCanvas.graphics.setClip(0, 0, 132, 176);
            	sprites[14].drawItem(GameCanvas.graphics, 0, arrowFrame, x1, yOffset, 0);
            	sprites[14].drawItem(GameCanvas.graphics, 0, arrowFrame, x2, yOffset, 1);
            	GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            	
            	menuSprites[0].setIndex(0);
            	drawTextById(102, 
            		0, 66, 108, Graphics.HCENTER | Graphics.TOP);
            	menuSprites[0].setIndex(1);
            	// A timeTrialRank of 0 is shown as the full "14/14". Any other value n is shown as
            	// "n/14".
            	if (timeTrialRank == 0) {
            		drawTextAt("14/14 ", 
            			0, 66, 120, Graphics.HCENTER | Graphics.TOP);
            	} else {
            		if (messageBuffer == null) {
            			messageBuffer = new StringBuffer();
            		}
            		messageBuffer.delete(0, messageBuffer.length());
            		messageBuffer.append(Integer.toString(timeTrialRank));
            		messageBuffer.append("/14");
            		drawTextAt(messageBuffer.toString(), 
            			0, 66, 120, Graphics.HCENTER | Graphics.TOP);
            	}
            	
            	menuSprites[0].setIndex(0);
            	drawTextById(99, 
            		0, 2, 144, Graphics.TOP | Graphics.LEFT);
            	drawTextById(100, 
            		0, 2, 132, Graphics.TOP | Graphics.LEFT);
            	menuSprites[0].setIndex(1);

                // Slots 0 to 8 each map to an icon index and a label sprite. The same mapping is
                // repeated in page 2 and must be kept in step with it. Any other slot keeps the
                // previous iconIndex and draws no time.
                switch (currentSlot) {
                case 0:
                    iconIndex = 3;
                    drawTextById(119, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[0]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 1:
                    iconIndex = 5;
                    drawTextById(120, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[1]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 2:
                    iconIndex = 8;
                    drawTextById(125, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[2]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 3:
                    iconIndex = 1;
                    drawTextById(122, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[3]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 4:
                    iconIndex = 0;
                    drawTextById(127, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[4]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 5:
                    iconIndex = 4;
                    drawTextById(123, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[5]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 6:
                    iconIndex = 2;
                    drawTextById(126, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[6]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 7:
                    iconIndex = 7;
                    drawTextById(124, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[7]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 8:
                    iconIndex = 6;
                    drawTextById(121, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[8]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
                
                // The icon is centred on x 66 using half its item spacing.
                sprites[19].drawItemAligned(GameCanvas.graphics, 
                        iconIndex, 66 - sprites[19].getFrameWidth(iconIndex) / 2, 59);
                // The dark copy is drawn first, 1 px right and lower, so the two white passes land
                // on top of it.
                drawIndexedOutline(67, 36 + sprites[19].getFrameHeight(iconIndex) / 3 + 23, 
                        0x303030, false);
                drawIndexedOutline(66, 36 + sprites[19].getFrameHeight(iconIndex) / 3 + 17, 
                        shineColor, true);
                drawIndexedOutline(66, 36 + sprites[19].getFrameHeight(iconIndex) / 3 + 15, 
                            shineColor, false);
                
                // Entry 0 of the slot's 4 trackTable entries is the name sprite. Entry 2 is the
                // level byte saved on confirm.
                drawTextById(GameTables.trackTable[currentSlot * 4 + 0], 
                    0, 66, 42, Graphics.HCENTER | Graphics.TOP);
                
                if (GameCanvas.isKeyPressed(19)) {
                    popState();
                    return;
                }
                break;
            }
        case 2:
            {
                if (!restoreSelection) {
                    currentSlot = Actor.selectedSlot();
                } else {
                    Actor.restoreSelection();
                    restoreSelection = false;
                }
                int shineColor = 0xffffff;
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawTitleBanner(21);
                drawFooter();
                drawCaption(1);
            
            	int x = 5;
            	int y = 60;
                
            	drawTextById(GameTables.trackTable[currentSlot * 4 + 0], 
            		0, 5, y + 55, Graphics.LEFT | Graphics.TOP);
            	drawSoftkeys(3);
            	menuSprites[0].setIndex(1);
            	
            	// Same slot table as page 1, plus one grid cell per slot at x 125.
            	switch (currentSlot) {
            	case 0:
            		iconIndex = 3;

            		drawTextAt(formatTime(bestScores[0]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawIcon(0, 0, 125);
            		drawTextById(119, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 1:
            		iconIndex = 5;

            		drawTextAt(formatTime(bestScores[1]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawIcon(3, 0, 125);
            		drawTextById(120, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 2:
            		iconIndex = 8;

            		drawTextAt(formatTime(bestScores[2]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawIcon(2, 0, 125);
            		drawTextById(125, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 3:
            		iconIndex = 1;

            		drawTextAt(formatTime(bestScores[3]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawIcon(5, 0, 125);
            		drawTextById(122, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 4:
            		iconIndex = 0;

            		drawTextAt(formatTime(bestScores[4]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawIcon(1, 0, 125);
            		drawTextById(127, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 5:
            		iconIndex = 4;
            		
            		drawTextAt(formatTime(bestScores[5]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawIcon(4, 0, 125);
            		drawTextById(123, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 6:
            		iconIndex = 2;
            		
            		drawTextAt(formatTime(bestScores[6]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawIcon(7, 0, 125);
            		drawTextById(126, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 7:
            		iconIndex = 7;
            		
            		drawTextAt(formatTime(bestScores[7]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawIcon(8, 0, 125);
            		drawTextById(124, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 8:
            		iconIndex = 6;

            		drawTextAt(formatTime(bestScores[8]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawIcon(6, 0, 125);
            		drawTextById(121, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	}
            	
            	if (timeTrialRank == 0) {
            		drawTextAt("14/14", 
            			0, 132 - x - 5, y + 39, Graphics.RIGHT | Graphics.TOP);
            	} else {
            		if (messageBuffer == null) {
            			messageBuffer = new StringBuffer();
            		}
            		messageBuffer.delete(0, messageBuffer.length());
            		messageBuffer.append(Integer.toString(timeTrialRank));
            		messageBuffer.append("/14");
            		drawTextAt(messageBuffer.toString(), 
            			0, 132 - x - 5, y + 39, Graphics.RIGHT | Graphics.TOP);
            	}

                sprites[19].drawItemAligned(GameCanvas.graphics, 
                        iconIndex, x, y);

                drawIndexedOutline(x + sprites[19].getFrameWidth(iconIndex) / 2 + 1, 
                        y + sprites[19].getFrameHeight(iconIndex) / 2 + 8, 0x303030, false);
                drawIndexedOutline(x + sprites[19].getFrameWidth(iconIndex) / 2, 
                        y + sprites[19].getFrameHeight(iconIndex) / 2 + 2, shineColor, true);
                drawIndexedOutline(x + sprites[19].getFrameWidth(iconIndex) / 2, 
                        y + sprites[19].getFrameHeight(iconIndex) / 2, shineColor, false);
                
                menuSprites[0].setIndex(0);
                drawTextById(25, 
                    0, 132 - x, y - 11, Graphics.RIGHT | Graphics.TOP);
                drawTextById(100, 
                    0, 132 - x, y + 9, Graphics.RIGHT | Graphics.TOP);
                drawTextById(102, 
                    0, 132 - x, y + 29, Graphics.RIGHT | Graphics.TOP);
                
                int yOffset = 32;
                int spriteIndex = 0;
                int titleId = championshipPageTitles[cursor[0]];
                
                menuSprites[spriteIndex].setIndex(0);
                drawTextById(titleId, 0, 66, yOffset, 17);
                
                int arrowFrames = sprites[14].getAnimLength(0);
                if (GameCanvas.frameCount % 4 == 0) {
                    arrowFrame = (arrowFrame + 1) % arrowFrames;
                }
                int bandWidth = getTextWidth(GameCanvas.getString(titleId), spriteIndex);
                int x1 = 66 - (bandWidth >> 1) - 10;
                int x2 = 66 + (bandWidth >> 1) + 10;
                
                GameCanvas.graphics.setClip(0, 0, 132, 176);
                sprites[14].drawItem(GameCanvas.graphics, 0, arrowFrame, x1, yOffset, 0);
                sprites[14].drawItem(GameCanvas.graphics, 0, arrowFrame, x2, yOffset, 1);
                GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                
                if (GameCanvas.isKeyPressed(19)) {
                    popState();
                    return;
                }
                break;
            }
        }
        // Reached only when no early return happened. A return on a scroll key or back key leaves
        // stateEntered and dirtyRows[1] set for the next frame. dirtyRows[0] is not cleared here.
        if ((stateEntered || dirtyRows[0]) || dirtyRows[1]) {
            stateEntered = false;
            dirtyRows[1] = false;
        }
    }

    /**
     * Two 1 px orange rules at y 88 and 99, with the label centred between them at y 95.
     */
    private static void drawTitleBar(int labelId) {
        GameCanvas.graphics.setColor(0xf07808);
        fillClippedRect(0, 88, 132, 1);
        fillClippedRect(0, 99, 132, 1);
        drawTextById(labelId, 
            0, 66, 95, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Same layout as drawTitleBar, but for a ready-made string instead of a sprite id.
     */
    private static void drawTitle(String label) {
        GameCanvas.graphics.setColor(0xf07808);
        fillClippedRect(0, 88, 132, 1);
        fillClippedRect(0, 99, 132, 1);
        drawTextAt(label, 
            0, 66, 95, Graphics.HCENTER | Graphics.VCENTER);
    }


    /*
     * Draws the result screens.
     */
    private void drawResultScreen() {
        GameCanvas.graphics.setColor(0);
        fillClippedRect(0, 0, 132, 176);
        if (gameMode == 1) {
            if (rewardType == 0) {
                drawTitleBanner(21);
                menuSprites[0].setIndex(1);
                drawTextById(65, 0, 66, 6, 17);
                menuSprites[0].setIndex(0);
                drawCenteredText(GameCanvas.getString(57), 0, 66, 20, 17);
                menuSprites[0].setIndex(1);
                drawTextById(unlockReward, 0, 66, 64, 17);
                drawImageRegion(successImage, 0, 0, successImage.getWidth(), successImage.getHeight(), 0, 0, 90, 20);
                // The prompt blinks, shown for 10 of every 20 ticks; anchor 17 is HCENTER | TOP,
                // centred on x 66 of the 132-pixel width.
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            } else if (rewardType == 1) {
                drawTitleBanner(21);
                menuSprites[0].setIndex(1);
                menuSprites[0].setIndex(0);
                drawTextById(76, 0, 66, 20, 17);
                menuSprites[0].setIndex(1);
                drawImageRegion(failureImage, 0, 0, failureImage.getWidth(), failureImage.getHeight(), 0, 0, 90, 20);
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            } else if (rewardType == 2) {
                drawTitleBanner(21);
                menuSprites[0].setIndex(1);
                drawTextById(65, 0, 66, 6, 17);
                // One buffer is created on first use and then cleared and reused on later frames.
                if (messageBuffer == null) {
                    messageBuffer = new StringBuffer();
                }
                messageBuffer.delete(0, messageBuffer.length());
                // This page always shows first place: "1" followed by the suffix string 60.
                messageBuffer.append("1");
                messageBuffer.append(GameCanvas.getString(60));
                menuSprites[0].setIndex(0);
                drawTextAt(messageBuffer.toString(), 0, 66, 20, 17);
                drawImageRegion(successImage, 0, 0, successImage.getWidth(), successImage.getHeight(), 0, 0, 90, 20);
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            } else if (rewardType == 3) {
                drawTitleBanner(21);
                menuSprites[0].setIndex(1);
                if (messageBuffer == null) {
                    messageBuffer = new StringBuffer();
                }
                messageBuffer.delete(0, messageBuffer.length());
                messageBuffer.append(Integer.toString(finishPosition));
                messageBuffer.append(GameCanvas.getString(finishPosition == 1 ? 60 : finishPosition == 2 ? 61 : finishPosition == 3 ? 62 : 63));
                menuSprites[0].setIndex(0);
                drawTextAt(messageBuffer.toString(), 0, 66, 20, 17);
                drawImageRegion(failureImage, 0, 0, failureImage.getWidth(), failureImage.getHeight(), 0, 0, 90, 20);
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            }
        } else if (gameMode == 0) {
            if (rewardType == 0) {
                menuSprites[0].setIndex(1);
                drawTextById(65, 0, 66, 6, 17);
                menuSprites[0].setIndex(0);
                drawCenteredText(GameCanvas.getString(54), 0, 66, 20, 17);
                menuSprites[0].setIndex(1);
                menuSprites[0].setIndex(0);
                menuSprites[0].setIndex(1);
                drawTrackName(unlockReward);
                // Every entry matching the player's name draws, so a later match overdraws an
                // earlier one. State 1 uses the success image, states 2 and 3 the special image.
                // Entries must not be null.
                for (int index = 0; index < driverNames.length; index++) {
                    if (driverNames[index].equals(player.driverName) && driverPositions[index] == 1) {
                        drawImageRegion(successImage, 0, 0, successImage.getWidth(), successImage.getHeight(), 0, 0, 90, 20);
                    } else if (driverNames[index].equals(player.driverName) && (driverPositions[index] == 2 || driverPositions[index] == 3)) {
                        drawImageRegion(carRewardImage, 0, 0, carRewardImage.getWidth(), carRewardImage.getHeight(), 0, 0, 90, 20);
                    }
                }
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            } else if (rewardType == 1) {
                menuSprites[0].setIndex(1);
                drawTextById(65, 0, 66, 6, 17);
                menuSprites[0].setIndex(0);
                if (messageBuffer == null) {
                    messageBuffer = new StringBuffer();
                }
                messageBuffer.delete(0, messageBuffer.length());
                messageBuffer.append(Integer.toString(finishPosition));
                // ordinal suffix for the finishing position
                switch (finishPosition) {
                    case 1:
                        {
                            messageBuffer.append(GameCanvas.getString(60));
                            break;
                        }
                    case 2:
                        {
                            messageBuffer.append(GameCanvas.getString(61));
                            break;
                        }
                    case 3:
                        {
                            messageBuffer.append(GameCanvas.getString(62));
                            break;
                        }
                    default:
                        {
                            messageBuffer.append(GameCanvas.getString(63));
                            break;
                        }
                }
                drawTextAt(messageBuffer.toString(), 0, 66, 20, 17);
                menuSprites[0].setIndex(0);
                menuSprites[0].setIndex(1);
                for (int index = 0; index < driverNames.length; index++) {
                    if (driverNames[index].equals(player.driverName) && driverPositions[index] == 1) {
                        drawImageRegion(successImage, 0, 0, successImage.getWidth(), successImage.getHeight(), 0, 0, 90, 20);
                    } else if (driverNames[index].equals(player.driverName) && (driverPositions[index] == 2 || driverPositions[index] == 3)) {
                        drawImageRegion(carRewardImage, 0, 0, carRewardImage.getWidth(), carRewardImage.getHeight(), 0, 0, 90, 20);
                    }
                }
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            } else if (rewardType == 2) {
                drawTitleBanner(21);
                menuSprites[0].setIndex(1);
                drawTextById(65, 0, 66, 6, 17);
                menuSprites[0].setIndex(0);
                drawTextById(55, 0, 66, 20, 17);
                drawImageRegion(successImage, 0, 0, successImage.getWidth(), successImage.getHeight(), 0, 0, 90, 20);
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            } else if (rewardType == 3) {
                drawTitleBanner(21);
                menuSprites[0].setIndex(0);
                drawTextById(75, 0, 67, 20, 17);
                drawImageRegion(failureImage, 0, 0, failureImage.getWidth(), failureImage.getHeight(), 0, 0, 90, 20);
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                }
            }
        }
    }

    // Projects the next five road segments from the camera into screen space.
    private static void updateSegments() throws Exception {
        int nextX = 0;
        int nextDepth = 0;
        int nextY = 0;
        int segment = cameraSegment;
        int section = currentSection;
        int heading = cameraHeading;
        int pitch = segmentPitches[segment] - cameraPitch;
        int worldX = -cameraX;
        int worldDepth = -cameraOffset;
        int worldElevation = -cameraDistance;
        int roadHeight = GameCanvas.fromFixed(player.segmentOffset * GameCanvas.sin(pitch));
        if (player.segmentIndex != cameraSegment) {
            // When the camera lags onto an earlier segment, the full 1024-unit rise of that
            // segment is added to the player's height within its own segment.
            roadHeight += GameCanvas.fromFixed(GameCanvas.sin(segmentPitches[cameraSegment] - cameraPitch) << 10);
        }
        // The world position is relative to the camera, so the road lies below by the camera
        // elevation, the road rise and the eye height.
        int worldY = worldElevation - (roadHeight + eyeHeight);
        int roadWidth = roadHalfWidth << 1;
        int dirDepth = 0;
        int index;
        for (index = 0; index < 5; index++) {
            sliceActorCounts[index] = 0;
            shadowActorCounts[index] = 0;
            int dirX = -GameCanvas.sin(heading);
            sliceHeadings[index] = heading;
            dirDepth = GameCanvas.cos(pitch);
            int dirY = GameCanvas.sin(pitch);
            sliceSegments[index] = segment;
            sliceSections[index] = section;
            sliceX[index] = worldX;
            sliceZ[index] = worldDepth;
            sliceY[index] = worldY;
            sliceDirectionX[index] = dirX;
            sliceDirectionDepth[index] = dirDepth;
            sliceDirectionY[index] = dirY;
            int prevX = worldX - roadHalfWidth;
            int prevDepth = worldDepth;
            int prevY = worldY;
            worldX += shiftFixed(dirX, 12, 10);
            worldDepth += shiftFixed(dirDepth, 12, 10);
            worldY += shiftFixed(dirY, 12, 10);
            nextX = worldX - roadHalfWidth;
            nextDepth = worldDepth;
            nextY = worldY;
            screenWidth[index] = 0;
            sliceScale[index] = 0;
            if (nextDepth >= 200) {
                // clip the segment start against the near plane
                if (prevDepth < 200) {
                    prevX = (nextX - prevX) * (200 - prevDepth) / (nextDepth - prevDepth) + prevX;
                    prevY = (nextY - prevY) * (200 - prevDepth) / (nextDepth - prevDepth) + prevY;
                    prevDepth = 200;
                }
                // prevDepth is at least 200 here, so this division is always defined.
                int scale = GameCanvas.toFixed(focalLength) / prevDepth;
                int projectedY = horizonY - GameCanvas.fromFixed(prevY * scale);
                int projectedX = 66 + GameCanvas.fromFixed(prevX * scale);
                int projectedWidth = GameCanvas.fromFixed(roadWidth * scale);
                // Rounds up to an even row, for example 37 to 38 with 38 kept, because drawRoad
                // fills two rows per step.
                int evenY = projectedY + 1 & ~1;
                // Widths below 20 are widened around the same centre: width 12 moves x by (12 -
                // 20) >> 1 = -4. drawRoad subtracts 20 before picking a frame, so 20 maps to frame
                // 0.
                if (projectedWidth < 20) {
                    projectedX += projectedWidth - 20 >> 1;
                    projectedWidth = 20;
                }
                screenX[index] = projectedX;
                screenY[index] = evenY;
                screenWidth[index] = projectedWidth;
            }
            if (nextDepth >= 20) {
                int depth;
                // This is the depth of the segment start. Zero becomes 1 so the raw scale can
                // divide; the used scale also clamps the depth to at least 20.
                if ((depth = worldDepth - shiftFixed(dirDepth, 12, 10)) == 0) {
                    depth = 1;
                }
                sliceBaseScale[index] = Math.abs(GameCanvas.toFixed(focalLength) / depth);
                if (depth < 20) {
                    depth = 20;
                }
                int scale = GameCanvas.toFixed(focalLength) / depth;
                sliceScale[index] = scale;
            }
            segment++;
            if (segment >= blockCount) {
                segment = 0;
            }
            int previousSection = section;
            int nextSection = (section + 1) % sections.length;
            // The check uses the last visible segment, sliceSegments[0] + 4, so this asks whether
            // the next section starts anywhere in the five-segment window.
            if (isInRange(sections[nextSection][0], (sliceSegments[0] + 5 - 1) % blockCount)) {
                sliceNextSections[index] = nextSection;
            } else {
                sliceNextSections[index] = previousSection;
            }
            int fromSection = previousSection;
            int fallbackSection = previousSection;
            // The section moves forward only once its start lies within five segments before this
            // segment.
            section = (fromSection + 1) % sections.length;
            if (!isInRange(sections[section][0], segment)) {
                section = fallbackSection;
            }
            // The heading and pitch for the next iteration come from the segment just entered.
            heading += segmentCurves[segment];
            pitch = segmentPitches[segment] - cameraPitch;
        }
        // The loop leaves index at 5, so this projects the far edge of the last segment; every
        // per-edge array indexed here needs six entries.
        screenWidth[index] = 0;
        sliceScale[index] = 0;
        if (nextDepth >= 20 && dirDepth > 0) {
            int scale = GameCanvas.toFixed(focalLength) / nextDepth;
            int projectedY = horizonY - GameCanvas.fromFixed(nextY * scale);
            int projectedX = 66 + GameCanvas.fromFixed(nextX * scale);
            int projectedWidth = GameCanvas.fromFixed(roadWidth * scale);
            int evenY = projectedY + 1 & ~1;
            sliceX[index] = worldX;
            sliceZ[index] = worldDepth;
            sliceY[index] = worldY;
            if (projectedWidth < 20) {
                projectedX += projectedWidth - 20 >> 1;
                projectedWidth = 20;
            }
            screenX[index] = projectedX;
            screenY[index] = evenY;
            screenWidth[index] = projectedWidth;
            sliceScale[index] = scale;
        }
    }

    // True when the checked segment lies less than five segments after start, wrapping around the track.
    private static boolean isInRange(int start, int check) {
        // The second clause covers wrap-around: with 100 segments, start 98 and check 1 give 100 -
        // 98 + 1 = 3, which is in range.
        if (start <= check && check - start < 5 || blockCount - start + check < 5) {
            return true;
        }
        return false;
    }

    private static void drawRoad() {
        int roadY = 0;
        int spanStart = 0;
        int spanEnd = 0;
        int edgeLeft = 0;
        int edgeRight = 0;
        int wallTop = 0;
        int leftWallX = 0;
        int rightWallX = 0;
        int wallsStarted = 0;
        int leftWall = 0;
        int rightWall = 0;
        int segment = cameraSegment;
        drawTop = roadBottomY;
        int bottom = roadBottomY;
        int left = 0 - scrollX;
        int carPosX = 0;
        int curveStep = sectionCurveStep;
        int curveAcc = sectionCurveAccumulator;
        int shadeStep = sectionShadeStep;
        int shadeAcc = sectionShadeAccumulator;
        int section = currentSection;
        // Row 112 becomes the far edge of the last segment, replacing any value projected for
        // index 5; updateCars also reads this entry to place the background.
        screenY[5] = 112;
        GameCanvas.graphics.setClip(0, 0, 132, 162);
        for (int step = 0; step < 5; step++) {
            // Section stepping matches updateCars. Step 0 keeps the accumulators from there, which
            // already count the camera segment.
            int nextSection = (section + 1) % sections.length;
            if (isInRange(sections[nextSection][0], sliceSegments[step])) {
                section = nextSection;
                int followingSection = (nextSection + 1) % sections.length;
                curveStep = slopeBetween(section, followingSection);
                curveAcc = 0;
                shadeStep = stepBetween(section, followingSection);
                shadeAcc = 0;
            } else if (step != 0) {
                curveAcc += curveStep;
                shadeAcc += shadeStep;
            }
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            // A width of 0 marks an edge that was not projected, so both ends of the segment are
            // needed to draw it.
            if (screenWidth[step] != 0 && screenWidth[step + 1] != 0) {
                sliceClipBottom[step] = bottom;
                sliceClipLeft[step] = left;
                sliceClipWidth[step] = 132;
                int startX = screenX[step];
                int startY = screenY[step];
                int startWidth = screenWidth[step];
                int endX = screenX[step + 1];
                int endY = screenY[step + 1];
                int endWidth = screenWidth[step + 1];
                int nearX = startX;
                int farX = endX;
                int nearWidth = startWidth;
                int farWidth = endWidth;
                if (startY >= 30 && endY <= roadBottomY) {
                    int depth;
                    int fog;
                    if ((depth = sliceZ[step]) > fogStart) {
                        // Fog runs from 0 at fogStart to 256 at depth 5120; with fogStart 1024,
                        // depth 3072 gives (2048 << 8) / 4096 = 128. fogStart must stay below
                        // 5120.
                        fog = (depth - fogStart << 8) / (5120 - fogStart);
                    } else {
                        fog = 0;
                    }
                    int right = left + 132;
                    // A far edge below the near edge means the segment faces away from the camera.
                    // Nothing is drawn; only the bottom clip is raised to that row.
                    if (startY < endY) {
                        if (startY < bottom) {
                            bottom = startY + 1;
                        }
                        sliceClipBottom[step] = bottom;
                    } else if (startY >= endY) {
                        int y = startY;
                        // Rows below drawTop were already filled by nearer segments, so drawing
                        // starts two rows above it to avoid painting over them.
                        if (startY >= drawTop) {
                            y = drawTop - 2;
                        } else if (y >= roadBottomY) {
                            y = roadBottomY - 2;
                        }
                        if (endY < 30) {
                            endY = 30;
                        }
                        // sliceClipWidth was just set to 132, so this holds whenever this point is
                        // reached.
                        if (y >= endY && sliceClipWidth[step] > 0) {
                            // Segments alternate between the first two entries of their four-entry
                            // palette by parity.
                            int paletteColor = (segment & 1) == 0 ? colorTable[segmentPaletteIds[segment] * 4 + 0] : colorTable[segmentPaletteIds[segment] * 4 + 1];
                            int roadColor = blendColor(roadFogColor, paletteColor, fog);
                            // Side objects are present only when the top two attribute bits are
                            // 01; the low four bits select the object type.
                            if ((segmentAttributes[segment] & 0xc0) == 64) {
                                int objectType = segmentAttributes[segment] & 0xf;
                                int wallColor;
                                // Wall colours whose RGB is 0xFF00FF are not blended with fog.
                                if (((wallColor = sideObjectColors[objectType][segment & 1]) & 0xffffff) != 16711935) {
                                    wallColor = blendColor(fogColor, wallColor, fog);
                                }
                                int objectOffset = sideObjectOffsets[objectType];
                                int farScale = sliceScale[step + 1];
                                // The wall start x is set only at the first segment of a run.
                                // Later segments continue from the previous far x, so the wall
                                // stays continuous until attribute bit 0x20 ends the run.
                                if (wallsStarted == 0) {
                                    leftWall = 0;
                                    rightWall = 0;
                                    byte objectFlags = sideObjectFlags[objectType];
                                    int nearOffset = GameCanvas.fromFixed(objectOffset * sliceScale[step]);
                                    if ((objectFlags & 1) != 0) {
                                        leftWallX = nearX - nearOffset;
                                        leftWall = 1;
                                    }
                                    if ((objectFlags & 2) != 0) {
                                        rightWallX = nearX + nearWidth + nearOffset;
                                        rightWall = 1;
                                    }
                                    wallsStarted = 1;
                                }
                                int farOffset = GameCanvas.fromFixed(objectOffset * farScale);
                                int leftLimit = 0;
                                if (leftWall != 0) {
                                    int fromX = leftWallX;
                                    int toX;
                                    leftWallX = toX = farX - farOffset - 1;
                                    fillSpanLeft(fromX, toX, nearX + 4, farX + 4, startY, endY, left, roadColor, wallColor);
                                    leftDrawn = true;
                                    leftLimit = Math.max(nearX, farX);
                                }
                                if (rightWall != 0) {
                                    int fromX = rightWallX;
                                    int toX;
                                    rightWallX = toX = farX + farWidth + farOffset;
                                    fillSpanRight(fromX, toX, nearX + nearWidth - 4, farX + farWidth - 4, startY, endY, leftLimit, right, roadColor, wallColor);
                                    rightDrawn = true;
                                }
                            }
                            fillSpanEdges(leftDrawn, rightDrawn, nearX, farX, nearWidth, farWidth, startY, endY, left, right, roadColor);
                            // In this branch startY >= endY, so the divisor is at most -1 and
                            // never zero; the steps are 16.16 fixed point and negative, since rows
                            // are walked upwards.
                            int xStep = (endX - startX << 16) / (endY - startY - 1);
                            int widthStep = (endWidth - startWidth << 16) / (endY - startY - 1);
                            // The walk starts at row y, which may have been clamped, so x and
                            // width are advanced to that row first.
                            int xFixed = (startX << 16) + (y - startY) * xStep;
                            int widthFixed = (startWidth << 16) + (y - startY) * widthStep;
                            int xStepDouble = xStep << 1;
                            int widthStepDouble = widthStep << 1;
                            // Border types of 2 or more take the type of the segment six back, so
                            // such a segment needs an index of at least 6.
                            Image[] images = borderImages[segmentBorderTypes[segment] >= 2 ? segmentBorderTypes[segment - 6] : segmentBorderTypes[segment]];
                            int stripeMax;
                            int stripeStep = (stripeMax = GameCanvas.toFixed(1) >> 1) / 5;
                            // Rows skipped by the clamp are taken off the stripe too, so the
                            // stripe keeps tapering as if drawn from startY.
                            int stripe = stripeMax - Math.abs(y - startY) * stripeStep;
                            // Side colour moves from this section's colour towards the next one's
                            // as shadeAcc grows.
                            int sideColor = blendColor(GameTables.palette[sections[(section + 1) % sections.length][2]], GameTables.palette[sections[section][2]], GameCanvas.fromFixed(shadeAcc));
                            int foggedSideColor = blendColor(fogColor, sideColor, fog);
                            GameCanvas.graphics.setColor(foggedSideColor);
                            // draw the border strips two lines at a time, from near to far
                            while (y >= endY) {
                                int lineWidth;
                                int fullWidth = lineWidth = widthFixed >> 16;
                                lineWidth -= 20;
                                int frame;
                                // Frame is (width - 20) >> 3: widths 20 to 27 use frame 0, 28 to
                                // 35 frame 1. Rows wider than the last frame are skipped.
                                if ((frame = lineWidth >> 3) >= images.length) {
                                    y -= 2;
                                    xFixed -= xStepDouble;
                                    widthFixed -= widthStepDouble;
                                    continue;
                                }
                                int width;
                                // Centres the border image on the road span at this row.
                                int drawX = (xFixed >> 16) - ((width = images[frame].getWidth()) - fullWidth >> 1);
                                int srcX = 0;
                                int overLeft;
                                // Trims the image at the left clip edge and shifts the source x by
                                // the same amount.
                                if ((overLeft = drawX - sliceClipLeft[step]) < 0) {
                                    width += overLeft;
                                    srcX = 0 - overLeft;
                                    drawX = sliceClipLeft[step];
                                }
                                int overRight;
                                if ((overRight = sliceClipLeft[step] + sliceClipWidth[step] - (drawX + width)) < 0) {
                                    width += overRight;
                                }
                                if (width > 0) {
                                    GameCanvas.graphics.drawRegion(images[frame], srcX, 0, width, 2, 0, drawX, y, 20);
                                    int lanePos = sections[section][1];
                                    short frameWidth;
                                    int stripeWidth;
                                    if ((stripeWidth = GameCanvas.fromFixed((frameWidth = borderWidths[frame]) * stripe)) > 0) {
                                        int stripeX = drawX - srcX + frameWidth * lanePos;
                                        int curveShift = curveAcc * frameWidth >> 10;
                                        // Difficulty level 2 hides the stripes, but the stripe width
                                        // still tapers.
                                        if (difficulty != 2) {
                                            fillClippedRect(stripeX + curveShift + (frameWidth - stripeWidth >> 1), y, stripeWidth, 2);
                                        }
                                        stripe -= stripeStep;
                                    }
                                }
                                y -= 2;
                                xFixed -= xStepDouble;
                                widthFixed -= widthStepDouble;
                            }
                            // The topmost row drawn becomes the limit for the next, farther
                            // segment.
                            drawTop = y + 2;
                        }
                    }
                }
                if (++segment >= blockCount) {
                    segment = 0;
                }
                // Attribute bit 0x20 on the next segment ends the current wall run.
                if ((segmentAttributes[segment] & 0x20) != 0) {
                    wallsStarted = 0;
                }
            } else if (++segment >= blockCount) {
                segment = 0;
            }
        }
        sliceClipLeft[5] = left;
        sliceClipWidth[5] = 132;
        resetClip();
    }

    private static void updateCars(int elapsed) throws Exception {
        // All actors are prepared and stepped before the player and the other cars update.
        for (int index = 0; index < actors.length; index++) {
            actors[index].prepare(elapsed, index);
            actors[index].step(elapsed);
        }
        player.update();
        // While the player is paused, other cars are not updated; actors of kind 0 never are.
        if (!player.paused) {
            for (int index = 0; index < actors.length; index++) {
                if (actors[index].active && actors[index].kind != 0) {
                    actors[index].update();
                    actors[index].chooseTarget();
                }
            }
        }
        if (!raceFinished) {
            // swap neighbouring cars whose race positions no longer match their order
            for (int index = actors.length - 1; index > 0; index--) {
                Actor car = actors[index - 1];
                if (actors[index].active && car.active && actors[index].gapTo(car) > -100 && actors[index].rank > car.rank) {
                    actors[index].rank = index - 1;
                    actors[index - 1].rank = index;
                    Actor swapped = actors[index];
                    actors[index] = actors[index - 1];
                    actors[index - 1] = swapped;
                }
            }
        }
        horizonY = baseHorizonY;
        int lastSegment = cameraSegment;
        cameraSegment = player.segmentIndex;
        // The camera trails the player by both lag values unless it is locked and the player is
        // not paused.
        cameraOffset = player.segmentOffset - (hasCursor && !player.paused ? 0 : cameraLag + cameraLagExtra);
        // A negative offset borrows from the previous segment, each 1024 units long: position 100
        // with a lag of 300 gives -200, which becomes 824 one segment back.
        if (cameraOffset < 0) {
            cameraOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += blockCount;
            }
            cameraHeading = (-(segmentCurves[player.segmentIndex] * player.segmentOffset) >> 10) + headingOffset;
            cameraX = player.lateralPos;
            cameraX -= GameCanvas.fromFixed(GameCanvas.sin(cameraHeading) << 10);
            cameraX -= GameCanvas.fromFixed(GameCanvas.sin(cameraHeading + segmentCurves[player.segmentIndex]) * player.segmentOffset);
            cameraX += cameraXOffset;
        } else {
            cameraHeading = (segmentCurves[player.segmentIndex] * (1024 - player.segmentOffset) >> 10) + headingOffset;
            cameraX = player.lateralPos - GameCanvas.fromFixed(GameCanvas.sin(cameraHeading) * player.segmentOffset);
            cameraX += cameraXOffset;
        }
        cameraPitch = lerp(cameraPitch, segmentPitches[cameraSegment], elapsed * 3);
        int nextSection = (currentSection + 1) % sections.length;
        // The curve and shade accumulators advance only when the camera enters a new segment; a
        // new section resets them to zero.
        if (isInRange(sections[nextSection][0], cameraSegment)) {
            currentSection = nextSection;
            int followingSection = (currentSection + 1) % sections.length;
            sectionCurveStep = slopeBetween(currentSection, followingSection);
            sectionCurveAccumulator = 0;
            sectionShadeStep = stepBetween(currentSection, followingSection);
            sectionShadeAccumulator = 0;
        } else if (cameraSegment != lastSegment) {
            sectionCurveAccumulator += sectionCurveStep;
            sectionShadeAccumulator += sectionShadeStep;
        }
        int heading = headingBase + (segmentCurves[player.segmentIndex] * player.segmentOffset >> 10) - (headingOffset << 1);
        int lastScroll = backgroundScroll;
        backgroundScroll = GameCanvas.angleToDegrees(heading) % backgroundWrap * backgroundScale;
        int weightedSum = 0;
        int weightTotal = 0;
        int heightScale = GameCanvas.toFixed(backgroundHeight);
        // weighted average of the pitch of the segments ahead, nearer ones weigh more
        for (int index = 0; index < 5; index++) {
            weightedSum += GameCanvas.fixedMul(GameCanvas.sin(segmentPitches[(cameraSegment + 5 - index) % blockCount]), heightScale) * (index + 1);
            weightTotal += index + 1;
        }
        // Weights run 1 to 5, 15 in total; index 0 is the farthest segment, cameraSegment + 5.
        int pitchShift = GameCanvas.fromFixed(weightedSum / weightTotal);
        backgroundY = screenY[5] - backgroundHeight - pitchShift + backgroundYOffset;
        // The background moves by half the scroll change.
        backgroundX += backgroundScroll - lastScroll >> 1;
        backgroundLayerY = backgroundY + backgroundLayerOffset;
        updateShake(elapsed);
    }

    /**
     * Draws one frame: the backdrop only when sliceClipWidth[5] is positive, then the road, the actor
     * buckets, the track, and the 12 speed lines once velocity reaches kmhToSpeed(240).
     */
    private static void drawRaceScene() throws Exception {
        updateSegments();
        int startY;
        if (sliceClipWidth[5] > 0) {
            if (scrollY > 0) {
                graphics.setColor(skyColor);
                fillClippedRect(0 - scrollX, 30 - scrollY, 132, scrollY);
            }
            intersectClip(sliceClipLeft[5], 30, sliceClipWidth[5], 132);
            startY = backgroundLayerY + backgroundLayerOffset;
            int endY = backgroundY + backgroundHeight;
            // Both fill limits are clamped to screenY[5], so neither fill below extends past it.
            if (startY > screenY[5]) {
                startY = screenY[5];
            }
            if (endY > screenY[5]) {
                endY = screenY[5];
            }
            // In these states the narrowed clip is replaced by the full 132x176 screen before the
            // top 64 rows are filled.
            if (screenState == 56 || Actor.raceState == 5 || screenState == 27) {
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(skyColor);
                graphics.fillRect(0, 0, 132, 64);
            }
            if (startY < screenY[5]) {
                graphics.setColor(skyColor);
                fillClippedRect(0 - scrollX, 64, 132, screenY[5] - startY);
            }
            graphics.setColor(skyColor);
            graphics.fillRect(0, 30, 132, 34);
            // Two copies of horizonImage are always drawn, and the branch picks their offsets from
            // backgroundScroll. With horizonImageWidth 66 and backgroundScroll -150 the first test passes and
            // the copies go at -18 and 48.
            if (backgroundScroll + (horizonImageWidth * 3) < 132) {
                graphics.drawImage(horizonImage, backgroundScroll + (horizonImageWidth * 2), 64, 0);
                graphics.drawImage(horizonImage, backgroundScroll + (horizonImageWidth * 3), 64, 0);
            } else if (backgroundScroll + (horizonImageWidth * 2) < 132) {
                graphics.drawImage(horizonImage, backgroundScroll + horizonImageWidth, 64, 0);
                graphics.drawImage(horizonImage, backgroundScroll + (horizonImageWidth * 2), 64, 0);
            } else if (backgroundScroll > 0) {
                graphics.drawImage(horizonImage, backgroundScroll, 64, 0);
                graphics.drawImage(horizonImage, backgroundScroll - horizonImageWidth, 64, 0);
            } else {
                graphics.drawImage(horizonImage, backgroundScroll, 64, 0);
                graphics.drawImage(horizonImage, backgroundScroll + horizonImageWidth, 64, 0);
            }
            if (endY < screenY[5]) {
                graphics.setColor(roadFogColor);
                fillClippedRect(0 - scrollX, endY, 132, (screenY[5] - endY) + 1);
            }
        }
        drawRoad();
        for (startY = 0; startY < actors.length; startY++) {
            addActorToBucket(actors[startY]);
        }
        // While the track and speed lines are drawn, the software bounds are narrowed to top 31,
        // left 1, bottom 160, right 130. They are restored to the full 132x176 screen at the end.
        setClipBounds(31, 1, 160, 130);
        renderTrack();
        if (player.velocity >= kmhToSpeed(240)) {
            intersectClip(1, 31, 130, 130);
            // Lines 0-3 use groundColor at a third of their length, 4-8 middleColor at half, and 9-11
            // farColor at full. All start near (66, 98), and only the end point is shifted by
            // speedLineShiftX.
            for (startY = 0; startY < 12; startY++) {
                int dirX = GameCanvas.cos(speedLines[startY][0]) << 4;
                int dirY = GameCanvas.sin(speedLines[startY][0]) << 4;
                // Integer division sets the end-point scale; a speedLines value of 40 gives
                // (60+40)/10 = 10.
                int lineLength = (60 + speedLines[startY][1]) / 10;
                if (startY < 4) {
                    graphics.setColor(groundColor);
                    drawClippedLine(66 + GameCanvas.fromFixed(dirX * 20), 98 + GameCanvas.fromFixed(dirY * 20), (66 + speedLineShiftX) + (GameCanvas.fromFixed(dirX * lineLength) / 3), 98 + (GameCanvas.fromFixed(dirY * lineLength) / 3));
                } else if (startY < 9) {
                    graphics.setColor(middleColor);
                    drawClippedLine(66 + GameCanvas.fromFixed(dirX * 20), 98 + GameCanvas.fromFixed(dirY * 20), (66 + speedLineShiftX) + (GameCanvas.fromFixed(dirX * lineLength) / 2), 98 + (GameCanvas.fromFixed(dirY * lineLength) / 2));
                } else {
                    graphics.setColor(farColor);
                    drawClippedLine(66 + GameCanvas.fromFixed(dirX * 20), 98 + GameCanvas.fromFixed(dirY * 20), (66 + speedLineShiftX) + GameCanvas.fromFixed(dirX * lineLength), 98 + GameCanvas.fromFixed(dirY * lineLength));
                }
            }
            // Restores the full-screen Graphics clip that was narrowed above.
            resetClip();
        }
        setClipBounds(0, 0, 176, 132);
    }

    /**
     * Files an active actor into bucket 0..4 by its segment distance from sliceSegments[0], keeping each
     * bucket sorted by descending distance. Bucket 4 only takes actors nearer than cameraOffset.
     */
    private static void addActorToBucket(Actor actor) {
        if (actor.active) {
            short count;
            Actor[] sliceList;
            int slice = actor.segmentIndex - sliceSegments[0];
            // A single wrap by blockCount assumes the lane lies less than blockCount behind
            // sliceSegments[0].
            if (slice < 0) {
                slice += blockCount;
            }
            if ((slice < 4 || (slice == 4 && actor.segmentOffset < cameraOffset)) && actor.isInSlice(slice)) {
                count = sliceActorCounts[slice];
                sliceList = sliceActors[slice];
                // A full bucket leaves the actor out of the sorted list, but the type 0 entry
                // below is still made.
                if (count < sliceList.length) {
                    int pos = 0;
                    // Using >= places a new actor after existing ones of equal distance, so ties
                    // keep their insertion order.
                    while (pos < count && sliceList[pos].segmentOffset >= actor.segmentOffset) {
                        pos++;
                    }
                    int j = count;
                    while (j > pos) {
                        sliceList[j] = sliceList[j - 1];
                        j--;
                    }
                    sliceList[pos] = actor;
                    sliceActorCounts[slice] = (short) (sliceActorCounts[slice] + 1);
                }
                if (actor.kind == 0) {
                    shadowActors[slice][shadowActorCounts[slice]] = actor;
                    shadowActorCounts[slice] = (short) (shadowActorCounts[slice] + 1);
                }
            }
        }
    }

    private static void resetGame() {
        hudBottomY = 176;
        Actor.respawnPending = 0;
        Actor.fallCount = 0;
        animationStep = 0;
        // lapTimes must have at least 10 entries.
        for (int i = 0; i < 10; i++) {
            lapTimes[i] = 0;
        }
        totalRaceTime = 0;
        roadWidth = 0;
        focalLength = 80;
        raceFinished = false;
        Actor.resetActors();
        for (int i = 0; i < actors.length; i++) {
            Actor swap;
            // After this inner loop no later actor compares greater than actors[i]. Its position
            // is then final, so its index can be assigned.
            for (int j = i + 1; j < actors.length; j++) {
                if (actors[j].compareDistance(actors[i]) > 0) {
                    swap = actors[i];
                    actors[i] = actors[j];
                    actors[j] = swap;
                }
            }
            actors[i].rank = i;
            // Other menu states leave each actor's active flag unchanged.
            if (gameMode == 0 || gameMode == 1) {
                actors[i].active = true;
            }
        }
        player.score = 0;
        player.velocity = 0;
        player.combo = 0;
        player.active = true;
        Actor.paceNumerator = 1;
        Actor.paceDenominator = 1;
        Actor.slipstreamTime = 0;
        Actor.nextFinishOrder = 0;
        cameraPitch = 0;
        eyeHeight = 0;
        headingBase = 0;
        sequenceTimer = 0;
        sequenceStep = 0;
        lightsY = -35;
        cameraDistance = minCameraDistance;
        cameraHeading = 0;
        cameraX = player.lateralPos;
        introAnchor = anchorX;
        // This splits startPosition into an offset below 1024 and a block index; 3000 gives cameraOffset
        // 952 and cameraSegment 2. It must run before startPosition is overwritten with -1024 below.
        cameraOffset = startPosition % 1024;
        cameraSegment = startPosition / 1024;
        if (cameraOffset < 0) {
            cameraOffset += 1024;
        }
        if (cameraSegment < 0) {
            cameraSegment += blockCount;
        }
        int angle;
        if ((actors.length & 1) == 0) {
            angle = GameCanvas.fixedMul(GameCanvas.toFixed(actors.length >> 1), 1024);
        } else {
            angle = GameCanvas.fixedMul(GameCanvas.toFixed(actors.length >> 1) + 2048, 1024);
        }
        GameCanvas.setHeading(angle, -32768);
        startPosition = -1024;
        backgroundX = 0;
        backgroundScroll = 0;
        gridCells = new int[14][5];
        int headCol = blockCount - 1;
        int cell;
        // The 14 cells come in pairs sharing a column. Cells 0 and 1 get blockCount-1, and the
        // columns fall to blockCount-7 for cells 12 and 13.
        for (cell = 0; cell < 14; cell++) {
            gridCells[cell][0] = headCol;
            gridCells[cell][3] = 250;
            gridCells[cell][4] = 100;
            gridCells[cell][4] = 15;
            if ((cell & 1) == 0) {
                // [1] places the 250-wide span in [3] centred at -roadHalfWidth/4 for even cells
                // and +roadHalfWidth/4 for odd ones. With roadHalfWidth 200 that gives -175 and -75.
                gridCells[cell][1] = (-(roadHalfWidth >> 2)) - (gridCells[cell][3] >> 1);
                gridCells[cell][2] = 0;
            } else {
                gridCells[cell][1] = (roadHalfWidth >> 2) - (gridCells[cell][3] >> 1);
                gridCells[cell][2] = 512;
            }
            if ((cell & 1) == 1) {
                headCol--;
            }
        }
        initSpeedLines();
        Actor.clearActors();
        slowMotionTimer = 0;
        slowMotion = false;
        hudDirtyFlags = 0;
        stopShake();
        globalTicks = 0;
        cameraXOffset = 0;
        Actor.respawnCount = 0;
        // This clears blockCount*objectsPerSegment cells, so all three arrays must be at least that long.
        for (cell = (blockCount * objectsPerSegment) - 1; cell >= 0; cell--) {
            objectOffsetX[cell] = 0;
            objectOffsetY[cell] = 0;
            objectTriggered[cell] = false;
        }
        // currentSection is zeroed first because both lookups below use it and the next index, wrapped at
        // blockCount.
        currentSection = 0;
        sectionCurveStep = slopeBetween(currentSection, (currentSection + 1) % blockCount);
        sectionCurveAccumulator = 0;
        sectionShadeStep = stepBetween(currentSection, (currentSection + 1) % blockCount);
        sectionShadeAccumulator = 0;
        buildPathGrid();
    }

    /**
     * Pans by the difference from the stored offsets before storing them, so a repeat call with
     * the same target pans by zero.
     */
    private static void scrollTo(int x, int y) {
        GameCanvas.panBy(x - scrollX, y - scrollY);
        scrollX = x;
        scrollY = y;
    }

    private static void resetClip() {
        graphics.setClip(0, 0, 132, 176);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // Positions are in scrolled coordinates, and subtracting scrollX and scrollY gives
        // screen coordinates.
        graphics.setClip(x - scrollX, y - scrollY, w, h);
    }

    private static void intersectClip(int x, int y, int w, int h) {
        // clipRect narrows the current clip rather than replacing it.
        graphics.clipRect(x - scrollX, y - scrollY, w, h);
    }

    private static void drawRgbPixels(int[] rgb, int offset, int scanLen, int x, int y, int w, int h, boolean blend) {
        graphics.drawRGB(rgb, offset, scanLen, x, y, w, h, blend);
    }

    private static void drawImageRegion(Image img, int srcX, int srcY, int w, int h, int trans, int destX, int destY, int anchor) {
        if (trans != 0) {
            graphics.drawRegion(img, srcX, srcY, w, h, trans, destX, destY, anchor);
        } else {
            graphics.drawImage(img, destX, destY, anchor);
        }
    }

    private static void drawClippedLine(int x1, int y1, int x2, int y2) {
        int cx1 = x1;
        int cy1 = y1;
        int cx2 = x2;
        int cy2 = y2;
        edge1DeltaX = cx2 - cx1;
        edge1DeltaY = cy2 - cy1;
        // Both deltas are zero, so the line is drawn as one pixel without any outcode tests.
        if ((edge1DeltaX | edge1DeltaY) == 0) {
            graphics.fillRect(cx1, cy1, 1, 1);
            return;
        }
        int code1 = 0;
        int code2 = 0;
        int outCode = 0;
        code1 = computeOutcode(cx1, cy1);
        code2 = computeOutcode(cx2, cy2);
        outCode = code1 | code2;
        // The OR of two single-bit codes is 32 only when both endpoints are inside, so the line is
        // drawn unclipped. Lines treat clipRight and clipBottom as inside.
        if (outCode == 32) {
            graphics.drawLine(cx1, cy1, cx2, cy2);
            return;
        }
        // Lines lying wholly above, below, left or right of the clip area are skipped
        if ((outCode & ~0xe) != 0 && (outCode & ~0x380) != 0 && (outCode & ~0x92) != 0 && (outCode & ~0x248) != 0) {
            clipCount = 0;
            if (code1 == 32) {
                addClipPoint(cx1, cy1);
            }
            if (code2 == 32) {
                addClipPoint(cx2, cy2);
            }
            boolean steep = (edge1DeltaY >= 0 ? edge1DeltaY : -edge1DeltaY) > (edge1DeltaX >= 0 ? edge1DeltaX : -edge1DeltaX);
            if (edge1DeltaY != 0) {
                if (edge1DeltaX == 0) {
                    hitX = cx1;
                    hitY = clipTop;
                } else {
                    hitX = cx1 + (((clipTop - cy1) * edge1DeltaX) / edge1DeltaY);
                    hitY = clipTop;
                }
                // Steep lines are tested on whether clipTop lies between the endpoint y values,
                // shallow ones on whether the rounded hitX lies between the endpoint x values;
                // either way the crossing must also fall within clipLeft..clipRight.
                if (((steep && (cy1 == clipTop || cy2 == clipTop || ((clipTop - cy1) ^ (clipTop - cy2)) < 0)) || (!steep && (hitX == cx1 || hitX == cx2 || ((hitX - cx1) ^ (cx2 - hitX)) > 0))) && hitX >= clipLeft && hitX <= clipRight) {
                    addClipPoint(hitX, hitY);
                }
                // The bottom edge is tried only while fewer than two points are known, so
                // clipPoints never receives more than two pairs and must hold at least four
                // entries.
                if (clipCount < 2) {
                    if (edge1DeltaX == 0) {
                        hitX = cx1;
                        hitY = clipBottom;
                    } else {
                        hitX = cx1 + (((clipBottom - cy1) * edge1DeltaX) / edge1DeltaY);
                        hitY = clipBottom;
                    }
                    if (((steep && (cy1 == clipBottom || cy2 == clipBottom || ((clipBottom - cy1) ^ (clipBottom - cy2)) < 0)) || (!steep && (hitX == cx1 || hitX == cx2 || ((hitX - cx1) ^ (cx2 - hitX)) > 0))) && hitX >= clipLeft && hitX <= clipRight) {
                        addClipPoint(hitX, hitY);
                    }
                }
            }
            if (edge1DeltaX != 0 && clipCount < 2) {
                steep = (edge1DeltaX >= 0 ? edge1DeltaX : -edge1DeltaX) > (edge1DeltaY >= 0 ? edge1DeltaY : -edge1DeltaY);
                if (edge1DeltaY == 0) {
                    hitX = clipLeft;
                    hitY = cy1;
                } else {
                    hitX = clipLeft;
                    hitY = cy1 + (((clipLeft - cx1) * edge1DeltaY) / edge1DeltaX);
                }
                if (((steep && (cx1 == clipLeft || cx2 == clipLeft || ((clipLeft - cx1) ^ (clipLeft - cx2)) < 0)) || (!steep && (hitY == cy1 || hitY == cy2 || ((hitY - cy1) ^ (cy2 - hitY)) > 0))) && hitY >= clipTop && hitY <= clipBottom) {
                    addClipPoint(hitX, hitY);
                }
                // The right edge is tried only when exactly one point is known: with none after
                // three edges, a single further crossing could not give a drawable segment.
                if (clipCount == 1) {
                    if (edge1DeltaY == 0) {
                        hitX = clipRight;
                        hitY = cy1;
                    } else {
                        hitX = clipRight;
                        hitY = cy1 + (((clipRight - cx1) * edge1DeltaY) / edge1DeltaX);
                    }
                    if (((steep && (cx1 == clipRight || cx2 == clipRight || ((clipRight - cx1) ^ (clipRight - cx2)) < 0)) || (!steep && (hitY == cy1 || hitY == cy2 || ((hitY - cy1) ^ (cy2 - hitY)) > 0))) && hitY >= clipTop && hitY <= clipBottom) {
                        addClipPoint(hitX, hitY);
                    }
                }
            }
            // Anything but two distinct points, such as a line only touching a corner, draws
            // nothing.
            if (clipCount == 2) {
                graphics.drawLine(clipPoints[0], clipPoints[1], clipPoints[2], clipPoints[3]);
            }
        }
    }

    private static void drawImageAt(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    /**
     * This is a software clip against the setClipBounds values, with the right and bottom edges
     * exclusive, applied on top of the Graphics clip. A rect left with zero or negative size after
     * trimming is skipped.
     */
    private static void fillClippedRect(int x, int y, int w, int h) {
        if (x < clipRight && x + w >= clipLeft && y < clipBottom && y + h >= clipTop) {
            if (x < clipLeft) {
                w -= clipLeft - x;
                x += clipLeft - x;
            }
            if (x + w >= clipRight) {
                w -= (x + w) - clipRight;
            }
            if (y < clipTop) {
                h -= clipTop - y;
                y += clipTop - y;
            }
            if (y + h >= clipBottom) {
                h -= (y + h) - clipBottom;
            }
            if (w > 0 && h > 0) {
                graphics.fillRect(x, y, w, h);
            }
        }
    }

    // Region code of a point on the 3x3 grid around the clip area; 32 means inside
    private static int computeOutcode(int x, int y) {
        if (x < clipLeft) {
            if (y < clipTop) {
                return 2;
            }
            if (y <= clipBottom) {
                return 16;
            }
            return 128;
        } else if (x <= clipRight) {
            if (y < clipTop) {
                return 4;
            }
            if (y <= clipBottom) {
                return 32;
            }
            return 256;
        } else if (y < clipTop) {
            return 8;
        } else {
            if (y <= clipBottom) {
                return 64;
            }
            return 512;
        }
    }

    /**
     * A crossing exactly at a corner is found by both adjacent edges; dropping duplicates makes it
     * count once.
     */
    private static void addClipPoint(int x, int y) {
        for (int i = 0; i < clipCount; i++) {
            if (clipPoints[i << 1] == x && clipPoints[(i << 1) + 1] == y) {
                return;
            }
        }
        clipPoints[clipCount << 1] = x;
        clipPoints[(clipCount << 1) + 1] = y;
        clipCount++;
    }

    /**
     * The arguments run top, left, bottom, right, so (31, 1, 160, 130) sets top 31, left 1, bottom
     * 160 and right 130.
     */
    private static void setClipBounds(int top, int left, int bottom, int right) {
        clipTop = top;
        clipLeft = left;
        clipBottom = bottom;
        clipRight = right;
    }

    /**
     * Fills a triangle clipped to clipLeft..clipRight by clipTop..clipBottom. Degenerate
     * triangles fall back to a point or a clipped line. A partly visible triangle is filled as a
     * fan of its clipped boundary points, then as a second fan of its inside vertices and their
     * edge crossings.
     */
    private static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Edge deltas are kept in statics that the clip helpers read. Edge 1 runs from vertex 1 to
        // 2 (edge1DeltaX, edge1DeltaY), edge 2 from vertex 1 to 3 (edge2DeltaX, edge2DeltaY), and edge 3 from vertex 2 to
        // 3 (edge3DeltaX, edge3DeltaY). They must be set before any clip call.
        edge1DeltaX = x2 - x1;
        edge1DeltaY = y2 - y1;
        edge2DeltaX = x3 - x1;
        edge2DeltaY = y3 - y1;
        edge3DeltaX = x3 - x2;
        edge3DeltaY = y3 - y2;

        if ((edge1DeltaX | edge2DeltaX | edge3DeltaX | edge1DeltaY | edge2DeltaY | edge3DeltaY) == 0) {
            fillClippedRect(x1, y1, 1, 1);
            return;
        }

        // Vertex 2 equal to vertex 1 or vertex 3 leaves the segment from 1 to 3; the next branch
        // covers vertex 1 equal to vertex 3.
        if ((edge1DeltaX | edge1DeltaY) == 0 || (edge3DeltaX | edge3DeltaY) == 0) {
            drawClippedLine(x1, y1, x3, y3);
        } else if ((edge2DeltaX | edge2DeltaY) == 0) {
            drawClippedLine(x1, y1, x2, y2);
        } else if ((edge1DeltaX | edge2DeltaX) == 0) {
            // All three vertices share one x. The XOR of two deltas is non-negative when they have
            // the same sign, so here vertex 2 lies between the others and 1 to 3 is the longest
            // span. The following tests pick the outer pair the same way.
            if ((y2 - y1 ^ y3 - y2) >= 0) {
                drawClippedLine(x1, y1, x3, y3);
            } else if ((y1 - y2 ^ y3 - y1) >= 0) {
                drawClippedLine(x2, y2, x3, y3);
            } else {
                drawClippedLine(x1, y1, x2, y2);
            }
        } else if (edge1DeltaX != 0 && edge2DeltaX != 0 && (edge1DeltaY << 8) / edge1DeltaX == (edge2DeltaY << 8) / edge2DeltaX) {
            if ((x2 - x1 ^ x3 - x2) >= 0) {
                drawClippedLine(x1, y1, x3, y3);
            } else if ((x1 - x2 ^ x3 - x1) >= 0) {
                drawClippedLine(x2, y2, x3, y3);
            } else {
                drawClippedLine(x1, y1, x2, y2);
            }
        } else {
            int mask, cornerMask;

            // Vertex outcodes are also kept in statics, which the clip helpers read to decide
            // which vertices to record in edgeVertices.
            vertex1Outcode = computeOutcode(x1, y1);
            vertex2Outcode = computeOutcode(x2, y2);
            vertex3Outcode = computeOutcode(x3, y3);

            if ((mask = vertex1Outcode | vertex2Outcode | vertex3Outcode) == 32) {
                // All vertices inside clip region
                graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
                return;
            }

            // Check if all vertices are in one quadrant — skip if so
            if ((mask & ~0xe) != 0
                    && (mask & ~0x380) != 0
                    && (mask & ~0x92) != 0
                    && (mask & ~0x248) != 0) {
                // Clip triangle against all four edges to get clipped polygon vertices
                bias = clipTop;             // top
                // Each call moves one clip line to the origin by subtracting its coordinate, so
                // the helpers only test against y = 0 or x = 0. bias must be set to the same
                // offset first, because the intersect methods add it back when they store points
                // in edgeVertices and test them with computeOutcode.
                int topHits = clipSegmentVertical(x1, y1 - clipTop, x2, y2 - clipTop, x3, y3 - clipTop, edgeTable[0]);
                bias = clipLeft;           // left
                int leftHits = clipSegmentHorizontal(x1 - clipLeft, y1, x2 - clipLeft, y2, x3 - clipLeft, y3, edgeTable[1]);
                bias = clipBottom;           // bottom
                int bottomHits = clipSegmentVertical(x1, y1 - clipBottom, x2, y2 - clipBottom, x3, y3 - clipBottom, edgeTable[2]);
                bias = clipRight;          // right
                int rightHits = clipSegmentHorizontal(x1 - clipRight, y1, x2 - clipRight, y2, x3 - clipRight, y3, edgeTable[3]);

                // Translate clipped edge coordinates back to screen space
                edgeTable[2][1] += clipBottom;
                edgeTable[2][3] += clipBottom;
                edgeTable[3][0] += clipRight;
                edgeTable[3][2] += clipRight;
                edgeTable[0][1] += clipTop;
                edgeTable[0][3] += clipTop;
                edgeTable[1][0] += clipLeft;
                edgeTable[1][2] += clipLeft;

                // Determine which clip rectangle corners lie inside the triangle
                cornerMask = 0;
                if (topHits > 256) {
                    if (edgeTable[0][0] == clipLeft || edgeTable[0][2] == clipLeft
                            || (edgeTable[0][0] - clipLeft ^ edgeTable[0][2] - clipLeft) < 0) {
                        cornerMask = 2;
                    }
                    if (edgeTable[0][0] == clipRight || edgeTable[0][2] == clipRight
                            || (edgeTable[0][0] - clipRight ^ edgeTable[0][2] - clipRight) < 0) {
                        cornerMask |= 4;
                    }
                } else if (topHits > 0) {
                    if (edgeTable[0][0] == clipLeft) {
                        cornerMask = 2;
                    } else if (edgeTable[0][0] == clipRight) {
                        cornerMask = 4;
                    }
                }

                if (bottomHits > 256) {
                    if (edgeTable[2][0] == clipLeft || edgeTable[2][2] == clipLeft
                            || (edgeTable[2][0] - clipLeft ^ edgeTable[2][2] - clipLeft) < 0) {
                        cornerMask |= 8;
                    }
                    if (edgeTable[2][0] == clipRight || edgeTable[2][2] == clipRight
                            || (edgeTable[2][0] - clipRight ^ edgeTable[2][2] - clipRight) < 0) {
                        cornerMask |= 16;
                    }
                } else if (bottomHits > 0) {
                    if (edgeTable[2][0] == clipLeft) {
                        cornerMask |= 8;
                    } else if (edgeTable[2][0] == clipRight) {
                        cornerMask |= 16;
                    }
                }

                // 30 is all four corner bits, meaning the triangle covers the whole clip
                // rectangle.
                if (cornerMask == 30) {
                    graphics.fillRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                }

                clipCount = 0;

                // Points are collected counterclockwise on screen: top edge right to left, left
                // edge top to bottom, bottom edge left to right, then right edge bottom to top,
                // with inside corners slotted between. The fan below depends on this order;
                // emitting any edge in the other direction yields a self-crossing polygon.
                if (topHits > 256) {
                    // Two crossings on the top edge
                    if ((cornerMask & 4) != 0) {
                        addClipPoint(clipRight, clipTop);
                    }

                    // Walk through edge[0] clipped points
                    if (edgeTable[0][0] > edgeTable[0][2]) {
                        if (edgeTable[0][0] >= clipLeft && edgeTable[0][0] <= clipRight) {
                            addClipPoint(edgeTable[0][0], edgeTable[0][1]);
                        }
                        if (edgeTable[0][2] >= clipLeft && edgeTable[0][2] <= clipRight) {
                            addClipPoint(edgeTable[0][2], edgeTable[0][3]);
                        }
                    } else {
                        if (edgeTable[0][2] >= clipLeft && edgeTable[0][2] <= clipRight) {
                            addClipPoint(edgeTable[0][2], edgeTable[0][3]);
                        }
                        if (edgeTable[0][0] >= clipLeft && edgeTable[0][0] <= clipRight) {
                            addClipPoint(edgeTable[0][0], edgeTable[0][1]);
                        }
                    }

                    if ((cornerMask & 2) != 0) {
                        addClipPoint(clipLeft, clipTop);
                    }
                } else if (topHits > 0 && edgeTable[0][0] >= clipLeft && edgeTable[0][0] <= clipRight) {
                    addClipPoint(edgeTable[0][0], edgeTable[0][1]);
                }

                // Edge[1] points (left side, vertical)
                if (leftHits > 256) {
                    if (edgeTable[1][1] > edgeTable[1][3]) {
                        if (edgeTable[1][3] >= clipTop && edgeTable[1][3] <= clipBottom) {
                            addClipPoint(edgeTable[1][2], edgeTable[1][3]);
                        }
                        if (edgeTable[1][1] >= clipTop && edgeTable[1][1] <= clipBottom) {
                            addClipPoint(edgeTable[1][0], edgeTable[1][1]);
                        }
                    } else {
                        if (edgeTable[1][1] >= clipTop && edgeTable[1][1] <= clipBottom) {
                            addClipPoint(edgeTable[1][0], edgeTable[1][1]);
                        }
                        if (edgeTable[1][3] >= clipTop && edgeTable[1][3] <= clipBottom) {
                            addClipPoint(edgeTable[1][2], edgeTable[1][3]);
                        }
                    }

                    if ((cornerMask & 8) != 0) {
                        addClipPoint(clipLeft, clipBottom);
                    }
                } else if (leftHits > 0 && edgeTable[1][1] >= clipTop && edgeTable[1][1] <= clipBottom) {
                    addClipPoint(edgeTable[1][0], edgeTable[1][1]);
                }

                // Edge[2] points (bottom edge)
                if (bottomHits > 256) {
                    if (edgeTable[2][0] > edgeTable[2][2]) {
                        if (edgeTable[2][2] >= clipLeft && edgeTable[2][2] <= clipRight) {
                            addClipPoint(edgeTable[2][2], edgeTable[2][3]);
                        }
                        if (edgeTable[2][0] >= clipLeft && edgeTable[2][0] <= clipRight) {
                            addClipPoint(edgeTable[2][0], edgeTable[2][1]);
                        }
                    } else {
                        if (edgeTable[2][0] >= clipLeft && edgeTable[2][0] <= clipRight) {
                            addClipPoint(edgeTable[2][0], edgeTable[2][1]);
                        }
                        if (edgeTable[2][2] >= clipLeft && edgeTable[2][2] <= clipRight) {
                            addClipPoint(edgeTable[2][2], edgeTable[2][3]);
                        }
                    }

                    if ((cornerMask & 16) != 0) {
                        addClipPoint(clipRight, clipBottom);
                    }
                } else if (bottomHits > 0 && edgeTable[2][0] >= clipLeft && edgeTable[2][0] <= clipRight) {
                    addClipPoint(edgeTable[2][0], edgeTable[2][1]);
                }

                // Right edge points (edge[3])
                if (rightHits > 256) {
                    if (edgeTable[3][1] > edgeTable[3][3]) {
                        if (edgeTable[3][1] >= clipTop && edgeTable[3][1] <= clipBottom) {
                            addClipPoint(edgeTable[3][0], edgeTable[3][1]);
                        }
                        if (edgeTable[3][3] >= clipTop && edgeTable[3][3] <= clipBottom) {
                            addClipPoint(edgeTable[3][2], edgeTable[3][3]);
                        }
                    } else {
                        if (edgeTable[3][3] >= clipTop && edgeTable[3][3] <= clipBottom) {
                            addClipPoint(edgeTable[3][2], edgeTable[3][3]);
                        }
                        if (edgeTable[3][1] >= clipTop && edgeTable[3][1] <= clipBottom) {
                            addClipPoint(edgeTable[3][0], edgeTable[3][1]);
                        }
                    }
                } else if (rightHits > 0 && edgeTable[3][1] >= clipTop && edgeTable[3][1] <= clipBottom) {
                    addClipPoint(edgeTable[3][0], edgeTable[3][1]);
                }

                // Triangulate clipped polygon
                for (int i = 1; i < clipCount - 1; i++) {
                    graphics.fillTriangle(
                            clipPoints[0], clipPoints[1],
                            clipPoints[i << 1], clipPoints[(i << 1) + 1],
                            clipPoints[(i + 1) << 1], clipPoints[((i + 1) << 1) + 1]);
                }

                // Partially-clipped path: collect original vertices that are inside
                clipCount = 0;

                // Check each original vertex — add it to clipPoints if fully inside the clip rect
                int insideFlags = 0;
                if (vertex1Outcode == 32 && x1 != clipLeft && y1 != clipTop
                        && x1 != clipRight && y1 != clipBottom) {
                    addClipPoint(x1, y1);
                    insideFlags = 1;
                }
                if (vertex2Outcode == 32 && x2 != clipLeft && y2 != clipTop
                        && x2 != clipRight && y2 != clipBottom) {
                    addClipPoint(x2, y2);
                    insideFlags = insideFlags << 8 | 2;
                }
                if (vertex3Outcode == 32 && x3 != clipLeft && y3 != clipTop
                        && x3 != clipRight && y3 != clipBottom) {
                    addClipPoint(x3, y3);
                    insideFlags = insideFlags << 8 | 3;
                }

                if (insideFlags == 0) return;

                // Pick the two edges meeting at the vertex that is alone on its side of the clip rect
                int edgeA, edgeB;
                // insideFlags packs the ids of strictly inside vertices one per byte, the latest
                // in the lowest byte. For example, vertices 1 and 3 give 1 << 8 | 3 = 259. All
                // three cannot be inside here, because that case returned earlier. The default
                // therefore covers 1 (only vertex 1) and 515 (vertices 2 and 3). Edge 1 joins
                // vertices 1 and 2, edge 2 joins 1 and 3, and edge 3 joins 2 and 3.
                switch (insideFlags) {
                    case 3:   // only vertex 3 inside
                    case 258:  // vertices 1 and 2 inside
                        edgeA = 3;
                        edgeB = 2;
                        break;
                    case 2:   // only vertex 2 inside
                    case 259:  // vertices 1 and 3 inside
                        edgeA = 3;
                        edgeB = 1;
                        break;
                    default:  // vertex 1 alone on its side
                        edgeA = 2;
                        edgeB = 1;
                        break;
                }
                // edgeVertices holds, for each edge id, the point where that edge meets a clip line
                // inside the rectangle, at indices 2*id-2 and 2*id-1. The intersect methods write
                // it only when the hit passes computeOutcode as inside.
                addClipPoint(edgeVertices[(edgeA << 1) - 2], edgeVertices[(edgeA << 1) - 1]);
                addClipPoint(edgeVertices[(edgeB << 1) - 2], edgeVertices[(edgeB << 1) - 1]);

                if (clipCount == 2) {
                    graphics.drawLine(clipPoints[0], clipPoints[1], clipPoints[2], clipPoints[3]);
                } else if (clipCount > 2) {
                    for (int i = 1; i < clipCount - 1; i++) {
                        graphics.fillTriangle(
                                clipPoints[0], clipPoints[1],
                                clipPoints[i << 1], clipPoints[(i << 1) + 1],
                                clipPoints[(i + 1) << 1], clipPoints[((i + 1) << 1) + 1]);
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the triangle does not meet the line y = 0. When one point was stored in
     * result[0..1], it returns the id (1 to 3) of the crossing edge. When two points fill
     * result[0..3], it returns first id | second id << 8; for example, 770 is 2 | 3 << 8. An edge
     * lying on the line has its two vertices stored directly, and edgeVertices gets those whose
     * outcode is 32. A horizontal edge off the line is skipped, and the other two edges are tested
     * only if the remaining vertex is across or on the line.
     */
    private static int clipSegmentVertical(int x1, int y1, int x2, int y2, int x3, int y3, int[] result) {
        if (edge1DeltaY == 0) {
            if (y1 == 0) {
                result[0] = x1;
                result[1] = y1;
                result[2] = x2;
                result[3] = y2;
                if (vertex1Outcode == 32) {
                    edgeVertices[2] = x1;
                    edgeVertices[3] = y1 + bias;
                }
                if (vertex2Outcode == 32) {
                    edgeVertices[4] = x2;
                    edgeVertices[5] = y2 + bias;
                }
                return 770;
            } else if ((y1 ^ y3) < 0 || y3 == 0) {
                return intersectVertical(3, x2, y2, intersectVertical(2, x1, y1, 0, result), result);
            }
        } else if (edge2DeltaY == 0) {
            if (y3 == 0) {
                result[0] = x1;
                result[1] = y1;
                result[2] = x3;
                result[3] = y3;
                if (vertex1Outcode == 32) {
                    edgeVertices[0] = x1;
                    edgeVertices[1] = y1 + bias;
                }
                if (vertex3Outcode == 32) {
                    edgeVertices[4] = x3;
                    edgeVertices[5] = y3 + bias;
                }
                return 769;
            } else if ((y2 ^ y3) < 0 || y2 == 0) {
                return intersectVertical(3, x2, y2, intersectVertical(1, x1, y1, 0, result), result);
            }
        } else {
            if (edge3DeltaY != 0) {
                // No edge is horizontal: test all three edges
                return intersectVertical(3, x2, y2, intersectVertical(2, x1, y1, intersectVertical(1, x1, y1, 0, result), result), result);
            } else if (y3 == 0) {
                result[0] = x2;
                result[1] = y2;
                result[2] = x3;
                result[3] = y3;
                if (vertex2Outcode == 32) {
                    edgeVertices[0] = x2;
                    edgeVertices[1] = y2 + bias;
                }
                if (vertex3Outcode == 32) {
                    edgeVertices[2] = x3;
                    edgeVertices[3] = y3 + bias;
                }
                return 513;
            } else if ((y1 ^ y2) < 0 || y1 == 0) {
                return intersectVertical(2, x1, y1, intersectVertical(1, x1, y1, 0, result), result);
            }
        }
        return 0;
    }

    /**
     * Mirror of clipSegmentVertical for the line x = 0, with x and y swapped throughout.
     */
    private static int clipSegmentHorizontal(int x1, int y1, int x2, int y2, int x3, int y3, int[] result) {
        if (edge1DeltaX == 0) {
            if (x1 == 0) {
                result[0] = x1;
                result[1] = y1;
                result[2] = x2;
                result[3] = y2;
                if (vertex1Outcode == 32) {
                    edgeVertices[2] = x1 + bias;
                    edgeVertices[3] = y1;
                }
                if (vertex2Outcode == 32) {
                    edgeVertices[4] = x2 + bias;
                    edgeVertices[5] = y2;
                }
                return 770;
            } else if ((x1 ^ x3) < 0 || x3 == 0) {
                return intersectHorizontal(3, x2, y2, intersectHorizontal(2, x1, y1, 0, result), result);
            }
        } else if (edge2DeltaX == 0) {
            if (x3 == 0) {
                result[0] = x1;
                result[1] = y1;
                result[2] = x3;
                result[3] = y3;
                if (vertex1Outcode == 32) {
                    edgeVertices[0] = x1 + bias;
                    edgeVertices[1] = y1;
                }
                if (vertex3Outcode == 32) {
                    edgeVertices[4] = x3 + bias;
                    edgeVertices[5] = y3;
                }
                return 769;
            } else if ((x2 ^ x3) < 0 || x2 == 0) {
                return intersectHorizontal(3, x2, y2, intersectHorizontal(1, x1, y1, 0, result), result);
            }
        } else {
            if (edge3DeltaX != 0) {
                return intersectHorizontal(3, x2, y2, intersectHorizontal(2, x1, y1, intersectHorizontal(1, x1, y1, 0, result), result), result);
            } else if (x3 == 0) {
                result[0] = x2;
                result[1] = y2;
                result[2] = x3;
                result[3] = y3;
                if (vertex2Outcode == 32) {
                    edgeVertices[0] = x2 + bias;
                    edgeVertices[1] = y2;
                }
                if (vertex3Outcode == 32) {
                    edgeVertices[2] = x3 + bias;
                    edgeVertices[3] = y3;
                }
                return 513;
            } else if ((x1 ^ x2) < 0 || x1 == 0) {
                return intersectHorizontal(2, x1, y1, intersectHorizontal(1, x1, y1, 0, result), result);
            }
        }
        return 0;
    }

    /**
     * Finds where edge id crosses y = 0, starting from the vertex passed in: edges 1 and 2 start
     * at vertex 1, edge 3 at vertex 2. hitX uses truncating integer division. For example, origX
     * 10, origY -4 and edge delta (6, 8) give 10 - 6 * -4 / 8 = 13. The previous result is passed
     * as hitEdges, so the nested calls test edges in the order 1, 2, 3.
     */
    private static int intersectVertical(int id, int origX, int origY, int hitEdges, int[] result) {
        int endX = origX, endY = origY;
        boolean steep = false;

        switch (id) {
            case 1:
                if (edge1DeltaY == 0) return hitEdges;
                if (edge1DeltaX == 0) {
                    hitX = origX;
                } else {
                    hitX = origX - edge1DeltaX * origY / edge1DeltaY;
                }
                hitY = 0;
                endX = origX + edge1DeltaX;
                endY = origY + edge1DeltaY;
                steep = (edge1DeltaY >= 0 ? edge1DeltaY : -edge1DeltaY) > (edge1DeltaX >= 0 ? edge1DeltaX : -edge1DeltaX);
                break;
            case 2:
                if (edge2DeltaY == 0) return hitEdges;
                if (edge2DeltaX == 0) {
                    hitX = origX;
                } else {
                    hitX = origX - edge2DeltaX * origY / edge2DeltaY;
                }
                hitY = 0;
                endX = origX + edge2DeltaX;
                endY = origY + edge2DeltaY;
                steep = (edge2DeltaY >= 0 ? edge2DeltaY : -edge2DeltaY) > (edge2DeltaX >= 0 ? edge2DeltaX : -edge2DeltaX);
                break;
            case 3:
                if (edge3DeltaY == 0) return hitEdges;
                if (edge3DeltaX == 0) {
                    hitX = origX;
                } else {
                    hitX = origX - edge3DeltaX * origY / edge3DeltaY;
                }
                hitY = 0;
                endX = origX + edge3DeltaX;
                endY = origY + edge3DeltaY;
                steep = (edge3DeltaY >= 0 ? edge3DeltaY : -edge3DeltaY) > (edge3DeltaX >= 0 ? edge3DeltaX : -edge3DeltaX);
                break;
        }

        // Steep edges are tested on their y range, flat ones on their x range
        if (steep && (origY == 0 || endY == 0 || (origY ^ endY) < 0)
                || !steep && (hitX == origX || hitX == endX || (hitX - origX ^ endX - hitX) >= 0)) {
            if (computeOutcode(hitX, hitY + bias) == 32) {
                edgeVertices[(id << 1) - 2] = hitX;
                edgeVertices[(id << 1) - 1] = hitY + bias;
            }
            // Once two hits are stored, later crossings are ignored, though edgeVertices is still
            // updated above.
            if (hitEdges > 255) {
                return hitEdges;
            }
            if (hitEdges == 0) {
                result[0] = hitX;
                result[1] = hitY;
                return id;
            }
            // A second hit with the same x as the first is dropped, so a crossing at a vertex
            // shared by two edges is stored once.
            if (result[0] != hitX) {
                result[2] = hitX;
                result[3] = hitY;
                return hitEdges | id << 8;
            }
        }
        return hitEdges;
    }

    /**
     * Mirror of intersectVertical for x = 0: hitY = origY - dy * origX / dx, with the same packing
     * of hitEdges.
     */
    private static int intersectHorizontal(int id, int origX, int origY, int hitEdges, int[] result) {
        int endX = origX, endY = origY;
        boolean steep = false;

        switch (id) {
            case 1:
                if (edge1DeltaX == 0) return hitEdges;
                if (edge1DeltaY == 0) {
                    hitY = origY;
                } else {
                    hitY = origY - edge1DeltaY * origX / edge1DeltaX;
                }
                hitX = 0;
                endX = origX + edge1DeltaX;
                endY = origY + edge1DeltaY;
                steep = (edge1DeltaX >= 0 ? edge1DeltaX : -edge1DeltaX) > (edge1DeltaY >= 0 ? edge1DeltaY : -edge1DeltaY);
                break;
            case 2:
                if (edge2DeltaX == 0) return hitEdges;
                if (edge2DeltaY == 0) {
                    hitY = origY;
                } else {
                    hitY = origY - edge2DeltaY * origX / edge2DeltaX;
                }
                hitX = 0;
                endX = origX + edge2DeltaX;
                endY = origY + edge2DeltaY;
                steep = (edge2DeltaX >= 0 ? edge2DeltaX : -edge2DeltaX) > (edge2DeltaY >= 0 ? edge2DeltaY : -edge2DeltaY);
                break;
            case 3:
                if (edge3DeltaX == 0) return hitEdges;
                if (edge3DeltaY == 0) {
                    hitY = origY;
                } else {
                    hitY = origY - edge3DeltaY * origX / edge3DeltaX;
                }
                hitX = 0;
                endX = origX + edge3DeltaX;
                endY = origY + edge3DeltaY;
                steep = (edge3DeltaX >= 0 ? edge3DeltaX : -edge3DeltaX) > (edge3DeltaY >= 0 ? edge3DeltaY : -edge3DeltaY);
                break;
        }

        // Flat edges are tested on their x range, steep ones on their y range
        if (steep && (origX == 0 || endX == 0 || (origX ^ endX) < 0)
                || !steep && (hitY == origY || hitY == endY || (hitY - origY ^ endY - hitY) >= 0)) {
            if (computeOutcode(hitX + bias, hitY) == 32) {
                edgeVertices[(id << 1) - 2] = hitX + bias;
                edgeVertices[(id << 1) - 1] = hitY;
            }
            if (hitEdges > 255) {
                return hitEdges;
            }
            if (hitEdges == 0) {
                result[0] = hitX;
                result[1] = hitY;
                return id;
            }
            // The duplicate check here is on y, since every hit on x = 0 has the same x.
            if (result[1] != hitY) {
                result[2] = hitX;
                result[3] = hitY;
                return hitEdges | id << 8;
            }
        }
        return hitEdges;
    }

    public static void drawAnimFrame(int anim, int progress, int x, int y, int transformIndex) {
        // Zero or negative progress draws nothing, and values above 4096 are clamped to the last
        // frame.
        if (progress <= 0) {
            return;
        }
        // progress is given in 1/4096 of the whole animation
        if (progress > 4096) {
            progress = 4096;
        }
        // progress 1..4096 maps onto frames 0..len-1. With 8 frames, 512 gives (4096 - 1) >> 12 =
        // 0, 513 gives 1 and 4096 gives 7. The -1 keeps 4096 from indexing one past the last
        // frame.
        int frame = frameImages[anim].length * progress - 1 >> 12;
        int offset = frame << 1;
        // The header holds two signed byte offsets per frame, x then y, added to the draw
        // position.
        byte[] header = frameHeaders[anim];
        int drawX = x + header[offset];
        int drawY = y + header[offset + 1];
        Image image = frameImages[anim][frame];
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), GameTables.transforms[transformIndex], drawX, drawY, 20);
    }

    private static void buildSpriteFrames(int slot, int spriteIndex, int frame, int steps) {
        buildScaledFrames(slot, spriteIndex, frame, false, steps);
    }

   // Renders one sprite frame into an RGB buffer and builds a series of scaled images from it,
   // together with the scaled offset of each image.
   private static void buildScaledFrames(int slot, int spriteIndex, int frame, boolean useAlt, int steps) {
      TextRenderer sprite;
      if (useAlt) {
         sprite = alternateSprites[spriteIndex];
      } else {
         sprite = sprites[spriteIndex];
      }
      int[] bounds = new int[4];
      sprite.getFrameRect(bounds, frame, 0, 0, 0);
      int left = bounds[0];
      int top = bounds[1];
      int width = bounds[2] - bounds[0];
      int height = bounds[3] - bounds[1];
      int[] frameRgb = new int[width * height];
      byte partCount = sprite.layout.partCounts[frame];
      int part = sprite.layout.partStarts[frame];
      for (int partNo = 0; partNo < partCount; partNo++) {
         byte item = sprite.layout.itemIndex[part];
         int partX = sprite.layout.itemX[part] - left;
         int partY = sprite.layout.itemY[part] - top;
         byte itemFlags = sprite.layout.itemFlags[part];
         short itemWidth = sprite.layout.itemWidths[item];
         short itemHeight = sprite.layout.itemHeights[item];
         int flipX = (itemFlags & 1) != 0 ? 1 : 0;
         int flipY = (itemFlags & 2) != 0 ? 1 : 0;
         if (sprite.layout.modulePixels != null) {
            sprite.layout.decodeModule(item);
         } else if (sprite.layout.moduleImages != null && sprite.layout.moduleImages[sprite.layout.index] != null && sprite.layout.moduleImages[sprite.layout.index][item] != null) {
            readImageRows(sprite.layout.moduleImages[sprite.layout.index][item], pixelBuffer, 0, itemWidth, 0, 0, itemWidth, itemHeight);
         }
         int src = 0;
         int row;
         short rowEnd;
         int rowStep;
         if (flipY != 0) {
            row = itemHeight - 1;
            rowEnd = -1;
            rowStep = -1;
         } else {
            row = 0;
            rowEnd = itemHeight;
            rowStep = 1;
         }
         for (; row != rowEnd; row += rowStep) {
            // Part coordinates are relative to the frame bounds, so the top-left of the bounds
            // maps to index 0.
            int dst = (partY + row) * width + partX;
            if (flipX == 0) {
               int remaining = itemWidth;
               while (true) {
                  int count = remaining;
                  remaining = count - 1;
                  if (count <= 0) {
                     break;
                  }
                  // Only pixels with a nonzero alpha byte are copied, so transparent item pixels
                  // leave the zero-filled frameRgb entry as it is and overlapping parts keep what
                  // lies beneath.
                  if ((pixelBuffer[src] & ~0xffffff) != 0) {
                     frameRgb[dst] = pixelBuffer[src];
                  }
                  src++;
                  dst++;
               }
            } else {
               // A mirrored row is read backwards: src jumps to the row's last pixel, reads
               // leftwards, then src++ lands on the next row's start. With itemWidth 8 and src 0,
               // it reads 7 down to 0 and ends at 8.
               src += itemWidth - 1;
               for (int col = 0; col < itemWidth; col++) {
                  if ((pixelBuffer[src - col] & ~0xffffff) != 0) {
                     frameRgb[dst] = pixelBuffer[src - col];
                  }
                  dst++;
               }
               src++;
            }
         }
         part++;
      }
      // Two bytes per step: the scaled x offset, then the scaled y offset.
      byte[] offsets = new byte[steps << 1];
      Image[] images = new Image[steps];
      for (int step = 0; step < steps; step++) {
         // The scale grows linearly to full size at the last step. With steps 4, step 1 gives half
         // of toFixed(1), and step 3 gives exactly toFixed(1).
         int scale = GameCanvas.toFixed(step + 1) / steps;
         int scaledWidth = GameCanvas.fromFixed(width * scale);
         int scaledHeight = GameCanvas.fromFixed(height * scale);
         // Each image is kept at least 1x1 so that createRGBImage is never given an empty size,
         // even at small scales.
         if (scaledWidth < 1) {
            scaledWidth = 1;
         }
         if (scaledHeight < 1) {
            scaledHeight = 1;
         }
         // Offsets are stored as bytes, so scaled left and top values outside -128..127 wrap
         // around.
         offsets[step << 1] = (byte) GameCanvas.fromFixed(left * scale);
         offsets[(step << 1) + 1] = (byte) GameCanvas.fromFixed(top * scale);
         for (int y = 0; y < scaledHeight; y++) {
            for (int x = 0; x < scaledWidth; x++) {
               // Nearest-neighbour sampling is done about the centre of the image. The clamps
               // below keep every sample inside the frame when rounding pushes it past an edge.
               int srcX = GameCanvas.toFixed(x - (scaledWidth >> 1)) / scale + (width >> 1);
               int srcY = GameCanvas.toFixed(y - (scaledHeight >> 1)) / scale + (height >> 1);
               if (srcX < 0) {
                  srcX = 0;
               }
               if (srcX >= width) {
                  srcX = width - 1;
               }
               if (srcY < 0) {
                  srcY = 0;
               }
               if (srcY >= height) {
                  srcY = height - 1;
               }
               int color = frameRgb[srcX + srcY * width];
               // pixelBuffer is reused as scratch for each scaled image, so scaledWidth *
               // scaledHeight must not exceed its length (3000 from initGame).
               pixelBuffer[x + y * scaledWidth] = color;
            }
         }
         images[step] = Image.createRGBImage(pixelBuffer, scaledWidth, scaledHeight, true);
      }
      frameImages[slot] = images;
      frameHeaders[slot] = offsets;
   }

   private static void requestClearSoundCache() {
      clearSoundCacheRequested = true;
   }

   private static void requestUnloadTrack(int track) {
      pendingTrack = track;
      clearCachedSoundRequested = true;
   }

   public static void requestClosePlayer() {
      closePlayerRequested = true;
   }

   private static void loadSound(int track) {
      // Each track's data is read only once and then kept for later calls.
      if (soundData[track] == null) {
         soundData[track] = GameCanvas.readEntry(track);
      }
   }

   private static void requestReloadSounds() {
      reloadSoundsRequested = true;
   }

   public static void requestTrackOnce(int track) {
      pendingTrack = track;
      pendingLoops = 1;
      playSoundRequested = true;
   }

   public static void requestMusicStop() {
      stopPlayerRequested = true;
   }

   private static void playTrack(int track) {
      // Playback happens only while soundEnabled is true, and menu item 0 toggles that flag.
      if (!soundEnabled) {
         return;
      }
      // Track numbers outside 0..13 are ignored.
      if (track >= 0 && track < 14) {
         if (soundData != null && soundData[track] != null) {
            // 400 and 300 are the MMAPI STARTED and PREFETCHED states. A track that is already
            // playing is not restarted, except track 2, which always restarts.
            if (currentTrack != 2 && currentTrack == track && currentTrack != -1 && musicPlayer != null && musicPlayer.getState() == 400) {
               return;
            }
            // While track 12 or 13 is playing, requests for tracks 5 and 6 are dropped.
            if (currentTrack != 12 && currentTrack != 13 || track != 6 && track != 5 || musicPlayer == null || musicPlayer.getState() != 400) {
               try {
                  if (musicPlayer != null) {
                     if (musicPlayer.getState() == 400) {
                        // The player is stopped and deallocated before it is closed, following the
                        // player state order.
                        musicPlayer.stop();
                     }
                     if (musicPlayer.getState() == 300) {
                        musicPlayer.deallocate();
                     }
                     currentTrack = -1;
                     musicPlayer.close();
                     musicPlayer = null;
                  }
                  currentTrack = track;
                  ByteArrayInputStream stream = new ByteArrayInputStream(soundData[track]);
                  // the first two tracks are sampled sounds, the rest are MIDI
                  if (track < 2) {
                     musicPlayer = Manager.createPlayer(stream, "audio/x-wav");
                     musicPlayer.realize();
                     musicPlayer.prefetch();
                  } else {
                     musicPlayer = Manager.createPlayer(stream, "audio/midi");
                     musicPlayer.realize();
                     musicPlayer.prefetch();
                  }
                  VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
                  if (muted) {
                     // When muted, the volume is set to level 1 rather than 0.
                     control.setLevel(1);
                  } else {
                     control.setLevel(100);
                  }
                  musicPlayer.setLoopCount(1);
                  musicPlayer.start();
                  Thread.sleep(5L);
                  return;
               } catch (Exception e1) {
                  return;
               }
            }
            return;
         }
         return;
      }
   }

   private static void initGame() throws Exception {
      musicPending = true;
      finalLapMusicPending = true;
      ready = false;
      slowMotionTimer = 0;
      slowMotion = false;
      raceFinished = true;
      sprites = new TextRenderer[20];
      alternateSprites = new TextRenderer[1];
      menuSprites = new TextRenderer[1];
      pixelBuffer = new int[3000];
      // Layout shares this same array, so anything it keeps there is overwritten when
      // buildScaledFrames uses pixelBuffer as scratch.
      Layout.buffer=pixelBuffer;
      vibrationEnabled = true;
      raceSelection = new byte[3];
      cursor = new int[10];
      dirtyRows = new boolean[10];
      stateStack = new int[10];
      inMenu = true;
      GameCanvas.loadTextPack("/TEXT", 1);
      soundEnabled = false;
      resetKeys();
      bestTimes = new int[9];
      bestScores = new int[9];
      bestTimes = new int[9];
      carUnlocked = new int[14];
      trackUnlocked = new int[9];
      tracksCompleted = new boolean[9];
      championshipCar = 0;
      singleRaceCar = 0;
      maxStreak = 0;
      currentSlot = 0;
      loadRecords();

   }

   private static void loadPlayerSprites() throws Exception {
      GameCanvas.openPack("/6");

      loadSprite(bikeSpriteSlot, false);
      sprites[bikeSpriteSlot].setIndex(bikePalette);
      loadSprite(riderSpriteSlot, false);
      sprites[riderSpriteSlot].setIndex(bikePalette);
      loadSprite(7, true);
      sprites[bikeSpriteSlot].setIndex(bikePalette);
      sprites[bikeSpriteSlot].buildModules(bikePalette, 0, -1, -1);
      sprites[4].reset();
      sprites[riderSpriteSlot].setIndex(bikePalette);
      sprites[riderSpriteSlot].buildModules(bikePalette, 0, -1, -1);
      sprites[5].reset();
      sprites[7].buildModules(0, 0, -1, -1);
      sprites[7].reset();
      // Actor reads these shared fields, so releasePlayerSprites clears them when it unloads the
      // same sprites.
      Actor.primarySprite = sprites[bikeSpriteSlot];
      Actor.secondarySprite = sprites[riderSpriteSlot];
      Actor.tertiarySprite = sprites[7];
      GameCanvas.closePack();
   }

   private static void releasePlayerSprites() {
      unloadSprite(bikeSpriteSlot);
      unloadSprite(riderSpriteSlot);
      unloadSprite(7);
      Actor.tertiarySprite = null;
      Actor.primarySprite = null;
      Actor.secondarySprite = null;
   }

   // Rotates the square source buffer around its centre into the target buffer (fixed point, 12 bits).
   private static void rotateBuffer(int angle) {
      // Nothing is rotated unless a cursor exists and the player is not dead.
      if (hasCursor && !player.dead) {
         int center = bufferWidth >> 1;
         int cos = GameCanvas.cos(angle);
         int sin = GameCanvas.sin(angle);
         for (int x = 0; x < bufferWidth; x++) {
            for (int y = 0; y < bufferHeight; y++) {
               // Inverse mapping: each target pixel samples its rotated source position. The
               // centre is taken from bufferWidth alone, so the buffers must be square.
               int srcX = center + ((x - center) * cos + (y - center) * sin >> 12);
               int srcY = center + ((y - center) * cos - (x - center) * sin >> 12);
               // Target pixels whose source falls outside the buffer keep their previous value.
               if (srcX >= 0 && srcY >= 0 && srcX < bufferWidth && srcY < bufferHeight) {
                  rotatedPixels[y * bufferWidth + x] = rotateSource[srcY * bufferWidth + srcX];
               }
            }
         }
      }
   }

   private static int slopeBetween(int from, int to) {
      int fromY = sections[from][1];
      int fromX = sections[from][0];
      int toY = sections[to][1];
      int toX = sections[to][0];
      // Equal x values make the divisor zero, and integer division then throws
      // ArithmeticException.
      return shiftFixed(toY - fromY, 0, 10) / wrappedDelta(toX, fromX);
   }

   private static int stepBetween(int from, int to) {
      int fromX = sections[from][0];
      int toX = sections[to][0];
      // As in slopeBetween, the two entries must have different x values.
      return GameCanvas.toFixed(255) / wrappedDelta(toX, fromX);
   }

   private static boolean handleSelect(int selection) {
      // The result is false unless key 5 or 18 is held.
      return isKeyPressed(5) || isKeyPressed(18) ? handleMenuAction(selection) : false;
   }

   private static int wrappedDelta(int a, int b) {
      return wrapSigned(a) - wrapSigned(b);
   }

   // Maps values in the upper half of the range to negative values.
   private static int wrapSigned(int value) {
      // With blockCount 360, half is 180. The value 270 becomes -(180 - 90) = -90, 359 becomes -1,
      // and 180 becomes -180.
      int half = blockCount >> 1;
      if (value >= half) {
         return -(half - value % half);
      }
      return value;
   }

   private static void drawMenu() {
      // After a state change the cursor returns to the first item, except in resumed frames.
      if (stateEntered) {
         if (!resumedThisFrame) {
            cursor[0] = 0;
         }

         stateEntered = false;
      }

      if (messageBuffer == null) {
         messageBuffer = new StringBuffer();
      }

      graphics.setColor(0);
      fillClippedRect(0, 0, 132, 176);
      drawFooter();
      drawTitleBanner(21);
      drawCaption(3);
      // Rows are 25 pixels apart starting at 44, and the highlight sits 5 above its row: row 1
      // gives 64.
      drawHeader(66, 44 + cursor[0] * 25 - 5);
      drawSoftkeys(3);
      messageBuffer.delete(0, messageBuffer.length());
      messageBuffer.append(getString(pageIds[0]));
      // The first item's label ends with string 86 or 87, depending on soundEnabled.
      messageBuffer.append(getString(soundEnabled ? 86 : 87));
      menuSprites[0].setIndex(cursor[0] == 0 ? 1 : 0);
      drawTextAt(messageBuffer.toString(), 0, 66, 44, 17);
      menuSprites[0].setIndex(cursor[0] == 1 ? 1 : 0);
      drawTextAt(getString(81), 0, 66, 69, 17);
      moveTarget(cursorX, 29 + cursor[0] * 14);
      if (cursor[0] != 3) {
         if (isKeyPressed(3)) {
            handleMenuAction(cursor[0]);
         } else if (isKeyPressed(4)) {
            handleMenuAction(cursor[0]);
         }
      }

      // Key 19 leaves the menu before navigation is handled for this frame.
      if (isKeyPressed(19)) {
         setState(14);
      } else if (updateCursor(0, pageIds.length, true, true)) {
         handleSelect(cursor[0]);
      }

   }

   private static boolean handleMenuAction(int menuItem) {
      switch(menuItem) {
         case 0:
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
               playTrack(5);
            } else {
               requestMusicStop();
            }
            break;
         case 1:
            setStateDeferred(61, 16);
      }

      // The result is true for any item, including items without an action.
      return true;
   }

    public final void runFrame()
        throws Exception
    {
        // The frame is advanced before the step time is read, so stepTime reflects this frame.
        updateFrame();
        if (resumedThisFrame)
        {
            // The resumed frame uses a fixed step instead of the measured time, so the frame
            // after a pause advances a known amount.
            stepTime = 341;
        } else
        {
            stepTime = toSeconds(GameCanvas.elapsedMs);
        }
        // Pausing is possible from the race states
        if (screenState >= 54 && screenState <= 57 && !raceFinished && (resumedThisFrame || isKeyPressed(18) && screenState != 56))
        {
            // The race state is remembered so that state 26 can return to it.
            pausedState = screenState;
            setState(27);
            // Keys are cleared so the pause key is not read again by the pause menu.
            resetKeys();
        }
        switch (screenState)
        {
            case -1:
                GameCanvas.exitApp();
                break;

            case 0:
                // Shutdown runs over three frames: a black screen, then the save, then exit unless
                // keepRunning is set.
                if (subState == 0)
                {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 132, 176);
                    subState++;
                } else
                if (subState == 1)
                {
                    saveRecords();
                    subState++;
                } else
                if (!keepRunning)
                {
                    setState(-1);
                }
                break;

            case 1:
                fillClippedRect(0, 0, 132, 176);
                // Assets load on the second frame; the first frame only clears the screen.
                if (subState == 1)
                {
                    initGame();
                    openPack("/6");
                    loadSprite(15, false);
                    sprites[15].buildModules(0, 0, -1, -1);
                    sprites[15].reset();
                    loadSprite(14, false);
                    sprites[14].buildModules(0, 0, -1, -1);
                    closePack();
                    setState(2);
                    subState = 3;
                }
                subState++;
                break;

            case 2:
            {
                if (subState == 0)
                {
                    GameCanvas.graphics.setColor(16777215);
                    fillClippedRect(0, 0, 132, 176);
                    splashTimer = 0;
                    subState++;
                }

                // While the splash animation runs (splashTimer below 20), progress is pulled back
                // to 0, so no loading step runs. The first step runs on the 21st frame. Steps 8 to
                // 13 do nothing, and the final block runs when progress reaches 14, on about the
                // 34th frame.
                if (splashTimer < 20)
                {
                    progress = 0;
                }

                splashTimer++;
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                Actor.drawSpriteProgress(sprites[15], 0, 66, 88, splashTimer, 20);
                // Loading is spread over several frames
                switch (progress)
                {
                    case 1:
                        try
                        {
                            loadRecords();
                        }
                        catch (Exception exception)
                        {
                            // If the stored records cannot be read, defaults are created and
                            // written straight away so the next launch finds valid data.
                            initRms();
                            saveRecords();
                        }
                        break;

                    case 2:
                        GameCanvas.loadPackData("/1", 0, 1);
                        break;

                    case 3:
                        openPack("/4");
                        break;

                    case 4:
                        loadFonts();
                        break;

                    case 5:
                        closePack();
                        break;

                    case 6:
                        openPack("/7");
                        break;

                    case 7:
                        splashImage = loadImage(18);
                        break;

                    default:
                        break;
                }
                if (progress <= 13)
                {
                    progress++;
                } else
                if (splashTimer > 20)
                {
                    // Settings and the text pack are applied before the name lookup, because
                    // defaultName comes from the loaded strings.
                    applySettings();
                    GameCanvas.loadTextPack("/TEXT", 2);
                    defaultName = GameCanvas.getString(4);
                    openPack("/4");
                    loadMenuFont();
                    closePack();
                    // The game passes through loading state 10 before reaching state 12.
                    setStateDeferred(10, 12);
                    sprites[14].setOrigin(0, 0);
                }
                break;
            }

            case 4:
            {
                resetGameState();
                resetKeys();
                GameCanvas.log("initializing IGPs");
                // Clearing the flag and saving straight away makes the first-launch path run only
                // once across sessions.
                firstLaunch = false;
                saveRecords();
                // Table indexed by GameCanvas action number, giving the code passed to Igp.update.
                // Code 0 matches the default in state 6, meaning nothing is forwarded.
                igpKeyMap = new int[20];
                igpKeyMap[0] = 0;
                igpKeyMap[1] = 21;
                igpKeyMap[2] = 32;
                igpKeyMap[3] = 23;
                igpKeyMap[4] = 24;
                igpKeyMap[5] = 25;
                igpKeyMap[6] = 1;
                igpKeyMap[7] = 2;
                igpKeyMap[8] = 3;
                igpKeyMap[9] = 4;
                igpKeyMap[10] = 5;
                igpKeyMap[11] = 6;
                igpKeyMap[12] = 7;
                igpKeyMap[13] = 8;
                igpKeyMap[14] = 9;
                igpKeyMap[15] = 10;
                igpKeyMap[16] = 0;
                igpKeyMap[17] = 11;
                igpKeyMap[18] = 25;
                igpKeyMap[19] = 26;
                int igpLanguage = 0;
                // This maps the game's language index to the Igp language index, swapping the
                // pairs 1/2, 3/4 and 5/6. Indexes outside 0 to 6 fall back to 0.
                switch (languageIndex)
                {
                case 0:
                    igpLanguage = 0;
                    break;

                case 1:
                    igpLanguage = 2;
                    break;

                case 2:
                    igpLanguage = 1;
                    break;

                case 3:
                    igpLanguage = 4;
                    break;

                case 4:
                    igpLanguage = 3;
                    break;

                case 5:
                    igpLanguage = 6;
                    break;

                case 6:
                    igpLanguage = 5;
                    break;

                default:
                    break;
                }
                Igp.init("", igpLanguage);
                changeState(0, false);
                if (gameMode == 0)
                {
                    setState(6);
                }
                break;
            }

            case 6:
            {
                int igpAction = 0;
                // State 6 needs igpKeyMap, which only state 4 fills. If several mapped actions are
                // pressed, the highest index wins. Each one is cleared so it is not resent next
                // frame.
                for (int key = 0; key != igpKeyMap.length; key++)
                {
                    if (GameCanvas.isKeyPressed(key))
                    {
                        igpAction = igpKeyMap[key];
                        GameCanvas.clearAction(key);
                    }
                }

                // Actions 18 and 19 override the table. Action 18 also clears action 5.
                if (GameCanvas.isKeyPressed(18))
                {
                    igpAction = 25;
                    GameCanvas.clearAction(5);
                    GameCanvas.clearAction(18);
                } else
                if (GameCanvas.isKeyPressed(19))
                {
                    igpAction = 26;
                    GameCanvas.clearAction(19);
                }
                Igp.paint(GameCanvas.graphics);
                // When Igp.update reports true, the game returns to the main menu through loading
                // state 10. musicPending restarts the music there.
                if (Igp.update(igpAction))
                {
                    GameCanvas.graphics.setColor(0);
                    fillClippedRect(0, 0, 132, 176);
                    loadIntroScreen();
                    setStateDeferred(10, 14);
                    musicPending = true;
                }
                break;
            }

            case 8:
                if (subState == 0)
                {
                    clearScreen();
                    subState++;
                } else
                if (subState == 1)
                {
                    subState++;
                } else
                if (subState == 2)
                {
                    GameCanvas.loadTextPack("/TEXT", 2);
                    subState++;
                } else
                if (subState == 3)
                {
                    setStateDeferred(9, 16);
                }
                // The bar shows subState out of 4 steps.
                drawProgressBar(10, 142, subState, 4, false);
                break;

            case 10:
                if (freshEntry)
                {
                    progress = 0;
                    loadSubStep = 0;
                    stateEntered = false;
                }
                // The background is repainted only on entry or in resumed frames. Coming from the
                // splash, the splash sprite is redrawn at frame 19 of 20 so the image does not
                // change under the progress bar.
                if (stateEntered || resumedThisFrame)
                {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 132, 176);
                    if (previousScreenState == 2)
                    {
                        Actor.drawSpriteProgress(sprites[15], 0, 66, 88, 19, 20);
                    }
                }
                drawProgressBar(10, 142, progress, 29, true);
                if (runStateStep())
                {
                    // The splash sprite is dropped once loading ends; nothing after state 2 uses
                    // slot 15.
                    sprites[15] = null;
                    applyDeferredState();
                }
                break;

            case 11:
                if (returnState == 24)
                {
                    clearAndShowLoading();
                } else
                {
                    clearScreen();
                }
                // This state lasts two frames: it draws, then resumes on the second.
                if (subState == 1)
                {
                    resetKeys();
                    applyDeferredState();
                } else
                {
                    subState++;
                }
                break;

            case 12:
                if (resumedThisFrame)
                {
                    cursor[0] = 0;
                }
                if (stateEntered)
                {
                    stateEntered = false;
                    cursor[0] = 0;
                    setTarget(66, 79);
                    menuSprites[0].setIndex(0);
                }
                // Rows are 17 pixels apart from y 79. Example: cursor 1 gives y 96.
                moveTarget(cursorX, 79 + cursor[0] * 17);
                dirtyRows[0] = false;
                if (updateCursor(0, 2, true, true))
                {
                    // On this prompt the second choice turns sound on. State 37 uses the opposite
                    // order, with choice 0 meaning on.
                    soundEnabled = cursor[0] == 1;
                    setState(13);
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawFooter();
                drawTitleBanner(0);
                sprites[14].drawItemAt(GameCanvas.graphics, 4, 0, 0, 0);
                drawHeader(cursorX, cursorY - 5);
                menuSprites[0].setIndex(1);
                drawTextAt(GameCanvas.getString(67), 0, 66, 55, 17);
                drawOptionRow(startItems, cursor[0], 79, 17);
                drawSoftkeys(2);
                break;

            case 13:
                if (stateEntered)
                {
                    stateEntered = false;
                }
                if (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2))
                {
                    setState(14);
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawBackground();
                drawHeader();
                // The prompt is drawn only in the second half of each 2-second cycle, so it blinks
                // once per 2 seconds.
                if (GameCanvas.totalTime % 2000 > 1000)
                {
                    drawPressAnyKey(66, 121);
                }
                if (frameTick == 1L || resumedThisFrame)
                {
                    requestTrackOnce(12);
                }
                drawCorner();
                break;

            case 14:
            {
                if (musicPending || resumedThisFrame)
                {
                    musicPending = false;
                    requestTrackOnce(12);
                }
                int[] menuItems;
                if (Igp.available)
                {
                    menuItems = mainMenuItemsWithIgp;
                } else
                {
                    menuItems = mainMenuItems;
                }
                // Cheat code input
                if (isKeyPressed(cheatSequence[cheatProgress]))
                {
                    GameCanvas.log("CHEAT: cheat state #" + cheatProgress);
                    cheatProgress++;
                } else
                if (GameCanvas.getPressedKey() != -1)
                {
                    cheatProgress = 0;
                }
                if (cheatProgress == cheatSequence.length)
                {
                    cheatProgress = 0;
                    cheatMode = !cheatMode;
                    GameCanvas.setColor(34816);
                    fillClippedRect(2, 2, 6, 8);
                    GameCanvas.setColor(16777215);
                    fillClippedRect(8, 2, 6, 8);
                    GameCanvas.setColor(16711680);
                    fillClippedRect(14, 2, 6, 8);
                    if (cheatMode)
                    {
                        GameCanvas.drawString("cheat mode on", 22, 2, 0);
                    } else
                    {
                        GameCanvas.drawString("cheat mode off", 22, 2, 0);
                    }
                    GameCanvas.log("CHEAT: cheat mode is " + (cheatMode ? "activated" : "deactivated"));
                    // Leaving the case here skips menu drawing and navigation for the frame, so
                    // the on/off banner stays on screen.
                    break;
                }
                if (cheatMode)
                {
                    if (GameCanvas.isKeyHeld(9))
                    {
                        // Cheat unlocks need trackUnlocked to hold at least 9 entries and
                        // carUnlocked at least 14.
                        trackUnlocked[4] = 1;
                        trackUnlocked[1] = 1;
                        trackUnlocked[5] = 1;
                        trackUnlocked[8] = 1;
                        trackUnlocked[3] = 1;
                        trackUnlocked[2] = 1;
                        trackUnlocked[0] = 1;
                        trackUnlocked[7] = 1;
                        trackUnlocked[6] = 1;
                    }
                    if (GameCanvas.isKeyHeld(7))
                    {
                        carUnlocked[1] = 1;
                        carUnlocked[0] = 1;
                        carUnlocked[3] = 1;
                        carUnlocked[2] = 1;
                        carUnlocked[4] = 1;
                        carUnlocked[5] = 1;
                        carUnlocked[6] = 1;
                        carUnlocked[7] = 1;
                        carUnlocked[9] = 1;
                        carUnlocked[8] = 1;
                        carUnlocked[10] = 1;
                        carUnlocked[11] = 1;
                        carUnlocked[13] = 1;
                        carUnlocked[12] = 1;
                    }
                }
                // Without an entry or dirty row, only a 20x8 area at (2, 76) is repainted each
                // frame. Entering repaints the whole screen; a dirty row repaints the band from y
                // 28 to 143.
                if (!stateEntered && !dirtyRows[0])
                {
                    clipX = 2;
                    clipY = 76;
                    clipWidth = 20;
                    clipHeight = 8;
                } else
                {
                    if (freshEntry)
                    {
                        if (Igp.available)
                        {
                            enterMenu(28);
                        } else
                        {
                            enterMenu(0);
                        }
                        cursor[0] = 0;
                        slideOffset = 132;
                        setTarget(66, 29);
                        GameCanvas.loadTextPack("/TEXT", 0);
                    }
                    if (stateEntered)
                    {
                        clipX = 0;
                        clipY = 0;
                        clipWidth = 132;
                        clipHeight = 176;
                    } else
                    if (dirtyRows[0])
                    {
                        clipX = 0;
                        clipY = 28;
                        clipWidth = 132;
                        clipHeight = 115;
                    }
                    menuSprites[0].setIndex(0);
                }
                GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                drawScreenBackground();
                // Rows are 14 pixels apart from y 29. Example: cursor 2 puts the highlight at y
                // 57.
                cursorY = 29 + cursor[0] * 14;
                applyClip(cursorY, 9, 14);
                drawItemRow(menuItems, cursor[0], 34, 14);
                if (stateEntered)
                {
                    drawFooter();
                }
                if (stateEntered)
                {
                    drawCaption(116);
                }
                if (stateEntered || dirtyRows[0])
                {
                    drawHeader(cursorX, cursorY);
                }
                if (stateEntered)
                {
                    drawSoftkeys(2);
                }
                moveTarget(cursorX, 29 + cursor[0] * 14);
                if (stateEntered || dirtyRows[0])
                {
                    if (dirtyRows[0])
                    {
                        slideOffset = 0;
                    }
                    // The menu slides in by keeping two thirds of the offset each frame: 132, 88,
                    // 58, 38, 25, 16, 10, 6, 4, 2, 1, 0. That is 11 frames before the redraw flags
                    // clear. A dirty row sets the offset to 0 so it settles in one frame.
                    slideOffset = slideOffset * 2 / 3;
                    if (slideOffset <= 0)
                    {
                        stateEntered = false;
                        dirtyRows[0] = false;
                    }
                }
                if (updateCursor(0, menuItems.length, true, true))
                {
                    // Selecting item 1 copies the stored player name onto the current car, if one
                    // exists.
                    if (cursor[0] == 1 && player != null)
                    {
                        player.driverName = playerName;
                    }
                    changeState(cursor[0], true);
                }
                break;
            }

            case 15:
                if (resumedThisFrame || stateEntered)
                {
                    cursor[1] = 0;
                    GameCanvas.graphics.setColor(0);
                    fillClippedRect(0, 0, 132, 176);
                }
                drawSoftkeys(3);
                if (handleOptionMenu(1, 72, 69, 68, true))
                {
                    changeState(cursor[1], true);
                }
                break;

            case 16:
                drawMenu();
                break;

            case 17:
            {
                if (stateEntered)
                {
                    if (freshEntry)
                    {
                        cursor[0] = 0;
                    }
                    stateEntered = false;
                    dirtyRows[0] = false;
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawFooter();
                drawTitleBanner(21);
                drawCaption(4);
                int textId = languageTextIds[cursor[0]];
                menuSprites[0].setIndex(0);
                drawModeHelpText();
                drawSoftkeys(1);
                menuSprites[0].setIndex(0);
                drawTextById(textId, 0, 66, 35, 17);
                // The arrows advance one animation frame every 4 frames and wrap at the sprite's
                // frame count.
                int arrowFrames = sprites[14].getAnimLength(0);
                if (GameCanvas.frameCount % 4 == 0)
                {
                    arrowFrame = (arrowFrame + 1) % arrowFrames;
                }
                int textWidth = getTextWidth(GameCanvas.getString(textId), 0);
                // Each arrow sits 10 pixels beyond half the text width. Example: text 40 wide
                // gives arrows at x 36 and 96.
                int leftArrowX = 66 - (textWidth >> 1) - 10;
                int rightArrowX = 66 + (textWidth >> 1) + 10;
                sprites[14].drawItem(GameCanvas.graphics, 0, arrowFrame, leftArrowX, 35, 0);
                sprites[14].drawItem(GameCanvas.graphics, 0, arrowFrame, rightArrowX, 35, 1);
                if (GameCanvas.keyStates[3] < 0)
                {
                    // The cursor wraps over 0 to 3, matching the 4 entries of languageTextIds.
                    cursor[0]--;
                    if (cursor[0] < 0)
                    {
                        cursor[0] = 3;
                    }
                }
                if (GameCanvas.keyStates[4] < 0)
                {
                    cursor[0]++;
                    if (cursor[0] == 4)
                    {
                        cursor[0] = 0;
                    }
                }
                if (isKeyPressed(19))
                {
                    popState();
                }
                break;
            }

            case 18:
                drawHelpScreen();
                break;

            case 23:
                musicPending = true;
                hasCursor = false;
                raceSelection[2] = 0;
                // Every race set up here starts with 3 laps.
                totalLaps = 3;
                clearAndShowLoading();
                loadSubStep = 0;
                progress = 0;
                setState(24);
                break;

            case 24:
                if (subState == 0)
                {
                    if (loadSubStep == 0 && dimmedBackgroundImage != null)
                    {
                        loadSubStep = 3;
                    }
                    if (loadSubStep == 0)
                    {
                        openPack("/7");
                        loadSubStep++;
                    } else
                    if (loadSubStep == 1)
                    {
                        loadSubStep++;
                    } else
                    if (loadSubStep == 2)
                    {
                        loadSubStep++;
                    } else
                    if (loadSubStep == 3)
                    {
                        subState++;
                        loadSubStep = 0;
                    }
                    progress = 0;
                    resetKeys();
                    clearAndShowLoading();
                } else
                {
                    // On entry, menu images are released before the race assets load.
                    if (stateEntered)
                    {
                        dimmedBackgroundImage = null;
                        headerImage = null;
                        menuBackgroundImage = null;
                        clearAndShowLoading();
                        stateEntered = false;
                    }
                    // The bar shows progress out of 32 load steps.
                    drawProgressBar(10, 142, progress, 32, false);
                    if (runTransitionStep())
                    {
                        previewImage = null;
                        closePack();
                        startRace();
                    }
                }
                break;

            case 25:
                if (subState == 0)
                {
                    loadIntroScreen();
                }
                clearScreen();
                // The first frame loads the intro screen; the second releases race resources and
                // returns to the main menu through loading.
                if (subState == 1)
                {
                    releaseResources();
                    setStateDeferred(10, 14);
                } else
                {
                    subState++;
                }
                break;

            case 26:
                // After an interruption, resuming goes straight back to the pause menu.
                if (resumedThisFrame)
                {
                    setState(27);
                } else
                {
                    setState(pausedState);
                }
                break;

            case 27:
            {
                if (resumedThisFrame)
                {
                    drawRaceScene();
                    clearAreas(512);
                }
                if (frameTick == 1L)
                {
                    // Music and sounds stop as in resetGameState, but the race sprites stay: a
                    // restart (row 1) goes straight to state 56, which draws sprites 1 and 13.
                    requestMusicStop();
                    requestClosePlayer();
                }
                if (stateEntered)
                {
                    menuSprites[0].setIndex(0);
                    cursor[0] = 0;
                    drawRaceScene();
                    GameCanvas.loadTextPack("/TEXT", 1);
                    clearAreas(512);
                }
                GameCanvas.setColor(0);
                if (stateEntered || dirtyRows[0])
                {
                    fillClippedRect(0, 0, 132, 176);
                }
                menuSprites[0].setIndex(0);
                int rowShift = 1;
                // The shift binds after the subtraction: (176 - 17 * 6) >> 1 = 37. Adding 1 and
                // subtracting rowShift leaves 37, so the rows sit at y 37, 54, 71, 88, 105 and
                // 122, centred on the 176-pixel screen.
                int top = (176 - 17 * pauseMenuTextIds.length >> 1) + 1 - rowShift;
                menuSprites[0].setIndex(0);
                if (dirtyRows[0] || stateEntered)
                {
                    for (int row = 0; row < pauseMenuTextIds.length; row++)
                    {
                        menuSprites[0].setIndex(0);
                        if (row == cursor[0])
                        {
                            drawPanelFrame(66, top + 17 * row - 2, true);
                            menuSprites[0].setIndex(1);
                        }
                        int suffixId = -1;
                        if (row == 2)
                        {
                            // Only row 2 gets a suffix, chosen from soundEnabled, so its label is built
                            // from two strings instead of one sprite.
                            suffixId = soundEnabled ? 14 : 10;
                        }
                        if (suffixId == -1)
                        {
                            drawTextById(pauseMenuTextIds[row], 0, 66, top + 17 * row, 3);
                        } else
                        {
                            drawTextAt(GameCanvas.getString(pauseMenuTextIds[row]) + GameCanvas.getString(suffixId), 0, 66, top + 17 * row, 3);
                        }
                    }
                }
                if (stateEntered || dirtyRows[0])
                {
                    drawSoftkeyIcons(3, true);
                }
                if (stateEntered || dirtyRows[0])
                {
                    stateEntered = false;
                    dirtyRows[0] = false;
                }
                if (updateCursor(0, pauseMenuTextIds.length, true, true))
                {
                    switch (cursor[0])
                    {
                    case 0:
                        setState(26);
                        break;

                    case 1:
                        setState(28);
                        break;

                    case 2:
                        // toggleOption's return value becomes the redraw flag, so the sound row
                        // is repainted only when it reports a change.
                        dirtyRows[0] = toggleOption(0);
                        if (soundEnabled)
                        {
                            playTrack(5);
                        }
                        break;

                    case 3:
                        setState(30);
                        break;

                    // Rows 1, 4 and 5 all go to confirm state 28, which reads cursor[0] to decide
                    // what to do. The confirm dialog therefore must not change cursor[0].
                    case 4:
                        setState(28);
                        break;

                    case 5:
                        setState(28);
                        break;

                    default:
                        break;
                    }
                }
                if (isKeyPressed(19))
                {
                    setState(26);
                    cursor[0] = 0;
                }
                break;
            }

            case 28:
                if (resumedThisFrame)
                {
                    cursor[1] = 0;
                    GameCanvas.setColor(0);
                    fillClippedRect(0, 0, 132, 176);
                }
                GameCanvas.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                if (handleOptionMenu(1, 15, 17, 16, true))
                {
                    if (cursor[1] == 1)
                    {
                        raceFinished = false;
                        if (gameMode == 3)
                        {
                            timeTrialRank = 0;
                        }
                        // cursor[0] still holds the pause-menu row, because the confirm dialog
                        // uses cursor[1]. Row 4 returns to the main menu, row 5 exits, and row 1
                        // goes back to the race menu.
                        if (cursor[0] == 4)
                        {
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            releaseResources();
                            loadIntroScreen();
                            setStateDeferred(10, 14);
                        } else
                        if (cursor[0] == 5)
                        {
                            setState(0);
                        } else
                        if (cursor[0] == 1)
                        {
                            raceMessageId = 0;
                            player.rank = 0;
                            startRace();
                            cursor[0] = 0;
                        }
                    } else
                    {
                        setState(27);
                    }
                }
                break;

            case 29:
                if (resumedThisFrame)
                {
                    cursor[1] = 0;
                }
                if (stateEntered)
                {
                    drawRaceScene();
                }
                if (handleOptionMenu(1, 38, 17, 16, true))
                {
                    if (cursor[1] == 1)
                    {
                        startRace();
                    } else
                    {
                        setState(25);
                    }
                }
                break;

            case 30:
                if (stateEntered)
                {
                    if (freshEntry)
                    {
                        cursor[1] = 0;
                    }
                    dirtyRows[1] = true;
                    stateEntered = false;
                }
                GameCanvas.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawTextById(56, 0, 66, 79, 3);
                drawSoftkeys(1);
                if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[4] < 0)
                {
                    // Left or right flips between the two choices.
                    cursor[1] = 1 - cursor[1];
                    dirtyRows[1] = true;
                }
                if (isKeyPressed(19))
                {
                    returnToPreviousState();
                }
                break;

            case 32:
                gameMode = 0;
                // New championship selects menuPage 7 and then sets menuDepth to 1.
                menuPage = 7;
                menuDepth = 1;
                newChampionship = true;
                changeState(0, false);
                break;

            case 33:
            case 39:
                if (stateEntered)
                {
                    if (stateEntered)
                    {
                        if (freshEntry)
                        {
                            cursor[0] = 0;
                        }
                        dirtyRows[0] = true;
                    }
                    drawBackground();
                    clearAreas(81);
                    menuSprites[0].setIndex(0);
                    inMenu = true;
                    stateEntered = false;
                }
                drawTextList(confirmItems, true);
                if (updateCursor(0, confirmItems.length, false, true))
                {
                    // Any choice other than the first counts as confirmation.
                    ready = cursor[0] != 0;
                    changeState(cursor[0], true);
                }
                if (isKeyPressed(19))
                {
                    popState();
                }
                break;

            case 36:
                if (stateEntered || dirtyRows[0])
                {
                    GameCanvas.graphics.setColor(0);
                    fillClippedRect(0, 0, 132, 176);
                    clearAreas(1);
                    menuSprites[0].setIndex(0);
                    drawTextById(93, 0, 66, 10, 17);
                    drawPressAnyKey(66, 34);
                    // Rows step by the font line height plus 8. Example: a line height of 10 gives
                    // y 18 and 36.
                    int lineY = 0 + (Layout.textHeight + 8);
                    drawTextById(76, 0, 6, lineY, 20);
                    drawTextById(94, 0, 6, lineY + (Layout.textHeight + 8), 20);
                    drawTextById(73, 0, 66, 185, 17);
                    int footerY = 185 + (Layout.textHeight + 2);
                    menuSprites[0].setIndex(0);
                    drawTextById(74, 0, 47, footerY, 24);
                    menuSprites[0].setIndex(0);
                    drawTextById(75, 0, 47, footerY + (Layout.textHeight + 2), 24);
                    sprites[carSpriteIds[raceSelection[0]]].drawItemAt(GameCanvas.graphics, 1, 111, 131, 0);
                    inMenu = true;
                    dirtyRows[0] = false;
                    stateEntered = false;
                }
                if (GameCanvas.getPressedKey() != -1)
                {
                    setState(14);
                }
                break;

            case 37:
                if (stateEntered)
                {
                    if (stateEntered && freshEntry)
                    {
                        // Choice 0 means sound on, so the cursor starts on the current setting.
                        cursor[0] = soundEnabled ? 0 : 1;
                    }
                    drawBackground();
                    menuSprites[0].setIndex(1);
                    drawTextById(77, 0, 66, 7, 17);
                    stateEntered = false;
                }
                drawTextList(soundItems, true);
                if (updateCursor(0, soundItems.length, false, true))
                {
                    soundEnabled = cursor[0] == 0;
                    popState();
                }
                if (isKeyPressed(19))
                {
                    popState();
                }
                break;

            case 40:
                if (resumedThisFrame)
                {
                    cursor[2] = 0;
                }
                if (handleOptionMenu(2, 72, 69, 68, true))
                {
                    if (cursor[2] == 1)
                    {
                        resetGame();
                        applySettings();
                        saveRecords();
                    }
                    setState(16);
                }
                break;

            case 45:
            case 65:
                // && binds first: this reads as (canStartChampionship && gameMode == 0) ||
                // gameMode == 1. Every other case goes to state 60.
                if (canStartChampionship && gameMode == 0 || gameMode == 1)
                {
                    updateCarSelect();
                } else
                {
                    setState(60);
                }
                break;

            case 46:
                difficulty = 1;
                updateCarSelect();
                gameMode = 2;
                break;

            case 49:
                updateTrackSelect();
                break;

            case 54:
                Actor.updateMode = 1;
                if (!raceFinished)
                {
                    // frameTick is zeroed every frame until the race ends, so after the finish it
                    // counts frames since finishing. The blinking prompts use it: frameTick % 20 <
                    // 10 shows them for 10 of every 20 frames.
                    frameTick = 0L;
                }
                // Once set, raceFinished stays true. With totalLaps 3, the race ends when
                // player.lap reaches 4; its distance is counted once, on that frame.
                if (!raceFinished && player.lap > totalLaps)
                {
                    totalDistance += (player.lap - 1) * blockCount + player.segmentIndex;
                }
                raceFinished = raceFinished || player.lap > totalLaps;
                if (slowMotionTimer > 0)
                {
                    // The slow-motion timer counts down by the unscaled step. Only the simulation
                    // step is divided, so 341 becomes 113 while it lasts.
                    slowMotionTimer -= stepTime;
                    if (slowMotionTimer > 0 && !raceFinished)
                    {
                        stepTime /= 3;
                        slowMotion = true;
                    } else
                    {
                        slowMotionTimer = 0;
                        // Leaving slow motion forces a full redraw on the next frame.
                        stateEntered = true;
                        slowMotion = false;
                    }
                }
                if (!raceFinished)
                {
                    // Lap and race times add the raw frame time, not stepTime, so slow motion does
                    // not stretch recorded times. lapTimes is indexed by lap number, so it needs
                    // more than totalLaps entries.
                    lapTimes[player.lap] += GameCanvas.elapsedMs;
                    totalRaceTime += GameCanvas.elapsedMs;
                } else
                {
                    // After the finish, stateEntered is held true so the results screen redraws
                    // every frame.
                    stateEntered = true;
                }
                updateCars(stepTime);
                updateEngineRevs();
                updateParticles();
                drawRaceScene();
                if (overlayMode == 1)
                {
                    drawOverlay();
                }
                if (Actor.raceState != 5)
                {
                    renderGame();
                } else
                {
                    drawTitleBar(20);
                    drawSoftkeys(2);
                }
                if (cheatMode)
                {
                    // Cheat: move the player to first place
                    if (GameCanvas.isKeyHeld(9))
                    {
                        raceFinished = true;
                        // actors is ordered by position. The player is swapped into slot 0 and the
                        // displaced car takes the player's old index as its rank.
                        for (int index = 0; index < actors.length; index++)
                        {
                            if (actors[index] == player)
                            {
                                Actor swapped = actors[0];
                                actors[0] = actors[index];
                                actors[index] = swapped;
                                swapped.rank = index;
                            }
                        }
                        player.rank = 0;
                    }
                    // Cheat: move the player to last place
                    if (GameCanvas.isKeyHeld(7))
                    {
                        raceFinished = true;
                        // The same swap, this time into the last slot. The loop later meets the
                        // player again in the last slot and swaps it with itself, which leaves the
                        // ranks consistent. If both cheat keys are held, last place wins.
                        for (int index = 0; index < actors.length; index++)
                        {
                            if (actors[index] == player)
                            {
                                Actor swapped = actors[actors.length - 1];
                                actors[actors.length - 1] = actors[index];
                                actors[index] = swapped;
                                swapped.rank = index;
                            }
                        }
                        player.rank = actors.length - 1;
                    }
                }
                if (raceFinished)
                {
                    // The sound check keeps the finish sounds from being reloaded every frame.
                    // Once slot 11 is filled the pack is not reopened. Time trial never loads
                    // them.
                    if (gameMode != 3 && soundData[11] == null)
                    {
                        openPack("/5");
                        loadSound(9);
                        loadSound(10);
                        loadSound(11);
                        loadSound(5);
                        closePack();
                    }
                    GameCanvas.graphics.setColor(0);
                    // Only the top 30 and bottom 14 pixel bands are blanked, so the track stays
                    // visible behind the results.
                    fillClippedRect(0, 0, 132, 30);
                    fillClippedRect(0, 162, 132, 14);
                    if (gameMode != 3 && !resultsShown && raceMessageId == 0)
                    {
                        drawBackdrop(21);
                        // The finish jingle plays only while finishTimer is still running, or in
                        // resumed frames. Mode 1 counts only first place (rank 0) as a win; mode 0
                        // counts any podium place (rank below 3).
                        if ((player.finishTimer > 0 || resumedThisFrame) && gameMode != 2)
                        {
                            if (gameMode == 1)
                            {
                                requestTrackOnce(player.rank == 0 ? 9 : 10);
                            }
                            if (gameMode == 0)
                            {
                                requestTrackOnce(player.rank < 3 ? 9 : 10);
                            }
                        }
                    }
                    // The continue prompt appears once finishTimer reaches 0. Any of the listed
                    // keys sets resultsShown, which moves modes 0 and 1 on to their standings
                    // pages.
                    if (player.finishTimer == 0 && gameMode != 3 && !resultsShown)
                    {
                        if (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2))
                        {
                            resultsShown = true;
                            if (gameMode == 2 && player.finishTimer == 0)
                            {
                                progress = 0;
                                loadSubStep = 0;
                                raceMessageId = 0;
                                resetGameState();
                                releaseResources();
                                GameCanvas.graphics.setColor(0);
                                fillClippedRect(0, 0, 132, 176);
                                loadIntroScreen();
                                setStateDeferred(10, 14);
                            }
                            // Returning here skips globalTicks, frameTick, the key state update and
                            // the frame flush for this frame.
                            return;
                        }
                        if (frameTick % 20L < 10L)
                        {
                            menuSprites[0].setIndex(0);
                            drawTextById(70, 0, 66, 166, 17);
                        }
                    }
                    if (gameMode == 1 && player.finishTimer == 0 && resultsShown)
                    {
                        requestTrackOnce(11);
                        raceMessageId = 0;
                        Actor.computeStandings();
                        int lineY = 20;
                        GameCanvas.graphics.setColor(0);
                        fillClippedRect(0, 0, 132, 30);
                        loadSubStep = 0;
                        drawImageRegion(menuFrameImage, 0, 0, menuFrameImage.getWidth(), menuFrameImage.getHeight(), 0, 0, 6, 20);
                        drawImageRegion(menuFrameImage, 0, 0, menuFrameImage.getWidth(), menuFrameImage.getHeight(), 2, menuFrameImage.getWidth(), 6, 20);
                        menuSprites[0].setIndex(1);
                        drawTextById(68, 0, 66, 10, 17);
                        drawTextById(66, 0, 10, 24, 20);
                        drawTextById(67, 0, 95, 24, 20);
                        lineY += 12;
                        menuSprites[0].setIndex(0);
                        for (int index = 0; index < driverNames.length; index++)
                        {
                            if (driverNames[index].equals(player.driverName))
                            {
                                menuSprites[0].setIndex(1);
                            }
                            drawTextAt(driverNames[index], 0, 5, lineY, 20);
                            drawNumberedLabel(driverPositions[index], 0, 90, lineY, 20);
                            lineY += 8;
                            if (driverNames[index].equals(player.driverName))
                            {
                                menuSprites[0].setIndex(0);
                            }
                        }
                        for (int index = 0; index < driverNames.length; index++)
                        {
                            // A win is recorded only while awaitingReward is set. Mode 1 sets it
                            // in state 59, and picking the reward clears it, so the reward car is
                            // chosen once per race.
                            if (driverNames[index].equals(player.driverName) && driverPositions[index] == 1 && awaitingReward)
                            {
                                wonRace = true;
                            } else
                            if (driverNames[index].equals(player.driverName) && driverPositions[index] != 1 && awaitingReward)
                            {
                                wonRace = false;
                                awaitingReward = true;
                                finishPosition = driverPositions[index];
                            }
                        }

                        if (frameTick % 20L < 10L)
                        {
                            menuSprites[0].setIndex(0);
                            drawTextById(70, 0, 66, 166, 17);
                        } else
                        {
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 162, 132, 14);
                        }
                        if (wonRace && awaitingReward)
                        {
                            // pickRewardCar may return -1. The branches below split on that and on
                            // wonRace to choose the screen that follows.
                            unlockReward = Actor.pickRewardCar();
                            awaitingReward = false;
                        }
                        if (unlockReward != -1 && wonRace && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            releaseResources();
                            openPack("/7");
                            successImage = loadImage(34);
                            trophyImage = loadImage(32);
                            closePack();
                            // The pack is closed twice here after a single openPack.
                            closePack();
                            resetKeys();
                            resetGameState();
                            rewardType = 0;
                            setState(63);
                        } else
                        if (!wonRace && unlockReward != -1 && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            releaseResources();
                            resetKeys();
                            rewardType = 3;
                            resetGameState();
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            loadIntroScreen();
                            setStateDeferred(10, 14);
                        } else
                        if (unlockReward == -1 && wonRace && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            releaseResources();
                            GameCanvas.graphics.setColor(0);
                            openPack("/7");
                            fillClippedRect(0, 0, 132, 176);
                            successImage = loadImage(34);
                            trophyImage = loadImage(32);
                            closePack();
                            resetKeys();
                            rewardType = 2;
                            resetGameState();
                            setState(63);
                        } else
                        if (!wonRace && unlockReward == -1 && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            releaseResources();
                            resetKeys();
                            rewardType = 3;
                            resetGameState();
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            loadIntroScreen();
                            setStateDeferred(10, 14);
                        } else
                        if (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2))
                        {
                            resetGameState();
                            releaseResources();
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            loadIntroScreen();
                            setStateDeferred(10, 14);
                            break;
                        }
                    } else
                    if (gameMode == 0 && player.finishTimer == 0 && resultsShown)
                    {
                        requestTrackOnce(11);
                        timeTrialRank = 0;
                        championshipDone = true;
                        // championshipDone is checked before the current track is marked complete.
                        // On the first standings frame the current track therefore does not count
                        // yet; from the next frame on it does, since both lines run every frame.
                        for (int index = 0; index < tracksCompleted.length; index++)
                        {
                            if (!tracksCompleted[index])
                            {
                                championshipDone = false;
                            }
                        }

                        raceMessageId = 0;
                        tracksCompleted[currentSlot] = true;
                        // Standings and the unlock pick run only while newChampionship is set.
                        // State 32 sets it and this block clears it.
                        if (newChampionship)
                        {
                            Actor.computeStandings();
                            Actor.updateChampionship();
                            unlockReward = Actor.firstLockedTrack();
                            newChampionship = false;
                        }
                        int lineY = 20;
                        GameCanvas.graphics.setColor(0);
                        fillClippedRect(0, 0, 132, 30);
                        loadSubStep = 0;
                        drawImageRegion(menuFrameImage, 0, 0, menuFrameImage.getWidth(), menuFrameImage.getHeight(), 0, 0, 6, 20);
                        drawImageRegion(menuFrameImage, 0, 0, menuFrameImage.getWidth(), menuFrameImage.getHeight(), 2, menuFrameImage.getWidth(), 6, 20);
                        menuSprites[0].setIndex(1);
                        drawTextById(68, 0, 66, 10, 17);
                        drawTextById(67, 0, 5, 24, 20);
                        drawTextById(66, 0, 46, 24, 20);
                        drawTextById(69, 0, 100, 24, 20);
                        lineY += 12;
                        menuSprites[0].setIndex(0);
                        for (int index = 0; index < driverNames.length; index++)
                        {
                            if (driverNames[index].equals(player.driverName))
                            {
                                menuSprites[0].setIndex(1);
                            }
                            drawNumberedLabel(driverPositions[index], 0, 25, lineY, 24);
                            drawTextAt(driverNames[index], 0, 30, lineY, 20);
                            menuSprites[0].setIndex(1);
                            drawTextAt(Integer.toString(driverPoints[index]), 0, 127, lineY, 24);
                            menuSprites[0].setIndex(0);
                            lineY += 8;
                            if (driverNames[index].equals(player.driverName))
                            {
                                menuSprites[0].setIndex(0);
                            }
                        }

                        for (int index = 0; index < driverNames.length; index++)
                        {
                            // In championship mode any podium position, 1 to 3, counts as a win; 4
                            // and below does not.
                            if (driverNames[index].equals(player.driverName) && driverPositions[index] >= 1 && driverPositions[index] <= 3)
                            {
                                wonRace = true;
                                finishPosition = driverPositions[index];
                            } else
                            if (driverNames[index].equals(player.driverName) && driverPositions[index] >= 4)
                            {
                                wonRace = false;
                                finishPosition = driverPositions[index];
                            }
                        }

                        if (frameTick % 20L < 10L)
                        {
                            menuSprites[0].setIndex(0);
                            drawTextById(70, 0, 66, 166, 17);
                        }
                        if (unlockReward != -1 && !championshipDone && wonRace && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            releaseResources();
                            // The unlocked track is stored in memory only here; it is persisted by
                            // whatever saveRecords call comes next.
                            trackUnlocked[unlockReward] = 1;
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            openPack("/7");
                            successImage = loadImage(34);
                            carRewardImage = loadImage(35);
                            trophyImage = loadImage(32);
                            closePack();
                            drawTitleBanner(21);
                            closePack();
                            resetKeys();
                            rewardType = 0;
                            resetGameState();
                            setState(63);
                        } else
                        if (unlockReward == -1 && wonRace && !championshipDone && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            releaseResources();
                            GameCanvas.graphics.setColor(0);
                            openPack("/7");
                            fillClippedRect(0, 0, 132, 176);
                            successImage = loadImage(34);
                            carRewardImage = loadImage(35);
                            trophyImage = loadImage(32);
                            drawTitleBanner(21);
                            closePack();
                            resetKeys();
                            rewardType = 1;
                            resetGameState();
                            setState(63);
                        }
                        if (championshipDone)
                        {
                            // After the last track, isChampionshipWon picks between the trophy
                            // path and the game-over image. Both paths reset the championship and
                            // allow a new one to start from track 0.
                            if (Actor.isChampionshipWon() && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                            {
                                if (unlockReward != -1 && wonRace)
                                {
                                    trackUnlocked[unlockReward] = 1;
                                }
                                resetGameState();
                                GameCanvas.graphics.setColor(0);
                                fillClippedRect(0, 0, 132, 176);
                                Actor.resetChampionship();
                                releaseResources();
                                openPack("/7");
                                successImage = loadImage(37);
                                trophyImage = loadImage(32);
                                closePack();
                                currentSlot = 0;
                                canStartChampionship = true;
                                closePack();
                                resetKeys();
                                rewardType = 2;
                                resetGameState();
                                setState(63);
                            } else
                            if (!Actor.isChampionshipWon() && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                            {
                                if (unlockReward != -1 && wonRace)
                                {
                                    trackUnlocked[unlockReward] = 1;
                                }
                                Actor.resetChampionship();
                                releaseResources();
                                GameCanvas.graphics.setColor(0);
                                openPack("/7");
                                fillClippedRect(0, 0, 132, 176);
                                failureImage = loadImage(38);
                                trophyImage = loadImage(32);
                                currentSlot = 0;
                                canStartChampionship = true;
                                closePack();
                                resetKeys();
                                rewardType = 3;
                                resetGameState();
                                setState(63);
                            }
                        } else
                        if (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2))
                        {
                            resetGameState();
                            releaseResources();
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            loadIntroScreen();
                            // While tracks remain, the game returns through loading state 10 to
                            // state 32 for the next race.
                            setStateDeferred(10, 32);
                            break;
                        }
                    } else
                    if (gameMode == 3 && player.finishTimer == 0)
                    {
                        raceMessageId = 0;
                        drawTimeTrialRank();
                        if (player.finishTimer == 0 && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            lapNumberDirty = true;
                            // The next race starts from the grid place won in qualifying. Example:
                            // timeTrialRank 3 gives qualifyingGridSlot 2.
                            qualifyingGridSlot = timeTrialRank - 1;
                            gameMode = 0;
                            startRace();
                            break;
                        }
                    }
                }
                stateEntered = false;
                if (abortRace)
                {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 132, 176);
                    abortRace = false;
                    player.rank = 0;
                    previewImage = null;
                    startRace();
                    cursor[0] = 0;
                }
                break;

            case 56:
            {
                // The timer only runs from step 1 on, so step 0's setup frame adds no time.
                if (sequenceStep >= 1)
                {
                    sequenceTimer += stepTime;
                }
                Actor.updateAll(stepTime);
                int lightFrame = -1;
                // Start sequence: camera fly-in followed by the start lights
                switch (sequenceStep)
                {
                case 0:
                    Actor.introDuration = 271;
                    sprites[1].drawItemAt(GameCanvas.graphics, 10, 0, 0, 0);
                    engineRevolutions = 8192000;
                    sequenceTimer = 0;
                    player.finishTimer = 0;
                    player.velocity = 0;
                    Actor.updateMode = 1;
                    sequenceStep++;
                    cameraSegment = player.segmentIndex;
                    // The fly-in starts cameraLag units behind the player, with 1024 units
                    // per segment. Example: offset 200 and back offset 300 gives -100, which
                    // becomes 924 in the previous segment. Only one segment is stepped back, so a
                    // back offset above offset + 1024 would leave cameraOffset negative.
                    cameraOffset = player.segmentOffset - cameraLag;
                    if (cameraOffset < 0)
                    {
                        cameraOffset += 1024;
                        cameraSegment--;
                        // Stepping back from segment 0 wraps to the last segment of the track.
                        if (cameraSegment < 0)
                        {
                            cameraSegment += blockCount;
                        }
                    }
                    cameraDistance = 841;
                    cameraPitch = 0;
                    cameraX = player.lateralPos;
                    introAnchor = anchorX;
                    Actor.greenLightMs = 0;
                    drawRaceScene();
                    break;

                case 1:
                {
                    // The camera closes in by 5 units per frame from 841. Example: with
                    // minCameraDistance 641 the fly-in takes 40 frames before the lights appear.
                    cameraDistance -= 5;
                    // The heading is the base angle plus the current segment's curve, scaled by
                    // how far into the segment the player is (offset / 1024), minus twice the
                    // camera pitch.
                    int angle = headingBase + (segmentCurves[player.segmentIndex] * player.segmentOffset >> 10) - (headingOffset << 1);
                    int previousHeading = backgroundScroll;
                    backgroundScroll = GameCanvas.angleToDegrees(angle) % 360 * backgroundScale;
                    int weightedSum = 0;
                    int weightTotal = 0;
                    int scale = GameCanvas.toFixed(backgroundHeight);
                    // This is a weighted average of the heights of the five segments ahead.
                    // Segment +1 gets weight 5 and segment +5 gets weight 1, so weightTotal is
                    // always 15 and the nearest segments dominate the horizon.
                    for (int back = 0; back < 5; back++)
                    {
                        weightedSum += GameCanvas.fixedMul(GameCanvas.toFixed(segmentPitches[(cameraSegment + 5 - back) % blockCount]), scale) * (back + 1);
                        weightTotal += back + 1;
                    }
                    int averageHeight = GameCanvas.fromFixed(weightedSum / weightTotal);
                    backgroundY = screenY[5] - backgroundHeight - averageHeight + backgroundYOffset;
                    // The shift applies after the subtraction, so the sky scrolls by half of the
                    // heading change.
                    backgroundX += backgroundScroll - previousHeading >> 1;
                    backgroundLayerY = backgroundY + backgroundLayerOffset;
                    if (cameraDistance < minCameraDistance)
                    {
                        cameraDistance = minCameraDistance;
                    }
                    player.startSignal = 0;
                    if (cameraDistance <= minCameraDistance)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                        Actor.updateMode = 1;
                    }
                    break;
                }

                case 2:
                    lightFrame = 0;
                    // The lights drop 20 pixels per frame and stop at y 75.
                    lightsY += 20;
                    if (lightsY > 75)
                    {
                        lightsY = 75;
                    }
                    if (sequenceTimer > 4096)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                    }
                    break;

                case 3:
                    drawTextById(58, 0, 66, 88, 17);
                    lightFrame = 1;
                    if (sequenceTimer > 6553)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                    }
                    break;

                case 4:
                    lightFrame = 1;
                    sequenceStep++;
                    break;

                case 5:
                    drawTextById(58, 0, 66, 88, 17);
                    lightFrame = 2;
                    if (sequenceTimer > 6553)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                    }
                    break;

                case 6:
                    lightFrame = 2;
                    sequenceStep++;
                    break;

                case 7:
                    drawTextById(58, 0, 66, 88, 17);
                    lightFrame = 3;
                    if (sequenceTimer > 6553)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                    }
                    break;

                case 8:
                    lightFrame = 3;
                    sequenceStep++;
                    break;

                case 9:
                    drawTextById(58, 0, 66, 88, 17);
                    lightFrame = 4;
                    if (sequenceTimer > 6553)
                    {
                        sequenceTimer = 0;
                        // Adding 2 moves from step 9 straight to step 11, so step 10 is skipped in
                        // this flow.
                        sequenceStep += 2;
                    }
                    break;

                case 10:
                    drawTextById(58, 0, 66, 88, 17);
                    cameraDistance = minCameraDistance;
                    lightFrame = 6;
                    if (sequenceTimer > 6553)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                    }
                    break;

                case 11:
                    lightFrame = 6;
                    sequenceStep++;
                    break;

                case 12:
                    // The player may move only from step 12; step 1 holds startSignal at 0 during
                    // the fly-in.
                    player.startSignal = 1;
                    lightFrame = 5;
                    if (sequenceTimer > 6553)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                    }
                    break;

                case 13:
                    lightFrame = 5;
                    sequenceStep++;
                    break;

                case 14:
                    lightFrame = -1;
                    if (abortRace)
                    {
                        setState(54);
                        // Returning here skips the end-of-frame bookkeeping for this frame.
                        return;
                    }
                    setState(54);
                    hudDirtyFlags |= 0x80;
                    break;

                default:
                    break;
                }
                // A beep sounds on the first frame of steps 3, 5, 7 and 9. The timer was zeroed
                // when the step was entered, so one frame later it equals stepTime exactly. Even
                // steps last one frame each, so the check lands on the frame after the odd step
                // begins.
                if (sequenceStep >= 3 && sequenceStep <= 9 && sequenceTimer == stepTime && sequenceStep % 2 == 1)
                {
                    progress++;
                    playTrack(2);
                }
                // The go sound fires once, on the first frame of step 12. Step 9 zeroes the timer
                // and jumps to 11; one frame later step 11 moves to 12 with the timer at stepTime.
                if (sequenceStep == 12 && sequenceTimer == stepTime)
                {
                    progress = 100;
                    playTrack(3);
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawRaceScene();
                if (overlayMode == 1)
                {
                    drawOverlay();
                }
                if (lightFrame != -1)
                {
                    sprites[13].drawItemAt(GameCanvas.graphics, lightFrame, 66, lightsY, 0);
                }
                if (abortRace)
                {
                    GameCanvas.loadTextPack("/TEXT", 2);
                    clearAndShowLoading();
                    drawProgressBar(10, 142, 32, 32, false);
                }
                // Skipping the start sequence
                if (GameCanvas.keyStates[5] > 0)
                {
                    if (abortRace)
                    {
                        // An aborted race returns before the end-of-frame counters, key update and
                        // flush run.
                        return;
                    }
                    cameraDistance = minCameraDistance;
                    player.advance(stepTime);
                    // lerp moves at most stepTime * 3 per frame, so the rev change scales with
                    // frame time.
                    engineRevolutions = lerp(engineRevolutions, 77824000, stepTime * 3);
                    setState(54);
                    resetKeys();
                } else
                {
                    engineRevolutions = lerp(engineRevolutions, 8192000, stepTime * 3);
                }
                // The flag depends on whether the revs reached the threshold before step 8. Both
                // branches OR into hudDirtyFlags, so neither bit is ever cleared here.
                if (sequenceStep < 8 && engineRevolutions >= 73728000)
                {
                    hudDirtyFlags |= 0x40;
                } else
                {
                    hudDirtyFlags |= 0x80;
                }
                if (abortRace)
                {
                    return;
                }
                break;
            }

            case 57:
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                // The respawn counts down by stepTime, so its length follows the simulated step,
                // not the number of frames.
                respawnTimer -= stepTime;
                if (respawnTimer < 0)
                {
                    player.placeAt(player.lap, player.segmentIndex, player.segmentOffset, player.lateralPos, 0);
                    // The player is stepped back one segment (1024 units) at a time until it no
                    // longer collides. The loop ends only once a free position is found.
                    while (hasSolidCell())
                    {
                        player.stepBack(1024);
                    }
                    Actor.cameraOffsetX = 0;
                    Actor.cameraOffsetY = 0;
                    cameraHeading = 0;
                    cameraX = player.lateralPos;
                    player.spinning = false;
                    player.airborne = false;
                    player.crashTimer = 0;
                    Actor.resetCamera();
                    applyDeferredState();
                }
                break;

            case 58:
                GameCanvas.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                GameCanvas.graphics.setColor(267386880);
                GameCanvas.drawString("To be implemented", 66, 88, 3);
                drawSoftkeys(1);
                if (isKeyPressed(19))
                {
                    popState();
                }
                break;

            case 59:
                // Setting awaitingReward lets the results screen in state 54 pick a reward for a
                // mode 1 win.
                awaitingReward = true;
                gameMode = 1;
                changeState(0, false);
                break;

            case 60:
                // -1 means no car has been unlocked yet, and the current selection is kept.
                if (championshipCar != -1)
                {
                    raceSelection[0] = (byte) championshipCar;
                }
                updateChampionshipMenu();
                break;

            case 61:
                if (stateEntered || resumedThisFrame)
                {
                    cursor[0] = 0;
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawSoftkeys(3);
                stateEntered = false;
                if (handleOptionMenu(1, 78, 79, 80, true))
                {
                    if (cursor[1] == 1)
                    {
                        // Best times and completed tracks are cleared for 9 entries.
                        // tracksCompleted may be null here, so it is checked.
                        for (int index = 0; index < 9; index++)
                        {
                            bestScores[index] = 0;
                            bestTimes[index] = 0;
                            if (tracksCompleted != null)
                            {
                                tracksCompleted[index] = false;
                            }
                        }

                        racesWon = 0;
                        podiumFinishes = 0;
                        lapsDriven = 0;
                        racesPlayed = 0;
                        if (driverPositions != null)
                        {
                            for (int index = 0; index < driverPositions.length; index++)
                            {
                                driverPositions[index] = index;
                            }
                        }
                        if (driverWins != null)
                        {
                            for (int index = 0; index < driverWins.length; index++)
                            {
                                driverWins[index] = 0;
                            }
                        }
                        if (championshipPoints != null)
                        {
                            for (int index = 0; index < championshipPoints.length; index++)
                            {
                                championshipPoints[index] = 0;
                            }
                        }
                        initLevelTimes();
                        initBestLaps();
                        canStartChampionship = true;
                        championshipCar = -1;
                        currentSlot = 0;
                        // Resetting the records keeps this flag
                        boolean savedFirstLaunch = firstLaunch;
                        initRms();
                        firstLaunch = savedFirstLaunch;
                        saveRecords();
                    }
                    applyDeferredState();
                }
                break;

            case 62:
                if (handleOptionMenu(1, 78, 79, 80, true))
                {
                    if (cursor[1] == 1)
                    {
                        // This loop writes 14 entries into each driver array without null checks,
                        // so all three must exist and hold at least 14 entries.
                        for (int index = 0; index < 14; index++)
                        {
                            driverPositions[index] = index;
                            driverWins[index] = 0;
                            championshipPoints[index] = 0;
                        }

                        championshipCar = -1;
                        currentSlot = 0;
                        // Rankings are rebuilt from the cleared points so they agree with them.
                        championshipRanking = GameCanvas.sortedIndices(championshipPoints);
                    }
                    if (Igp.available)
                    {
                        enterMenu(28);
                    } else
                    {
                        enterMenu(0);
                    }
                    saveRecords();
                    setState(14);
                }
                break;

            case 63:
                if (resumedThisFrame)
                {
                    return;
                }
                if (GameCanvas.totalTime % 2000 > 1000)
                {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 237, 17);
                } else
                {
                    GameCanvas.graphics.setColor(0);
                    fillClippedRect(0, 136, 132, 40);
                }
                drawResultScreen();
                if (resumedThisFrame)
                {
                    return;
                }
                switch (gameMode)
                {
                case 0:
                    if (resumedThisFrame || isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2))
                    {
                        releaseImages();
                        GameCanvas.graphics.setColor(0);
                        fillClippedRect(0, 0, 132, 176);
                        loadIntroScreen();
                        // In championship mode the game goes back through loading to the next race
                        // (32), or to state 18 once the championship is done.
                        if (!championshipDone)
                        {
                            setStateDeferred(10, 32);
                        } else
                        {
                            setStateDeferred(10, 18);
                        }
                    }
                    break;

                case 1:
                    if (resumedThisFrame || isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2))
                    {
                        releaseImages();
                        releaseResources();
                        GameCanvas.graphics.setColor(0);
                        fillClippedRect(0, 0, 132, 176);
                        loadIntroScreen();
                        setStateDeferred(10, 14);
                    }
                    break;

                default:
                    break;
                }
                break;

            case 64:
                if (stateEntered)
                {
                    cursor[0] = difficulty;
                    stateEntered = false;
                }
                if (canStartChampionship)
                {
                    GameCanvas.graphics.setColor(0);
                    fillClippedRect(0, 0, 132, 176);
                    drawFooter();
                    drawTitleBanner(21);
                    drawCaption(101);
                    drawHeader(cursorX, cursorY);
                    int rowY = 34;
                    for (int row = 0; row < difficultyTextIds.length; row++)
                    {
                        menuSprites[0].setIndex(cursor[0] == row ? 1 : 0);
                        drawTextById(difficultyTextIds[row], 0, 66, rowY, 17);
                        rowY += 14;
                        menuSprites[0].setIndex(0);
                    }

                    drawSoftkeys(3);
                    moveTarget(cursorX, 29 + cursor[0] * 14);
                    // Difficulty follows the cursor every frame. savedDifficulty keeps the choice
                    // for the case where the menu is bypassed.
                    difficulty = cursor[0];
                    savedDifficulty = cursor[0];
                    if (updateCursor(0, difficultyTextIds.length, true, true))
                    {
                        changeState(cursor[0], true);
                    }
                    if (isKeyPressed(19))
                    {
                        popState();
                    }
                } else
                {
                    // When no championship can start, the last saved difficulty is restored and
                    // the race setup is skipped.
                    difficulty = savedDifficulty;
                    setState(60);
                }
                break;

            case 66:
            {
                if (stateEntered)
                {
                    cursor[0] = difficulty;
                    stateEntered = false;
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawFooter();
                drawTitleBanner(21);
                drawCaption(101);
                drawHeader(cursorX, cursorY);
                int rowY = 34;
                for (int row = 0; row < difficultyTextIds.length; row++)
                {
                    menuSprites[0].setIndex(cursor[0] == row ? 1 : 0);
                    drawTextById(difficultyTextIds[row], 0, 66, rowY, 17);
                    rowY += 14;
                    menuSprites[0].setIndex(0);
                }

                drawSoftkeys(3);
                moveTarget(cursorX, 29 + cursor[0] * 14);
                difficulty = cursor[0];
                if (updateCursor(0, difficultyTextIds.length, true, true))
                {
                    changeState(cursor[0], true);
                    // The chosen difficulty is stored before the cursor is zeroed for the next
                    // menu.
                    difficulty = cursor[0];
                    cursor[0] = 0;
                }
                if (isKeyPressed(19))
                {
                    popState();
                }
                break;
            }

            case 67:
            {
                if (stateEntered)
                {
                    cursor[0] = difficulty;
                    stateEntered = false;
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawFooter();
                drawTitleBanner(21);
                drawCaption(101);
                drawHeader(cursorX, cursorY);
                int rowY = 34;
                for (int row = 0; row < difficultyTextIds.length; row++)
                {
                    menuSprites[0].setIndex(cursor[0] == row ? 1 : 0);
                    drawTextById(difficultyTextIds[row], 0, 66, rowY, 17);
                    rowY += 14;
                    menuSprites[0].setIndex(0);
                }

                drawSoftkeys(3);
                moveTarget(cursorX, 29 + cursor[0] * 14);
                difficulty = cursor[0];
                if (updateCursor(0, difficultyTextIds.length, true, true))
                {
                    changeState(cursor[0], true);
                }
                if (isKeyPressed(19))
                {
                    popState();
                }
                break;
            }

            default:
                break;
        }
        // Counters, key update and flush run only when no case returned early.
        globalTicks++;
        frameTick += 1L;
        GameCanvas.updateKeyStates();
        GameCanvas.flushFrame();
        latchStateEntry();
    }

    private static boolean hasSolidCell() {
        // Returns true if any cell in the player's row has a top nibble equal to 0x8. objectsPerSegment must
        // be at least 1.
        boolean solid = (segmentObjects[player.segmentIndex * objectsPerSegment] & 0xf000) == 32768;
        for (int i = 1; i < objectsPerSegment; i++) {
            solid |= (segmentObjects[player.segmentIndex * objectsPerSegment + i] & 0xf000) == 32768;
        }

        return solid;
    }

    private static void startRace() throws Exception {
        resetGame();

        // States 0 and 1 both go to 56, and every other state goes to 54.
        if (gameMode == 0) {
            setState(56);
        }
        else if (gameMode == 1) {
            setState(56);
        }
        else {
            setState(54);
        }
    }

    private static int toFixed12(int value, int fromBits) {
        return shiftFixed(value, fromBits, 12);
    }

    /**
     * Converts between fixed-point formats with different fraction bit counts. For example, 3 with
     * 8 bits becomes 48 with 12 bits. Shifting right floors negative values, and shifting left can
     * overflow.
     */
    private static int shiftFixed(int value, int fromBits, int toBits) {
        if (toBits > fromBits) {
            value <<= toBits - fromBits;
        }
        else if (toBits < fromBits) {
            value >>= fromBits - toBits;
        }

        return value;
    }

    // Reads a region into the buffer and spreads its rows out to the wider destination stride.
    private static void readImageRows(Image img, int[] buffer, int offset, int destRowWidth,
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
        if (dirtyRows[0] && (listSlideOffset == 0) && (cursorDelta != 0)) {
            // Only whole tens of labelScrollStep count, so a labelScrollStep value from 1 to 9 starts no slide. A labelScrollStep
            // value of 0 gives two eased frames instead.
            listSlideOffset = (labelScrollStep / 10) * 10 * cursorDelta;
            if (labelScrollStep == 0) {
                highlightEaseFrames = 2;
            }
        }

        for (int i = 0; i < textIDs.length; i++) {
            final String text = GameCanvas.getString(textIDs[i]);
            menuSprites[0].measureText(text, 0, text.length());

            // The scan stops at the selected entry and leaves labelRowX at that entry's start. If
            // cursor[0] is outside the list, the target stays at 0.
            if (i == cursor[0]) {
                targetX = labelRowX - 1;
                targetWidth = Layout.textWidth + 2;
                break;
            }

            labelRowX += Layout.textWidth + 5;
        }

        GameCanvas.graphics.setColor(16777215);

        if ((listSlideOffset == 0) && (highlightEaseFrames == 0)) {
            textHighlightX = targetX;
            textHighlightWidth = targetWidth;
        }
        else {
            if (listSlideOffset == 0) {
                steps = highlightEaseFrames;
            }
            else {
                // listSlideOffset is always a multiple of 10 and shrinks by 10 per call, so steps is at
                // least 1 and never divides by zero. With listSlideOffset 30 the highlight covers a
                // third of the gap, then half, then lands exactly.
                steps = Math.abs(listSlideOffset) / 10;
            }

            // ease the highlight towards the selected entry
            textHighlightX += (targetX - textHighlightX) / steps;
            textHighlightWidth += (targetWidth - textHighlightWidth) / steps;
        }

        setClipRect(12, 0, 108, 176);

        if (drawRows) {
            fillClippedRect(textHighlightX, 148 - (Layout.textHeight >> 1) - 1,
                            textHighlightWidth, Layout.textHeight + 2);
        }

        // The layout is reset again so the rows are drawn from the first entry, not from where the
        // scan stopped.
        layoutColumn(textIDs, 0, 0);
        for (int i = 0; i < textIDs.length; i++) {
            if (drawRows) {
                drawTextById(textIDs[i], 0, labelRowX + listSlideOffset, 148, 6);
            }

            labelRowX += Layout.textWidth + 5;
        }

        setClipRect(0, 0, 132, 176);

        if ((listSlideOffset == 0) && (highlightEaseFrames == 0)) {
            // The rows stay dirty until both the slide and the easing have run out.
            dirtyRows[0] = false;
        }
        else {
            if (listSlideOffset != 0) {
                listSlideOffset += (listSlideOffset > 0 ? -10 : 10);
            }

            if (highlightEaseFrames != 0) {
                highlightEaseFrames--;
            }
        }

        return steps;
    }

    private static void updateParticles() {
        // maxSpeed must be nonzero. drain runs from 0 to 5 for velocity between 0 and maxSpeed.
        int percent = player.velocity * 100 / player.maxSpeed;
        int drain = percent / 20;

        for (int i = 0; i < bias; i++) {
            if (i < particleLimit && particleLife[i] >= 0) {
                particleLife[i] -= (drain + 1);

                // Entries already below zero are skipped above, so activeCount drops only once for
                // each entry.
                if (particleLife[i] < 0) {
                    activeCount--;
                }
            }

            // This condition reduces to three cases: particleDelay[i] is negative, particleDelay[i] is at
            // least 10, or particleKind[i] is exactly 2.
            if ((particleDelay[i] < 0)
                    || (((particleKind[i] > 1) || (particleDelay[i] >= 10))
                            && ((particleKind[i] <= 2) || (particleDelay[i] >= 10)))) {
                particleKind[i] = GameCanvas.randomInt(0, 4);
                particleScreenX[i] = GameCanvas.randomInt(0, 132);
                particleDelay[i] = -GameCanvas.randomInt(1, 6);
            }

            particleDelay[i]++;
        }

    }

    /**
     * Draws the weather overlay over the road: each particle that updateParticles has let fall
     * is a short streak at its screen x, lower the longer it has fallen.
     */
    private static void drawOverlay() {
        graphics.setColor(0xC0C0C0);
        for (int i = 0; i < bias; i++) {
            if (particleDelay[i] >= 0) {
                int y = 30 + particleDelay[i] * 13;
                drawClippedLine(particleScreenX[i], y, particleScreenX[i] - 1, y + 3 + particleKind[i] * 2);
            }
        }
    }

    private static void initParticles(final int seed) {
        // seed must not be negative, because % keeps the sign and phase indexes the tables.
        particlePhase = seed % 3;
        particleLimit = GameTables.delays[particlePhase];
        bias = GameTables.ranges[particlePhase];

        for (int i = 0; i < bias; i++) {
            particleType[i] = 0;
            final int roll;
            // The thresholds split 100 rolls into bands of 2, 2, 4, 4 and 18 for the values 5 down
            // to 1. The rest stay 0.
            if ((roll = GameCanvas.randomInt(0, 100)) < 2) {
                particleType[i] = 5;
            }
            else if (roll < 4) {
                particleType[i] = 4;
            }
            else if (roll < 8) {
                particleType[i] = 3;
            }
            else if (roll < 12) {
                particleType[i] = 2;
            }
            else if (roll < 30) {
                particleType[i] = 1;
            }

            particleX[i] = GameCanvas.randomInt(-(roadHalfWidth + 300),
                                                 roadHalfWidth + 300);
            particleY[i] = GameCanvas.randomInt(0, 1024);
            particleFrame[i] = (short)GameCanvas.randomInt(0, 3);
        }

    }

    private static void initSpeedLines() {
        for (int i = 0; i < 12; i++) {
            speedLines[i][0] = GameCanvas.randomInt(0, 2048);
            speedLines[i][1] = GameCanvas.randomInt(0, 50);
        }

    }

    public static final int toDisplaySpeed(final int value) {
        // Zero returns early without calling fromFixed.
        if (value == 0) {
            return 0;
        }

        int speed;
        if (metricUnits) {
            // For a value of 100, the two branches pass 360 and 223 to fromFixed. value * 2237
            // overflows above about 960000.
            speed = GameCanvas.fromFixed(value * 36 / 10);
        }
        else {
            speed = GameCanvas.fromFixed(value * 2237 / 1000);
        }

        return speed;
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
        final byte[] data = GameCanvas.readEntry(resourceId);
        GameCanvas.checkRange(data != null, "Data_loadImage::unable to load image data");
        return Image.createImage(data, 0, data.length);
    }

    public static int toSeconds(final int ms) {
        return GameCanvas.toFixed(ms) / 1000;
    }

    public static int kmhToSpeed(final int kmh) {
        // This reverses the 36/10 factor. For example, 3600 becomes 1000.
        return (GameCanvas.toFixed(kmh) * 10) / 36;
    }

    public static int lerp(final int from, final int to, final int t) {
        // t is clamped to the range 0 to 4096. The product overflows an int once |to - from|
        // exceeds 524287.
        return from + GameCanvas.fromFixed((clamp(t, 0, 4096) * (to - from)));
    }

    private static int clamp(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }

    private static int readArgb() throws Exception {
        // Java evaluates operands left to right, so the bytes are read as red, green, then blue.
        // Alpha is always fully opaque.
        return ((255 << 24) | ((readUnsignedByte() << 16)) | ((readUnsignedByte() & 255) << 8) | (readUnsignedByte() & 255));
    }

    private static void drawModeHelpText() {
        // Values of cursor[0] outside 0 to 3 draw no text.
        switch (cursor[0]) {
            case 0:
                drawCenteredText(GameCanvas.getString(63), 0, 66, 50, 17);
                return;

            case 2:
                drawCenteredText(GameCanvas.getString(64), 0, 66, 50, 17);
                return;

            case 1:
                drawCenteredText(GameCanvas.getString(91), 0, 66, 50, 17);
                return;

            case 3:
                drawCenteredText(GameCanvas.getString(65), 0, 66, 50, 17);
                break;

            default:
                break;
        }
    }

    private static void drawTrackName(final int track) {
        // Tracks 0 to 8 map to texts 29 to 37. Any other track draws nothing.
        switch (track) {
            case 0:
                drawTextById(29, 0, 66, 80, 17);
                break;

            case 1:
                drawTextById(30, 0, 66, 80, 17);
                break;

            case 2:
                drawTextById(31, 0, 66, 80, 17);
                break;

            case 3:
                drawTextById(32, 0, 66, 80, 17);
                break;

            case 4:
                drawTextById(33, 0, 66, 80, 17);
                break;

            case 5:
                drawTextById(34, 0, 66, 80, 17);
                break;

            case 6:
                drawTextById(35, 0, 66, 80, 17);
                break;

            case 7:
                drawTextById(36, 0, 66, 80, 17);
                break;

            case 8:
                drawTextById(37, 0, 66, 80, 17);
                break;

            default:
                return;
        }
    }

    public static void drawPlaceSuffix(final int place, final int x, final int y) {
        // Places 1 to 3 use texts 71 to 73. Every other place, including 0 and negative values,
        // uses 74.
        switch (place) {
            case 1:
                drawTextById(71, 0, x, y, 20);
                break;

            case 2:
                drawTextById(72, 0, x, y, 20);
                break;

            case 3:
                drawTextById(73, 0, x, y, 20);
                break;

            default:
                drawTextById(74, 0, x, y, 20);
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
                messageBuffer.append(GameCanvas.getString(71));
                break;

            case 2:
                messageBuffer.append(GameCanvas.getString(72));
                break;

            case 3:
                messageBuffer.append(GameCanvas.getString(73));
                break;

            default:
                messageBuffer.append(GameCanvas.getString(74));
                break;
        }

        drawTextAt(messageBuffer.toString(), style, x, y, anchor);
    }

    private static void drawPressAnyKey(final int x, final int y) {
        menuSprites[0].setIndex(0);
        drawTextById(70, 0, x, y, 33);
    }

    /*
     * Renders the track as five depth slices (index 0 nearest, 4 farthest). Everything is static state
     * that the slice arrays feed each frame. Screen x is 66 plus the projected offset, 66 being the
     * centre of the 132-pixel-wide clip. Screen y is horizonY minus the projected height, so larger
     * world y draws higher.
     */
    /**
     * Painter's algorithm: each slice is drawn after the farther ones, so nearer road, walls,
     * objects and actors overdraw them. Reads index slice + 1 for slices up to 4, so the slice
     * arrays need at least six entries.
     */
    private static void renderTrack() throws Exception {
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        boolean hasPrevWall = false;
        // Average x step per slice over the first three gaps, e.g. sliceX[0] = 50 and sliceX[3] =
        // 250 give 20.
        lastDrawnPosition = (sliceX[3] - sliceX[0]) / 10;
        setClipRect(0, 30, 132, 132);
        // Counting down gives the far-to-near order the overdraw relies on. Moving any drawing out
        // of this loop breaks that layering.
        for (int slice = 4; slice >= 0; slice--) {
            int segment = sliceSegments[slice];
            int posX = sliceX[slice];
            int posZ = sliceZ[slice];
            int posY = sliceY[slice];
            int scale = sliceScale[slice];
            // fog
            int fogAmount;
            if (posZ > fogStart) {
                // The shift binds after the subtraction, so this yields 0 at fogStart and 256 at
                // depth 5120. For example, fogStart 1024 and posZ 3072 give 2048 * 256 / 4096 =
                // 128, a half blend. fogStart must stay below 5120 or the divisor is zero or
                // negative.
                fogAmount = (posZ - fogStart << 8) / (5120 - fogStart);
            } else {
                fogAmount = 0;
            }
            int baseColor = 12303813;
            if (fogAmount > 0) {
                baseColor = blendColor(fogColor, baseColor, fogAmount);
            }
            // Segment 0 draws one long road surface from this slice towards a point 30 *
            // sliceDirectionDepth further on. It is skipped within 20 units of the camera.
            if (segment == 0 && posZ > 20) {
                int left;
                int right = (left = screenX[slice]) + screenWidth[slice];
                int top = screenY[slice];
                int farLeftX = sliceX[slice] - roadHalfWidth;
                int farRightX = sliceX[slice] + roadHalfWidth;
                int farZ;
                // A zero far depth is bumped to 1 so the scale division below cannot divide by
                // zero.
                if ((farZ = GameCanvas.fromFixed(sliceDirectionDepth[slice] * 30) + sliceZ[slice]) == 0) {
                    farZ = 1;
                }
                int farScale = GameCanvas.toFixed(focalLength) / farZ;
                int farLeft = 66 + GameCanvas.fromFixed(farLeftX * farScale);
                int farRight = 66 + GameCanvas.fromFixed(farRightX * farScale);
                int farTop = horizonY - GameCanvas.fromFixed(sliceY[slice] * farScale);
                GameCanvas.graphics.setColor(baseColor);
                drawTriangle(left, top, farLeft, farTop, farRight, farTop);
                drawTriangle(left, top, farRight, farTop, right, top);
            }
            // grid
            for (int n = 0; n < 14; n++) {
                // Each gridCells row is {segment, offsetX, z, size, inset}, and all 14 rows must
                // exist. Index 3 is passed as both width and depth, so every cell is as deep as it
                // is wide.
                if (gridCells[n][0] == segment) {
                    drawGridCell(slice, gridCells[n][1], gridCells[n][2], gridCells[n][3], gridCells[n][3], gridCells[n][4], baseColor);
                }
            }
            // walls along the track
            if ((segmentAttributes[segment] & 0xc0) == 192) {
                int wallLeft;
                int wallRight;
                int wallTop;
                // The nearest slice has no usable projection for the wall, so the wall spans the
                // full clip width, shifted by scrollX, with its top at the clip top.
                if (slice == 0) {
                    wallLeft = 0 - scrollX;
                    wallRight = 132 - scrollX;
                    wallTop = 30;
                } else {
                    // Widens the wall by the same ratio as the road on screen. For example,
                    // wallSpread 64, screen width 40 and roadHalfWidth 160 give 16 px, split 8
                    // each side. roadHalfWidth must not be zero.
                    int spread = wallSpread * screenWidth[slice] / roadHalfWidth;
                    wallRight = (wallLeft = screenX[slice] - (spread >> 1)) + screenWidth[slice] + spread;
                    wallTop = horizonY - GameCanvas.fromFixed((posY + wallHeight) * scale);
                }
                // A wall face joins this slice's edges to those of the farther slice seen just
                // before. The first wall slice only records its edges. Because slice 4 never
                // reaches this branch, slice + 1 below stays in range.
                if (hasPrevWall) {
                    int lineColor;
                    int fillColor;
                    // Alternating colours by segment parity make the walls striped.
                    if ((segment & 1) == 0) {
                        lineColor = wallLineColorEven;
                        fillColor = wallFillColorEven;
                    } else {
                        lineColor = wallLineColorOdd;
                        fillColor = wallFillColorOdd;
                    }
                    // fog depth [0-5120]
                    if (fogAmount > 0) {
                        lineColor = blendColor(fogColor, lineColor, fogAmount);
                        fillColor = blendColor(fogColor, fillColor, fogAmount);
                    }
                    int nextBottom = screenY[slice + 1];
                    GameCanvas.graphics.setColor(fillColor);
                    // Fills from this slice's top down to the farther slice's top. Nearer tops sit
                    // higher on screen, so the height is positive.
                    fillClippedRect(wallLeft, wallTop, wallRight - wallLeft, prevTop - wallTop);
                    GameCanvas.graphics.setColor(lineColor);
                    int bottom = screenY[slice];
                    drawTriangle(wallLeft, wallTop, wallLeft, bottom, prevLeft, prevTop);
                    drawTriangle(prevLeft, prevTop, wallLeft, bottom, prevLeft, nextBottom);
                    drawTriangle(wallRight, wallTop, wallRight, bottom, prevRight, prevTop);
                    drawTriangle(prevRight, prevTop, wallRight, bottom, prevRight, nextBottom);
                }
                prevLeft = wallLeft;
                prevRight = wallRight;
                prevTop = wallTop;
                hasPrevWall = true;
                // arch across the track
                if ((segmentAttributes[segment] & 0x10) != 0) {
                    // Pillar width is a fraction of the wall width in 1/1024ths, e.g. 100 px * 128
                    // >> 10 = 12 px.
                    int pillar = (wallRight - wallLeft) * archPillarWidth >> 10;
                    int bottom = screenY[slice];
                    // Scales the arch's extra height by the on-screen wall height, e.g. a 40 px
                    // wall with archHeight half of wallHeight rises 20 px above wallTop.
                    // wallHeight must not be zero.
                    int archTop = wallTop - (bottom - wallTop) * archHeight / wallHeight;
                    int color = archColor;
                    if (fogAmount > 0) {
                        color = blendColor(fogColor, color, fogAmount);
                    }
                    GameCanvas.graphics.setColor(color);
                    fillClippedRect(wallLeft - pillar, archTop, pillar, bottom - archTop);
                    fillClippedRect(wallRight, archTop, pillar, bottom - archTop);
                    fillClippedRect(wallLeft, archTop, wallRight - wallLeft, wallTop - archTop);
                    // Clearing the flag stops the next nearer slice from joining a wall face
                    // across the arch. That slice only records its edges.
                    hasPrevWall = false;
                }
            }
            for (int obj = 0; obj < objectsPerSegment; obj++) {
                short entry;
                // Objects are stored flat, objectsPerSegment per segment, and 0 marks an empty
                // entry. Bits 0xf000 select the kind, and bit 0x800 mirrors it to the other side
                // of the road.
                if ((entry = segmentObjects[segment * objectsPerSegment + obj]) != 0) {
                    // buildings beside the road
                    if ((entry & 0xf000) == 8192) {
                        // Buildings read slice + 1 for their side face, so the farthest slice is
                        // skipped.
                        if (slice >= 4) {
                            continue;
                        }
                        boolean mirrored = (entry & 0x800) != 0;
                        int building = entry & 0x7ff;
                        int nearX = roadHalfWidth + sideObjectGap;
                        short width = buildingWidths[building];
                        if (mirrored) {
                            // Mirroring negates the span so the near edge still faces the road.
                            // For example, half width 160, gap 40 and width 100 give 200..300, or
                            // -300..-200 when mirrored.
                            nearX = -nearX - width;
                        }
                        int farX = nearX + width;
                        int left = 66 + GameCanvas.fromFixed((posX + nearX) * scale);
                        int right = 66 + GameCanvas.fromFixed((posX + farX) * scale);
                        int top = horizonY - GameCanvas.fromFixed((posY + buildingHeights[building]) * scale);
                        int bottom = horizonY - GameCanvas.fromFixed(posY * scale);
                        int nextScale = sliceScale[slice + 1];
                        int nextY = sliceY[slice + 1];
                        int nextTop = horizonY - GameCanvas.fromFixed((nextY + buildingHeights[building]) * nextScale);
                        int nextBottom = horizonY - GameCanvas.fromFixed(nextY * nextScale);
                        // The front face is darkened towards black by frontShade before fog is
                        // applied.
                        int frontColor = blendColor(buildingColors[building], 0, frontShade);
                        if (fogAmount != 0) {
                            frontColor = blendColor(fogColor, frontColor, fogAmount);
                        }
                        GameCanvas.graphics.setColor(frontColor);
                        fillClippedRect(left, top, right - left, bottom - top);
                        int nextRight = 66 + GameCanvas.fromFixed((sliceX[slice + 1] + farX) * nextScale);
                        int nextLeft = 66 + GameCanvas.fromFixed((sliceX[slice + 1] + nearX) * nextScale);
                        // If the farther slice's right edge lies further right, the right side
                        // face is visible and drawn in the lightened colour. Otherwise the left
                        // face is drawn in the darkened colour.
                        if (nextRight > right) {
                            int sideColor = blendColor(buildingColors[building], 16777215, sideShadeLight);
                            if (fogAmount != 0) {
                                sideColor = blendColor(fogColor, sideColor, fogAmount);
                            }
                            GameCanvas.graphics.setColor(sideColor);
                            drawTriangle(right, top, nextRight, nextTop, right, bottom);
                            drawTriangle(nextRight, nextTop, right, bottom, nextRight, nextBottom);
                        } else {
                            int sideColor = blendColor(buildingColors[building], 0, sideShadeDark);
                            if (fogAmount != 0) {
                                sideColor = blendColor(fogColor, sideColor, fogAmount);
                            }
                            GameCanvas.graphics.setColor(sideColor);
                            drawTriangle(nextLeft, nextTop, left, top, nextLeft, nextBottom);
                            drawTriangle(left, top, nextLeft, nextBottom, left, bottom);
                        }
                    }
                    // models made of rects, triangles and lines
                    if ((entry & 0xf000) == 12288 && slice <= 5) {
                        boolean mirrored = (entry & 0x800) != 0;
                        int model = entry & 0xff;
                        int trigger;
                        // Triggers take five ints each: [0] is the segment the player must reach,
                        // [1] the x step and [3] the y step.
                        if ((trigger = ((entry & 0x700) >> 8) - 1) >= 0
                                && !objectTriggered[segment * objectsPerSegment + obj]
                                && triggerData[trigger * 5 + 0] == player.segmentIndex) {
                            objectTriggered[segment * objectsPerSegment + obj] = true;
                        }
                        // Once set, the flag stays set here, and the steps are added each frame
                        // the object is drawn. For example, an x step of 3 over 10 frames moves
                        // the object 30 units.
                        if (objectTriggered[segment * objectsPerSegment + obj]) {
                            objectOffsetX[segment * objectsPerSegment + obj] += triggerData[trigger * 5 + 1];
                            objectOffsetY[segment * objectsPerSegment + obj] += triggerData[trigger * 5 + 3];
                        }
                        // A model draws in black until its first colour part.
                        int partColor = 0;
                        for (int p = 0; p < modelPartCounts[model]; p++) {
                            short[] part;
                            if ((part = modelParts[model][p])[0] == 0) {
                                // Colour parts hold red, green and blue in part[1..3] and apply,
                                // fogged, to every later part.
                                partColor = part[3] + (part[2] << 8) + (part[1] << 16);
                                if (fogAmount != 0) {
                                    partColor = blendColor(fogColor, partColor, fogAmount);
                                }
                            } else if (part[0] == 1) {
                                int rightX;
                                int leftX;
                                if (mirrored) {
                                    // Mirroring negates the rect's x and grows it leftwards, so
                                    // the width part[3] is kept.
                                    leftX = (rightX = -part[1] + posX + objectOffsetX[segment * objectsPerSegment + obj]) - part[3];
                                } else {
                                    rightX = (leftX = part[1] + posX + objectOffsetX[segment * objectsPerSegment + obj]) + part[3];
                                }
                                int bottomY;
                                // part[4] is the height above part[2], so topY is the higher world
                                // value.
                                int topY = (bottomY = part[2] + posY + objectOffsetY[segment * objectsPerSegment + obj]) + part[4];
                                int left = 66 + GameCanvas.fromFixed(leftX * scale);
                                int right = 66 + GameCanvas.fromFixed(rightX * scale);
                                int top = horizonY - GameCanvas.fromFixed(topY * scale);
                                int bottom = horizonY - GameCanvas.fromFixed(bottomY * scale);
                                GameCanvas.graphics.setColor(partColor);
                                fillClippedRect(left, top, right - left, bottom - top);
                            } else if (part[0] == 2) {
                                // Each vertex y packs a slice offset in its top two bits and a
                                // height in the low 13 bits. The arithmetic shift of the short
                                // gives offsets from -2 to 1.
                                int slice1 = slice + (part[2] >> 14);
                                int slice2 = slice + (part[4] >> 14);
                                int slice3 = slice + (part[6] >> 14);
                                // Triangle vertices must lie on slices 0 to 4 because
                                // interpolation reads the next slice.
                                if (slice1 >= 0 && slice2 >= 0 && slice3 >= 0 && slice1 < 5 && slice2 < 5 && slice3 < 5) {
                                    int scale1 = sliceScale[slice1];
                                    int scale2 = sliceScale[slice2];
                                    int scale3 = sliceScale[slice3];
                                    int baseX1 = sliceX[slice1];
                                    int baseX2 = sliceX[slice2];
                                    int baseX3 = sliceX[slice3];
                                    int baseY1 = sliceY[slice1];
                                    int baseY2 = sliceY[slice2];
                                    int baseY3 = sliceY[slice3];
                                    // interpolate x along the slice when the scale is not the slice's own
                                    if (scale1 != sliceBaseScale[slice1]) {
                                        int depth = GameCanvas.fromFixed(scale1 / focalLength);
                                        baseX1 = (sliceX[slice1 + 1] - sliceX[slice1]) * (depth - sliceZ[slice1]) / (sliceZ[slice1 + 1] - sliceZ[slice1])
                                                + sliceX[slice1];
                                    }
                                    if (scale2 != sliceBaseScale[slice2]) {
                                        int depth = GameCanvas.fromFixed(scale2 / focalLength);
                                        baseX2 = (sliceX[slice2 + 1] - sliceX[slice2]) * (depth - sliceZ[slice2]) / (sliceZ[slice2 + 1] - sliceZ[slice2])
                                                + sliceX[slice2];
                                    }
                                    if (scale3 != sliceBaseScale[slice3]) {
                                        int depth = GameCanvas.fromFixed(scale3 / focalLength);
                                        baseX3 = (sliceX[slice3 + 1] - sliceX[slice3]) * (depth - sliceZ[slice3]) / (sliceZ[slice3 + 1] - sliceZ[slice3])
                                                + sliceX[slice3];
                                    }
                                    // A vertex with zero scale cannot be projected, so the whole
                                    // triangle is skipped.
                                    if (scale1 != 0 && scale2 != 0 && scale3 != 0) {
                                        int y1 = (part[2] & 0x1fff) + baseY1 + objectOffsetY[segment * objectsPerSegment + obj];
                                        int y2 = (part[4] & 0x1fff) + baseY2 + objectOffsetY[segment * objectsPerSegment + obj];
                                        int y3 = (part[6] & 0x1fff) + baseY3 + objectOffsetY[segment * objectsPerSegment + obj];
                                        int x1;
                                        int x2;
                                        int x3;
                                        if (mirrored) {
                                            x1 = -part[1] + baseX1 + objectOffsetX[segment * objectsPerSegment + obj];
                                            x2 = -part[3] + baseX2 + objectOffsetX[segment * objectsPerSegment + obj];
                                            x3 = -part[5] + baseX3 + objectOffsetX[segment * objectsPerSegment + obj];
                                        } else {
                                            x1 = part[1] + baseX1 + objectOffsetX[segment * objectsPerSegment + obj];
                                            x2 = part[3] + baseX2 + objectOffsetX[segment * objectsPerSegment + obj];
                                            x3 = part[5] + baseX3 + objectOffsetX[segment * objectsPerSegment + obj];
                                        }
                                        int sx1 = 66 + GameCanvas.fromFixed(x1 * scale1);
                                        int sx2 = 66 + GameCanvas.fromFixed(x2 * scale2);
                                        int sx3 = 66 + GameCanvas.fromFixed(x3 * scale3);
                                        int sy1 = horizonY - GameCanvas.fromFixed(y1 * scale1);
                                        int sy2 = horizonY - GameCanvas.fromFixed(y2 * scale2);
                                        int sy3 = horizonY - GameCanvas.fromFixed(y3 * scale3);
                                        GameCanvas.graphics.setColor(partColor);
                                        drawTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
                                    }
                                }
                            } else if (part[0] == 3) {
                                int slice1 = slice + (part[2] >> 14);
                                int slice2 = slice + (part[4] >> 14);
                                // Lines may lie on slices 0 to 5, but they interpolate only below
                                // slice 4, where a next slice exists.
                                if (slice1 >= 0 && slice2 >= 0 && slice1 <= 5 && slice2 <= 5) {
                                    int scale1 = sliceScale[slice1];
                                    int scale2 = sliceScale[slice2];
                                    int baseX1 = sliceX[slice1];
                                    int baseX2 = sliceX[slice2];
                                    int baseY1 = sliceY[slice1];
                                    int baseY2 = sliceY[slice2];
                                    if (scale1 != sliceBaseScale[slice1] && slice1 < 4) {
                                        int depth = GameCanvas.fromFixed(scale1 / focalLength);
                                        baseX1 = (sliceX[slice1 + 1] - sliceX[slice1]) * (depth - sliceZ[slice1]) / (sliceZ[slice1 + 1] - sliceZ[slice1])
                                                + sliceX[slice1];
                                    }
                                    if (scale2 != sliceBaseScale[slice2] && slice2 < 4) {
                                        int depth = GameCanvas.fromFixed(scale2 / focalLength);
                                        baseX2 = (sliceX[slice2 + 1] - sliceX[slice2]) * (depth - sliceZ[slice2]) / (sliceZ[slice2 + 1] - sliceZ[slice2])
                                                + sliceX[slice2];
                                    }
                                    if (scale1 != 0 && scale2 != 0) {
                                        int y1 = (part[2] & 0x1fff) + baseY1 + objectOffsetY[segment * objectsPerSegment + obj];
                                        int y2 = (part[4] & 0x1fff) + baseY2 + objectOffsetY[segment * objectsPerSegment + obj];
                                        int x1;
                                        int x2;
                                        if (mirrored) {
                                            x1 = -part[1] + baseX1 + objectOffsetX[segment * objectsPerSegment + obj];
                                            x2 = -part[3] + baseX2 + objectOffsetX[segment * objectsPerSegment + obj];
                                        } else {
                                            x1 = part[1] + baseX1 + objectOffsetX[segment * objectsPerSegment + obj];
                                            x2 = part[3] + baseX2 + objectOffsetX[segment * objectsPerSegment + obj];
                                        }
                                        int sx1 = 66 + GameCanvas.fromFixed(x1 * scale1);
                                        int sx2 = 66 + GameCanvas.fromFixed(x2 * scale2);
                                        int sy1 = horizonY - GameCanvas.fromFixed(y1 * scale1);
                                        int sy2 = horizonY - GameCanvas.fromFixed(y2 * scale2);
                                        GameCanvas.graphics.setColor(partColor);
                                        drawClippedLine(sx1, sy1, sx2, sy2);
                                    }
                                }
                            }
                        }
                    }
                    // sprites
                    if ((entry & 0xf000) == 4096 && posZ != 0) {
                        boolean mirrored = (entry & 0x800) != 0;
                        int sprite = entry & 0x7ff;
                        short dx = spriteOffsetX[sprite];
                        int type = spriteTypes[sprite] & 0xff;
                        int spriteX = (mirrored ? -dx : dx) + posX;
                        int spriteY = spriteTypeOffsetY[type] + posY;
                        // Frame 73 + type is scaled by inputPriority over depth, then doubled. The
                        // shift applies after the division.
                        drawAnimFrame(73 + type, GameCanvas.toFixed(inputPriority) / posZ << 1, 66 + GameCanvas.fromFixed(spriteX * scale),
                                horizonY - GameCanvas.fromFixed(spriteY * scale), mirrored ? 1 : 0);
                    }
                }
            }
            // Actors are drawn after this slice's scenery, so they cover it but are covered by
            // nearer slices. The player's shadow goes first, then the riders far to near.
            if (slice <= 5) {
                Actor[] shadowList = shadowActors[slice];
                short shadowCount = shadowActorCounts[slice];
                for (int k = 0; k < shadowCount; k++) {
                    shadowList[k].drawShadow();
                }
                Actor[] sliceList = sliceActors[slice];
                short sliceCount = sliceActorCounts[slice];
                for (int k = 0; k < sliceCount; k++) {
                    sliceList[k].draw();
                }
            }
        }
        // Restores the clip narrowed at the start.
        resetClip();
    }

    /**
     * Draws a flat cell frame. It has side bands of width inset and a line on the far edge, with
     * the middle left open. z and depth are positions within the slice, below 1024.
     */
    private static void drawGridCell(int slice, int offsetX, int z, int width, int depth, int inset, int color) {
        GameCanvas.checkRange(z + depth < 1024, "grid out of range");
        int baseX = sliceX[slice];
        int baseZ = sliceZ[slice];
        int baseY = sliceY[slice];
        int next;
        // The cell is interpolated towards the next slice, so the farthest slice draws nothing.
        if ((next = slice + 1) >= 5) {
            return;
        }
        // The near edge is pushed 128 units further away than z.
        int nearZ = baseZ + shiftFixed(GameCanvas.toFixed(z) / 1024, 12, 10) + 128;
        int farZ = baseZ + shiftFixed(GameCanvas.toFixed(z + depth) / 1024, 12, 10);
        int innerZ = baseZ + shiftFixed(GameCanvas.toFixed(z + depth - inset) / 1024, 12, 10);
        // Zero depths are skipped before they are used as divisors.
        if (nearZ != 0 && farZ != 0 && innerZ != 0) {
            int nearScale = GameCanvas.toFixed(focalLength) / nearZ;
            int farScale = GameCanvas.toFixed(focalLength) / farZ;
            int innerScale = GameCanvas.toFixed(focalLength) / innerZ;
            // Non-positive scales mean a point at or behind the camera, so the cell is not drawn.
            if (nearScale > 0 && farScale > 0 && innerScale > 0) {
                int nearLeft;
                int nearRight = (nearLeft = offsetX + (sliceX[next] - baseX) * (nearZ - baseZ) / (sliceZ[next] - baseZ) + baseX) + width;
                int farLeft;
                int farRight = (farLeft = offsetX + (sliceX[next] - baseX) * (farZ - baseZ) / (sliceZ[next] - baseZ) + baseX) + width;
                int nearInnerLeft = nearLeft + inset;
                int nearInnerRight = nearRight - inset;
                int innerLeft;
                int innerRight = (innerLeft = offsetX + inset + (sliceX[next] - baseX) * (innerZ - baseZ) / (sliceZ[next] - baseZ) + baseX)
                        + width - (inset << 1);
                // Every corner uses the slice's own height, so the cell lies flat.
                int nearY = baseY;
                int farY = baseY;
                int screenNearLeft = 66 + GameCanvas.fromFixed(nearLeft * nearScale);
                int screenNearRight = 66 + GameCanvas.fromFixed(nearRight * nearScale);
                int screenFarLeft = 66 + GameCanvas.fromFixed(farLeft * farScale);
                int screenFarRight = 66 + GameCanvas.fromFixed(farRight * farScale);
                int screenNearInnerLeft = 66 + GameCanvas.fromFixed(nearInnerLeft * nearScale);
                int screenNearInnerRight = 66 + GameCanvas.fromFixed(nearInnerRight * nearScale);
                int screenInnerLeft = 66 + GameCanvas.fromFixed(innerLeft * innerScale);
                int screenInnerRight = 66 + GameCanvas.fromFixed(innerRight * innerScale);
                int screenNearY = horizonY - GameCanvas.fromFixed(nearY * nearScale);
                int screenFarY = horizonY - GameCanvas.fromFixed(farY * farScale);
                int screenInnerY = horizonY - GameCanvas.fromFixed(nearY * innerScale);
                GameCanvas.graphics.setColor(color);
                drawTriangle(screenNearLeft, screenNearY, screenNearInnerLeft, screenNearY, screenFarLeft, screenFarY);
                drawTriangle(screenNearInnerRight, screenNearY, screenNearRight, screenNearY, screenFarRight, screenFarY);
                drawTriangle(screenNearInnerLeft, screenNearY, screenFarLeft, screenFarY, screenInnerLeft, screenInnerY);
                drawTriangle(screenNearInnerRight, screenNearY, screenInnerRight, screenInnerY, screenFarRight, screenFarY);
                drawClippedLine(screenFarLeft, screenFarY, screenFarRight, screenFarY);
            }
        }
    }

    /**
     * Fills right of a slanted edge that runs from edgeX1 at bottom to edgeX2 at top, out to the
     * larger extent. Optionally it fills the left side with backColor first. The order matters:
     * the colour triangle overdraws the background to form the slant.
     */
    private static void fillSpanLeft(int edgeX1, int edgeX2, int extentA, int extentB, int bottom, int top, int clipLeft, int color,
            int backColor) {
        int cutY = bottom;
        int fillX;
        int fillY;
        int innerX;
        if (edgeX2 > edgeX1) {
            // Where the edge leaves the clip, cutY is the row where it crosses clipLeft. Below
            // that row a rect replaces the triangle. The divisor is non-zero because this branch
            // has edgeX2 > edgeX1.
            if (edgeX1 < clipLeft) {
                cutY = top + (bottom - top) * (clipLeft - edgeX2) / (edgeX1 - edgeX2) + 1;
                edgeX1 = clipLeft;
            }
            cutY--;
            fillX = edgeX1;
            fillY = cutY;
            innerX = edgeX2;
        } else {
            if (edgeX2 < clipLeft) {
                edgeX2 = clipLeft;
            }
            fillX = edgeX2;
            fillY = top;
            innerX = edgeX1;
        }
        int max;
        // Nothing is drawn when the whole span lies left of the clip.
        if ((max = Math.max(extentA, extentB)) > clipLeft) {
            // magenta means no background fill
            if ((backColor & 0xffffff) != 16711935) {
                GameCanvas.graphics.setColor(backColor);
                if (innerX > clipLeft) {
                    fillClippedRect(clipLeft, top, innerX - clipLeft, bottom - top);
                }
            }
            GameCanvas.graphics.setColor(color);
            if (innerX > clipLeft) {
                drawTriangle(innerX, cutY, edgeX2, top, edgeX1, fillY);
                if (cutY != bottom) {
                    fillClippedRect(fillX, cutY, innerX - fillX, bottom - cutY);
                }
            }
            // Covers the part from the slant's inner x to the far extent.
            if (max > innerX) {
                fillClippedRect(innerX, top, max - innerX, bottom - top);
            }
        }
    }

    /**
     * Mirror of fillSpanLeft: fills left of the slanted edge back to the smaller extent, with the
     * background to its right.
     */
    private static void fillSpanRight(int edgeX1, int edgeX2, int extentA, int extentB, int bottom, int top, int clipLeft, int clipRight,
            int color, int backColor) {
        int cutY = bottom;
        int fillRight;
        int innerX;
        int triangleY;
        if (edgeX2 < edgeX1) {
            // The divisor is non-zero because this branch has edgeX2 < edgeX1.
            if (edgeX1 > clipRight) {
                cutY = top + (bottom - top) * (clipRight - edgeX2) / (edgeX1 - edgeX2) + 1;
                edgeX1 = clipRight;
            }
            cutY--;
            fillRight = edgeX1;
            innerX = edgeX2;
            triangleY = cutY;
        } else {
            if (edgeX2 > clipRight) {
                edgeX2 = clipRight;
            }
            fillRight = edgeX2;
            innerX = edgeX1;
            triangleY = top;
        }
        int min;
        if ((min = Math.min(extentA, extentB)) < clipRight) {
            // magenta means no background fill
            if ((backColor & 0xffffff) != 16711935) {
                GameCanvas.graphics.setColor(backColor);
                if (innerX < clipRight) {
                    fillClippedRect(innerX, top, clipRight - innerX, bottom - top);
                }
            }
            GameCanvas.graphics.setColor(color);
            if (innerX < clipRight) {
                drawTriangle(innerX, cutY, edgeX2, top, edgeX1, triangleY);
                if (cutY != bottom) {
                    fillClippedRect(edgeX2, cutY, fillRight - innerX, bottom - cutY);
                }
            }
            if (min < innerX) {
                // The fill starts no further left than clipLeft.
                if (min < clipLeft) {
                    min = clipLeft;
                }
                fillClippedRect(min, top, innerX - min, bottom - top);
            }
        }
    }

    /**
     * Fills each open side from the clip edge to 4 px past the span's outer x, so the fill
     * overlaps the edge.
     */
    private static void fillSpanEdges(boolean leftClosed, boolean rightClosed, int x1, int x2, int width1, int width2, int bottom, int top,
            int clipLeft, int clipRight, int color) {
        if (!leftClosed) {
            // For example, x1 20 and x2 30 fill from clipLeft to 34, capped at clipRight.
            int min = Math.min(Math.max(x1, x2) + 4, clipRight);
            if (clipLeft < min) {
                GameCanvas.graphics.setColor(color);
                fillClippedRect(clipLeft, top, min - clipLeft, bottom - top);
            }
        }
        if (!rightClosed) {
            // For example, right edges 100 and 90 fill from 86 to clipRight, but never left of
            // clipLeft.
            int max = Math.max(Math.min(x1 + width1, x2 + width2) - 4, clipLeft);
            if (clipRight > max) {
                GameCanvas.graphics.setColor(color);
                fillClippedRect(max, top, clipRight - max, bottom - top);
            }
        }
    }
}

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Holds the menu and game state as static fields and saves part of it to the MOTO1, MOTO2 and
 * MOTO3 record stores.
 */
public final class MenuScreen extends GameCanvas {
    public static boolean soundOn = false;
    public static final int[] itemImageIds = new int[]{115, 0, 1, 2};
    public static final int[] optionIdsA = new int[]{0, 1, 2, 3, 4, 5, 6};
    public static final int[] menuIds = new int[]{83, 84, 85};
    public static final int[] cycleIndices = new int[]{0, 1, 2, 97, 3, 4, 5, 6};
    public static final int[] buttonKeys = new int[]{60, 61, 62};
    public static final int[] dirKeys = new int[]{3, 7, 5, 4, 8, 9};
    public static final int[] pageIds = new int[]{77, 81};
    public static final int[] hpValues = new int[]{6, 6};
    public static final int[] buttonIds = new int[]{86, 87};
    public static final int[] arrowIds = new int[]{68, 69};
    public static int[] cursorFrames = null;
    public static final int[][] levelData = new int[][]{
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
    public static final int[] cheatCodeKeys = new int[]{7, 9, 7, 13};
    public static Image backgroundImage;
    public static int[] flags;
    public static int[] cellRows;
    public static int[][] cellGrid;
    private static int currentScreen = 0;
    public static final int[] fontWidths = {1, 1, 1};
    public static final int[][] rowLimits = new int[][]{
            {MenuScreen.toSeconds(400), MenuScreen.toSeconds(300), MenuScreen.toSeconds(200)},
            {MenuScreen.toSeconds(600), MenuScreen.toSeconds(450), MenuScreen.toSeconds(300)},
            {MenuScreen.toSeconds(600), MenuScreen.toSeconds(450), MenuScreen.toSeconds(300)},
            {MenuScreen.toSeconds(800), MenuScreen.toSeconds(600), MenuScreen.toSeconds(400)},
            {MenuScreen.toSeconds(200), MenuScreen.toSeconds(150), MenuScreen.toSeconds(100)}};
    public static boolean flagD;
    public static boolean stateChanged;
    public static int screenState;
    public static int previousScreenState;
    public static int nextScreenState;
    public static int screenTimer;
    public static byte difficulty;
    public static boolean debugMode;
    public static boolean paused;
    public static boolean gameStarted;
    public static boolean needsRepaint;
    public static long frameTick;
    public static int frameDelta;
    public static int tickCount;
    public static int animFrame;
    public static int animTimer;
    public static long deadlineMillis;
    public int selectedIndex = -1;
    public static int keyCode;
    public static Image titleImage;
    public static Image logoImage;
    public static Image menuBackgroundImage;
    public static Image cursorImage;
    public static Image arrowImage;
    public static Image frameImage;
    public static Image buttonImage;
    public static Image iconImage;
    public static boolean imagesLoaded;
    public static int loadProgress;
    public static Image panelImage;
    public static Image barImage;
    public static Image digitImage;
    public static Image starImage;
    public static Image lockImage;
    public static String statusText;
    public static int[] scoreDigits;
    public static int scrollOffset;
    public static boolean scrolling;
    public static boolean[] dirtyRows;
    public static int[] cursors;
    public static int currentStage;
    public static int currentState;
    public static byte[] saveData;
    public static int energy;
    public static int ammo;
    public static int health;
    public static int armor;
    public static int menuSelection;
    public static int menuState;
    public static int difficulty2;
    public static int counter;
    public static int[] bonusCounts;
    public static StringBuffer messageBuffer;
    public static int[][] trackGrid;
    public static int cursorX;
    public static int cursorY;
    public static int[][] checkpoints;
    public static int textX;
    public static int textSpeed;
    public static boolean gameOver;
    public static int frameCount;
    public static int comboCount;
    public static int[][][] animFrames;
    public static int animIndex;
    public static int animSpeed;
    public static int[] frameDurations;
    public static boolean active;
    public static boolean confirmed;
    public static boolean helpVisible;
    public static int[] checkOffsets;
    public static int[] bestScores;
    public static int[] clearCounts;
    public static int[] levelScores;
    public static String[] names;
    public static String[] carNames;
    public static int[] carSpeeds;
    public static int[] carHandling;
    public static int[] carPrices;
    public static boolean[] achievements;
    public static int bonusLeft;
    public static int bonusRight;
    public static int bonusUp;
    public static int bonusDown;
    public static boolean firstRun;
    public static boolean pendingChoice;
    public static int bonusCounter;
    public static int choiceB;
    public static int maxStreak;
    public static boolean isShaking;
    public static boolean allCleared;
    public static int shakeX;
    public static int bonusValue;
    public static int rowIndex;
    public static int bestScore;
    public static int currentSlot;
    public static int shakeY;
    public static int shakeTimer;
    public static int deaths;
    public static TextRenderer[] labelRenderers;
    public static TextRenderer[] titleRenderers;
    public static int[] linkIds;
    public static int[] softKeyIds;
    public static byte[][] tileData;
    public static Image[][] tileImages;
    public static int[][] tileOffsets;
    public static int tileCount;
    public static TextRenderer activeEntity;
    public static int viewX;
    public static int viewY;
    public static int[] spriteXs;
    public static int[] spriteYs;
    public static int spriteCount;
    public static int spriteIndex;
    public static TextRenderer[] menuSprites;
    public static TextRenderer hudRenderer;
    public static int hudState;
    public static boolean hudVisible;
    public static byte[][] mapLayers;
    public static short[][] mapTiles;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapOffset;
    public static boolean mapLoaded;
    public static String mapName;
    public static boolean replayMode;
    public static int trackLength;
    public static int lapCount;
    public static int currentLap;
    public static int raceTime;
    public static int bestLapTime;
    public static int position;
    public static int speed;
    public static int maxSpeed;
    public static int acceleration;
    public static int steering;
    public static int playerX;
    public static int playerY;
    public static int playerZ;
    public static int roadCurve;
    public static int roadHill;
    public static int[] segmentCurves;
    public static int[] segmentHills;
    public static Image[] roadImages;
    public static Image[][] sceneryImages;
    public static int horizonY;
    public static int horizonOffset;
    public static int roadWidth;
    public static int laneWidth;
    public static int stripeLength;
    public static int segmentLength;
    public static int drawDistance;
    public static int cameraHeight;
    public static int skyColor;
    public static int groundColor;
    public static int roadColor;
    public static byte weather;
    public static short[] segmentTypes;
    public static int segmentCount;
    public static int currentSegment;
    public static int segmentOffset;
    public static int[] opponentXs;
    public static int[] opponentZs;
    public static byte[] opponentLanes;
    public static byte[] opponentStates;
    public static int[][] opponentPaths;
    public static int[][] opponentSpeeds;
    public static int opponentCount;
    public static int leaderIndex;
    public static int playerRank;
    public static int finishedCount;
    public static int countdown;
    public static int countdownTimer;
    public static byte[] soundData;
    public static short[][][] animationTable;
    public static int animationCount;
    public static int[] effectXs;
    public static int[][] effectFrames;
    public static byte[] effectTypes;
    public static int effectCount;
    public static int[] particleXs;
    public static int particleCount;
    public static int[] particleYs;
    public static int[] particleLife;
    public static int[][] particleData;
    public static short[][] pathPoints;
    public static int pathLength;
    public static short[][] pathNodes;
    public static int[] nodeXs;
    public static int[] nodeYs;
    public static byte[] nodeTypes;
    public static int nodeCount;
    public static byte[] objectTypes;
    public static short[] objectXs;
    public static short[] objectYs;
    public static short[] objectZs;
    public static short[] objectFrames;
    public static boolean[] objectVisible;
    public static byte[] objectLanes;
    public static byte[] objectStates;
    public static byte[] objectFlags;
    public static int[] objectTimers;
    public static byte[] pickupTypes;
    public static byte[] pickupStates;
    public static byte[] pickupLanes;
    public static byte[] pickupFlags;
    public static int[] pickupXs;
    public static int[] pickupYs;
    public static int[] pickupZs;
    public static int[] pickupTimers;
    public static int[] hazardXs;
    public static int[] hazardYs;
    public static int[] hazardZs;
    public static int[] hazardTypes;
    public static int[] hazardTimers;
    public static int[] trailXs;
    public static int[] trailYs;
    public static short[] actorTypes;
    public static Actor[][] actorGrid;
    public static short[] rivalTypes;
    public static Actor[][] rivalGrid;
    public static int actorCount;
    public static int[] actorXs;
    public static int[] actorYs;
    public static int[] actorZs;
    public static int[] actorSpeeds;
    public static int[] actorTargets;
    public static int[] actorTimers;
    public static int targetX;
    public static int targetY;
    public static int targetZ;
    public static int targetSpeed;
    public static int targetTimer;
    public static int[] scoreTable;
    public static short[] lapTimes;
    public static short[] splitTimes;
    public static int score;
    public static int displayScore;
    public static int bonusScore;
    public static int timeBonus;
    public static int driftScore;
    public static int driftTimer;
    public static int airTime;
    public static int jumpHeight;
    public static int crashCount;
    public static int crashTimer;
    public static int boostLevel;
    public static int boostTimer;
    public static int fuel;
    public static int fuelMax;
    public static int damage;
    public static int damageMax;
    public static int repairCost;
    public static Image hudImage;
    public static int gear;
    public static int rpm;
    public static int engineSound;
    public static int tireGrip;
    public static int slipAngle;
    public static int velocityX;
    public static int velocityY;
    public static int heading;
    public static int turnRate;
    public static Actor player;
    public static Actor[] opponents;
    public static Actor[] traffic;
    public static int trafficCount;
    public static int timeLimit;
    public static int elapsedTime;
    public static int remainingTime;
    public static int checkpointTime;
    public static int checkpointIndex;
    public static int[][] replayFrames;
    public static int replayLength;
    public static int[][] highScoreTable;
    public static int highScoreCount;
    public static int highScoreRank;
    public static boolean highScoreEntered;
    public static int entryCursor;
    public static int[] entryChars;
    public static int entryLength;
    public static int entryBlink;
    public static int entryKey;
    public static int keyRepeatDelay;
    public static int[] unlockedItems;
    public static int unlockProgress;
    public static int coins;
    public static int coinsEarned;
    public static int purchaseCount;
    public static int selectedItem;
    public static boolean purchaseConfirmed;
    public static String lastSlotName;
    public static int lastOption;
    public static boolean optionsChanged;
    public static int optionCursor;
    public static boolean[] optionStates;
    public static boolean vibrationOn;
    public static int clipX;
    public static int clipOffset;
    public static int clipY;
    public static int clipWidth;
    public static int clipRight;
    public static int clipHeight;
    public static boolean clipEnabled;
    public static int scrollX;
    public static int scrollY;
    public static int pressedKey;
    public static int releasedKey;
    public static int heldKey;
    public static int lastKey;
    public static int repeatKey;
    public static int pointerX;
    public static int pointerY;
    public static int pointerId;
    public static int keyState;
    public static int keyTimer;
    public static short[] eventQueue;
    public static int eventCount;
    public static int eventIndex;
    public static int eventTimer;
    public static int messageX;
    public static int messageY;
    public static int[] messageSlots;
    public static int[] messageTimers;
    public static int messageCount;
    public static int messageIndex;
    public static int[][] transitionMatrix;
    public static int transitionType;
    public static int transitionTimer;
    public static int transitionDuration;
    public static int fadeLevel;
    public static int fadeTarget;
    public static int fadeSpeed;
    public static int fadeColor;
    public static int flashTimer;
    public static int flashColor;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTimer;
    public static int popupType;
    public static Player bgmPlayer;
    public static byte[][] soundClips;
    public static int currentTrack;
    public static int queuedTrack;
    public static int lastPlayedTrack;
    public static ByteArrayInputStream[] soundStreams;
    public static boolean musicEnabled;
    public static boolean sfxEnabled;
    public static boolean musicPlaying;
    public static boolean musicPaused;
    public static boolean soundLoaded;
    public static boolean soundPending;
    public static boolean soundError;
    public static int volume;
    public static boolean looping;
    public static boolean bonusAvailable;
    public static boolean bonusShown;
    public static int displayHeight;
    public static int displayWidth;
    public static int displayScaleX;
    public static int displayScaleY;
    public static byte orientation;
    public static int rotation;
    public static byte[] cacheTypes;
    public static int[] cacheXs;
    public static int[] cacheYs;
    public static short[] cacheWidths;
    public static short[] cacheHeights;
    public static int[] cacheColors;
    public static int[] cacheAnchors;
    public static int[] cacheIds;

    static {
        int[] fillRow = {89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89};
        (new int[1])[0] = 62;
        int[] highlightColors = {13119798, 13263874, 15702866};
        String[][] keypadLetters = {{" ", "0"}, {".", ",", "?", "!", "1"}, {"A", "B", "C", "2"}, {"D", "E", "F", "3"},
                {"G", "H", "I", "4"}, {"J", "K", "L", "5"}, {"M", "N", "O", "6"}, {"P", "Q", "R", "S", "7"},
                {"T", "U", "V", "8"}, {"W", "X", "Y", "Z", "9"}};
        int[] pulseOffsets = {4, 3, 2, 1, 0, 0, 1, 2, 3, 4};
        stateChanged = false;
        int[][] colorPairs = new int[][]{
                {5263440, 4210752, 66},
                {3685657, 5330215, 68},
                {5058074, 6438182, 66},
                {5263440, 4210752, 64}};
        deadlineMillis = 0L;
        imagesLoaded = false;
        difficulty2 = 1;
        messageBuffer = new StringBuffer();
        cursorX = 0;
        textX = 140;
        textSpeed = 2;
        helpVisible = false;
        firstRun = true;
        pendingChoice = true;
        bonusCounter = 0;
        choiceB = 0;
        maxStreak = 0;
        isShaking = false;
        allCleared = false;
        currentSlot = 0;
        deaths = 0;
        softKeyIds = new int[4];
        replayMode = false;
        skyColor = 4949926;
        timeLimit = 5940000;
        // Twelve rows of two ints each.
        highScoreTable = new int[12][2];
        highScoreCount = 0;
        entryChars = new int[10];
        keyRepeatDelay = 106;
        unlockedItems = new int[4];
        unlockProgress = 0;
        coins = 0;
        coinsEarned = 0;
        purchaseCount = 0;
        selectedItem = 0;
        optionStates = null;
        clipEnabled = true;
        scrollX = 0;
        scrollY = 0;
        // -1 marks "no key" and "no pointer" for all of these until input arrives.
        pressedKey = -1;
        releasedKey = -1;
        heldKey = -1;
        lastKey = -1;
        repeatKey = -1;
        pointerX = -1;
        pointerY = -1;
        pointerId = -1;
        // The event queue has a fixed capacity of 200, and eventIndex -1 marks it as empty.
        eventQueue = new short[200];
        eventIndex = -1;
        int[] anchorOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2,
                -13, -20, 5, 14, -20, 15};
        int[][] neighborLists = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        messageX = 0;
        messageY = 0;
        messageSlots = new int[16];
        messageTimers = new int[6];
        transitionMatrix = new int[4][4];
        // Fourteen clip slots are allocated as null until loaded.
        soundClips = new byte[14][];
        queuedTrack = -1;
        lastPlayedTrack = -1;
        musicEnabled = false;
        sfxEnabled = false;
        musicPlaying = false;
        musicPaused = false;
        soundLoaded = false;
        soundPending = false;
        soundError = false;
        displayHeight = 341;
        displayWidth = 512;
        // These eight cache arrays are parallel, all 200 long. One index selects the same entry in
        // each, so a resize must change all of them.
        cacheTypes = new byte[200];
        cacheXs = new int[200];
        cacheYs = new int[200];
        cacheWidths = new short[200];
        cacheHeights = new short[200];
        cacheColors = new int[200];
        cacheAnchors = new int[200];
        cacheIds = new int[200];
    }

    private static void drawSprite(int textId, int slot, int x, int y, int anchor) {
        // textId is resolved through GameCanvas.getString before drawing.
        drawTextAt(GameCanvas.getString(textId), slot, x, y, anchor);
    }

    public static final void drawTextAt(String text, int slot, int x, int y, int anchor) {
        // The text is drawn one pixel below the given y. slot indexes menuSprites and must be in
        // range.
        menuSprites[slot].drawText(GameCanvas.graphics, text, x, y + 1, anchor);
    }

    private static void drawTextShadow(String text, int slot, int x, int y, int anchor) {
        menuSprites[slot].drawTextCentered(GameCanvas.graphics, text, x, y, anchor);
    }

    private static int getTextWidth(String text, int slot) {
        // The width comes from Layout's static getter after measure. No other measure call may run
        // between the two.
        menuSprites[slot].layout.measure(text);
        return Layout.getWidth();
    }

    // Writes settings to MOTO1, scores, names and achievements to MOTO2 and the last option to MOTO3.
    private static void saveRecords() throws Exception {
        GameCanvas.log("Saving RMS...");
        // MOTO1 layout, 220 bytes: flagD at 8, nine cellRows ints at 12..47, nine bestScores ints
        // at 48..83, bonusCounter at 84, bonusAvailable at 92, currentSlot at 96, maxStreak at
        // 100, bonusValue at 104, rowIndex at 108, bestScore at 112, fourteen flags ints at
        // 116..171, difficulty2 at 176, confirmed at 188, bonusRight at 192, bonusUp at 196,
        // bonusDown at 200, bonusLeft at 204. Unwritten bytes stay zero.
        byte[] record = new byte[220];
        record[8] = (byte) (flagD ? 1 : 0);
        record[188] = (byte) (confirmed ? 1 : 0);
        // Only the low byte is kept. Loading reads it back as a signed byte, so only values
        // -128..127 survive a round trip.
        record[176] = ((byte) difficulty2);
        // One four-byte scratch buffer is reused for every field. Each writeInt must be followed
        // by its copy before the next writeInt.
        byte[] intBuf = new byte[4];
        byte[] nameStringBytes = null;
        // cellRows and bestScores need at least nine entries, and flags needs fourteen. None of
        // them is allocated here.
        for (int i = 0; i < 9; ++i) {
            MenuScreen.writeInt(intBuf, cellRows[i]);
            GameCanvas.copyBytes(intBuf, 0, record, 12 + i * 4, 4);
            MenuScreen.writeInt(intBuf, bestScores[i]);
            GameCanvas.copyBytes(intBuf, 0, record, 48 + i * 4, 4);
        }
        MenuScreen.writeInt(intBuf, bonusLeft);
        GameCanvas.copyBytes(intBuf, 0, record, 204, 4);
        MenuScreen.writeInt(intBuf, bonusRight);
        GameCanvas.copyBytes(intBuf, 0, record, 192, 4);
        MenuScreen.writeInt(intBuf, bonusUp);
        GameCanvas.copyBytes(intBuf, 0, record, 196, 4);
        MenuScreen.writeInt(intBuf, bonusDown);
        GameCanvas.copyBytes(intBuf, 0, record, 200, 4);
        MenuScreen.writeInt(intBuf, bonusCounter);
        GameCanvas.copyBytes(intBuf, 0, record, 84, 4);
        for (int i = 0; i < 14; ++i) {
            MenuScreen.writeInt(intBuf, flags[i]);
            GameCanvas.copyBytes(intBuf, 0, record, 116 + i * 4, 4);
        }
        if (bonusAvailable) {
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
        // This is allocated before the test below, which reads clearCounts[0].
        if (clearCounts == null) {
            clearCounts = new int[14];
        }
        // clearCounts[0] != 0 || (clearCounts[0] == 0 && allCleared) reduces to clearCounts[0] !=
        // 0 || allCleared. MOTO2 is written in that case only while menuState is 0, and also
        // always when screenState is 61.
        if (menuState == 0 && (clearCounts[0] != 0 || clearCounts[0] == 0 && allCleared) || screenState == 61) {
            // MOTO2 layout, 433 bytes: fourteen level scores at 0..55, fourteen 22-byte name slots
            // at 56..363 (56 + 14 * 22 = 364), the player's name index at 364..367, nine
            // achievement bytes at 368..376, and fourteen clear counts at 377..432 (377 + 14 * 4 =
            // 433). loadRecords reads the same offsets, so both methods must change together.
            byte[] recordB = new byte[433];
            // A missing score array is saved as fourteen zeros.
            if (levelScores == null) {
                levelScores = new int[14];
            }
            int i;
            for (i = 0; i < 14; ++i) {
                MenuScreen.writeInt(intBuf, levelScores[i]);
                GameCanvas.copyBytes(intBuf, 0, recordB, 0 + i * 4, 4);
            }
            for (i = 0; i < 14; ++i) {
                MenuScreen.writeInt(intBuf, clearCounts[i]);
                GameCanvas.copyBytes(intBuf, 0, recordB, 377 + i * 4, 4);
            }
            // Names are written only under this stricter test. A MOTO2 saved from screen state 61
            // without it has zeroed name slots and a zero index, so loading it gives null names.
            if (menuState == 0 && clearCounts[0] != 0) {
                if (names == null) {
                    names = new String[14];
                }
                for (i = 0; i < 14; ++i) {
                    // Null names leave their slot all zero, and loading turns such a slot back
                    // into null.
                    if ((nameStringBytes = MenuScreen.stringToBytes(names[i])) != null) {
                        // A name is copied at its full encoded length. Anything over 22 bytes runs
                        // into the next slot, or past 363 into the index field. A name of exactly
                        // 22 bytes has no zero terminator, and readString then returns all 22
                        // bytes.
                        GameCanvas.copyBytes(nameStringBytes, 0, recordB, 56 + i * 22, nameStringBytes.length);
                        // The index at 364 is written only when some name equals player.name;
                        // otherwise it stays 0. player must be non-null here, since its name is
                        // read.
                        if (names[i].equals(player.name)) {
                            MenuScreen.writeInt(intBuf, i);
                            GameCanvas.copyBytes(intBuf, 0, recordB, 364, 4);
                        }
                    }
                }
            }
            if (achievements == null) {
                achievements = new boolean[9];
            }
            // The record holds only nine achievement bytes. More than nine entries would write
            // from 377 into the clear-count field.
            for (i = 0; i < achievements.length; ++i) {
                if (achievements[i]) {
                    recordB[368 + i] = (byte) 1;
                    continue;
                }
                recordB[368 + i] = (byte) 0;
            }
            GameCanvas.saveRecord("MOTO2", recordB);
        }
        // MOTO3 holds only lastOption, as a four-byte big-endian int.
        if (menuState == 0 || menuState == 3) {
            byte[] recordC = new byte[4];
            MenuScreen.writeInt(intBuf, lastOption);
            GameCanvas.copyBytes(intBuf, 0, recordC, 0, 4);
            GameCanvas.saveRecord("MOTO3", recordC);
        }
    }

    /**
     * Restores what saveRecords wrote, one record at a time. A missing MOTO1 goes to initRms, but
     * MOTO2 and MOTO3 are still read. A missing MOTO2 leaves scores, names and achievements as
     * they were, and a missing MOTO3 leaves lastOption unchanged. cellRows, bestScores and flags
     * must already be allocated.
     */
    private static void loadRecords() throws Exception {
        GameCanvas.log("Loading RMS...");
        byte[] mkLevel = GameCanvas.loadRecord("MOTO1");
        byte[] intBuffer = new byte[4];
        // 22 matches the width of one name slot in MOTO2.
        byte[] stringBuffer = new byte[22];
        int mkUnit;
        if (mkLevel == null) {
            MenuScreen.initRms();
        } else {
            // flagD counts only the value 1 as true, while confirmed counts any nonzero value.
            // saveRecords writes only 0 or 1, so the two agree on its records.
            flagD = mkLevel[8] == 1;
            confirmed = mkLevel[188] != 0;
            difficulty2 = mkLevel[176];
            for (int i = 0; i < 9; ++i) {
                GameCanvas.copyBytes(mkLevel, 12 + i * 4, intBuffer, 0, 4);
                cellRows[i] = MenuScreen.readInt(intBuffer);
                GameCanvas.copyBytes(mkLevel, 48 + i * 4, intBuffer, 0, 4);
                bestScores[i] = MenuScreen.readInt(intBuffer);
            }
            GameCanvas.copyBytes(mkLevel, 204, intBuffer, 0, 4);
            bonusLeft = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(mkLevel, 192, intBuffer, 0, 4);
            bonusRight = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(mkLevel, 196, intBuffer, 0, 4);
            bonusUp = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(mkLevel, 200, intBuffer, 0, 4);
            bonusDown = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(mkLevel, 84, intBuffer, 0, 4);
            bonusCounter = MenuScreen.readInt(intBuffer);
            for (int i = 0; i < 14; ++i) {
                GameCanvas.copyBytes(mkLevel, 116 + i * 4, intBuffer, 0, 4);
                flags[i] = MenuScreen.readInt(intBuffer);
            }
            GameCanvas.copyBytes(mkLevel, 92, intBuffer, 0, 4);
            // The flag takes a full int. Any nonzero value counts as true.
            mkUnit = MenuScreen.readInt(intBuffer);
            if (mkUnit == 0) {
                bonusAvailable = false;
            } else {
                bonusAvailable = true;
            }
            GameCanvas.copyBytes(mkLevel, 96, intBuffer, 0, 4);
            currentSlot = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(mkLevel, 100, intBuffer, 0, 4);
            maxStreak = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(mkLevel, 104, intBuffer, 0, 4);
            bonusValue = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(mkLevel, 108, intBuffer, 0, 4);
            rowIndex = MenuScreen.readInt(intBuffer);
            GameCanvas.copyBytes(mkLevel, 112, intBuffer, 0, 4);
            bestScore = MenuScreen.readInt(intBuffer);
        }
        mkLevel = GameCanvas.loadRecord("MOTO2");
        if (mkLevel != null) {
            int i;
            if (levelScores == null) {
                levelScores = new int[14];
            }
            for (i = 0; i < 14; ++i) {
                GameCanvas.copyBytes(mkLevel, 0 + i * 4, intBuffer, 0, 4);
                levelScores[i] = MenuScreen.readInt(intBuffer);
            }
            if (clearCounts == null) {
                clearCounts = new int[14];
            }
            for (i = 0; i < 14; ++i) {
                GameCanvas.copyBytes(mkLevel, 377 + i * 4, intBuffer, 0, 4);
                clearCounts[i] = MenuScreen.readInt(intBuffer);
            }
            if (names == null) {
                names = new String[14];
            }
            for (i = 0; i < 14; ++i) {
                GameCanvas.copyBytes(mkLevel, 56 + i * 22, stringBuffer, 0, 22);
                names[i] = MenuScreen.readString(stringBuffer);
            }
            if (player == null) {
                // This is created here so the name from the record has somewhere to go.
                player = new Actor(0);
            }
            GameCanvas.copyBytes(mkLevel, 364, intBuffer, 0, 4);
            // The stored index must be 0..13, or this throws. When no name matched at save time it
            // is 0, so the player takes names[0], which may be null.
            player.name = names[MenuScreen.readInt(intBuffer)];
            lastSlotName = player.name;
            if (achievements == null) {
                achievements = new boolean[9];
            }
            // This uses the array's own length. An array longer than nine, left over from before
            // loading, would read clear-count bytes as achievements.
            for (i = 0; i < achievements.length; ++i) {
                if (mkLevel[368 + i] == 0) {
                    achievements[i] = false;
                    continue;
                }
                achievements[i] = true;
            }
        }
        if ((mkLevel = GameCanvas.loadRecord("MOTO3")) == null) {
            return;
        }
        GameCanvas.copyBytes(mkLevel, 0, intBuffer, 0, 4);
        lastOption = MenuScreen.readInt(intBuffer);
    }

    // Reads a big-endian int from the first four bytes.
    private static int readInt(byte[] byteArray) {
        int n = 0;
        int result;
        // Each byte is masked with 0xFF because Java bytes are signed. Without the mask, sign
        // extension would corrupt the higher bits. Example: FF FF FF FE gives -2, and 00 00 01 2C
        // gives 300.
        return result = ((byteArray[0] & 0xFF) << 24) | ((byteArray[1] & 0xFF) << 16) | ((byteArray[2] & 0xFF) << 8)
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
}

import javax.microedition.lcdui.Graphics;

/**
 * One rider in a race: the player or one of the 13 others (14 in all, the HUD shows "n/14").
 * <p>
 * Units: speeds are Q12 metres per second (4096 = 1 m/s, as MenuScreen's kmhToSpeed gives them),
 * times are Q12 seconds (MenuScreen.stepTime). The track is a ring of MenuScreen.blockCount
 * segments, each 1024 units long; a rider's place on it is {@link #segmentIndex} plus
 * {@link #segmentOffset} (0..1023), and {@link #lateralPos} is the sideways offset from the
 * road centre in the same units. One metre is {@link #UNITS_PER_METRE} units.
 * <p>
 * Per frame the race calls, in this order: {@link #prepare} and {@link #step} for every rider,
 * {@link #update} for the player, {@link #update} and {@link #chooseTarget} for the other active riders
 * (MenuScreen.updateCars, or {@link #updateAll} during the start sequence). The renderer then
 * calls {@link #drawShadow} and {@link #draw} for the riders that fall into each depth slice.
 */
public final class Actor {
    /** Track units per metre: a 1024-unit segment is about 20 m. */
    private static final int UNITS_PER_METRE = 50;
    /** Length of a bike in track units; gapTo measures the clear gap between two bikes. */
    private static final int RIDER_LENGTH = 100;
    /** Two riders closer than this sideways touch. */
    private static final int RIDER_WIDTH = 48;
    /** Height and width of a rider drawn as shapes, in track units (about twice life size). */
    private static final int DRAW_HEIGHT = 180;
    private static final int DRAW_WIDTH = 64;
    /** Fastest sideways movement of a rider with full steering, in units per second. */
    private static final int MAX_LATERAL_SPEED = 520;
    /** Extra width beyond the road edge before the barrier (grass verge), in units. */
    private static final int VERGE = 160;
    /** Length of the fall before the respawn state, Q12 seconds. */
    private static final int CRASH_TIME = 6144;
    /** Length of the black respawn screen (MenuScreen.respawnTimer), Q12 seconds. */
    private static final int RESPAWN_TIME = 4096;
    /** Length of the finish jingle phase (finishTimer), Q12 seconds. */
    private static final int FINISH_TIME = 12288;
    /** Race time after which the race is over unfinished: 99:00.00 in ms, the HUD's limit. */
    private static final int TIME_LIMIT_MS = 5940000;
    /** Progress value of finished riders; they keep the order in which they finished. */
    private static final int FINISHED_PROGRESS = 0x40000000;
    /** Points for race positions 1..14. */
    private static final int[] RACE_POINTS = {25, 20, 16, 13, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
    /** Rider colours, used when no sprite is loaded. */
    private static final int[] RIDER_COLOURS = {0xD02020, 0x2040D0, 0x20A040, 0xE0C020, 0xE07010, 0x9030C0, 0x20B0C0,
            0xF0F0F0, 0x606060, 0xC04080, 0x80C020, 0x4060A0, 0xA06030, 0x30D0A0};

    // ---- shared data written by the loaders ----

    /**
     * Physics bytes of the bike loaded last (MenuScreen.loadCarData). [0] is the gear change
     * pause in Q12 seconds; the other entries are kept as read.
     */
    public static short[] physicsParams;
    /**
     * The player bike's 11 response curves, each a list of byte triples (speed 0..255, gain
     * 0..255 with 128 = 1.0, unused). Curve 0 shapes the steering and curve 1 the throttle
     * over the speed range.
     */
    public static byte[][] curves;
    /**
     * The player's bike and rider sprites (palette of the chosen bike), which near riders are
     * drawn with, and a third shared sprite. Set and cleared by MenuScreen with the sprites.
     */
    public static TextRenderer primarySprite;
    public static TextRenderer secondarySprite;
    public static TextRenderer tertiarySprite;
    /** Per-rider racing line: for rider i a byte list of preferred sideways positions /2. */
    public static byte[][] racingLines;

    // ---- player state the HUD reads ----

    /** The player's lean (angle units, 512 = 90 degrees; negative = left). */
    public static int playerLean;
    /** Shake of the player's bike and view after bumps and on the verge, in pixels. */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /** The player's gear, 1-based, and the top gear (index of the last gear speed). */
    public static int gear;
    public static int maxGear;
    /** Rev-counter ramp after an upshift: 1..10 while running, 0 when idle (MenuScreen steps it). */
    public static int upshiftRamp;
    /** Race phase: 0 grid, 1 racing, 2 fallen, 3 finished, 5 race over (time limit). */
    public static int raceState;
    /** 1 while the riders are simulated; 0 holds everyone still. */
    public static int updateMode;

    // ---- per-race counters (reset by MenuScreen.resetGame) ----

    /** 1 while a respawn of the player is pending. */
    public static int respawnPending;
    /** Falls of the player in this race. */
    public static int fallCount;
    /** Respawns of the player in this race. */
    public static int respawnCount;
    /** Finishing order handed to the next rider that crosses the line after the last lap. */
    public static int nextFinishOrder;
    /** Pace of the other riders relative to their own: paceNumerator / paceDenominator (rubber band). */
    public static int paceNumerator;
    public static int paceDenominator;
    /** Time the player has spent in another rider's slipstream, Q12 seconds. */
    public static int slipstreamTime;
    /** Reaction time after the lights, in ms, and the ms elapsed since they went green. */
    public static int introDuration;
    public static int greenLightMs;

    /** Track slot saved by selectedSlot so restoreSelection can put it back. */
    private static int savedSlot;

    // ---- instance state ----

    /** 0 for the player's actor (new Actor(0)), -1 for the others. */
    public int carSlot;
    /** 0 = the player, 1 = another rider. */
    public int kind;
    /** The bike ridden (0..13). */
    public int carIndex;
    public String driverName;

    /** Top speed, steering rate (Q12, 4096 = 1.0) and acceleration (Q12 m/s per second). */
    public int maxSpeed;
    public int steerRate;
    public int acceleration;
    /** Gear thresholds: [0] = 0, then the top speed of each gear, Q12 m/s. */
    public int[] gearSpeeds;
    public int velocity;

    public int lap;
    public int segmentIndex;
    public int segmentOffset;
    public int lateralPos;
    /** Race position, 0 = first; equal to the index in MenuScreen.actors. */
    public int rank;

    public boolean active;
    /** Shown as a marker on the minimap (in the race and not fallen). */
    public boolean shownOnMap;
    /** Fallen off the bike. */
    public boolean dead;
    /** Held at the start line; the others are not driven while the player is held. */
    public boolean paused;
    /** 1 while riding on the verge (the bike shakes), else 0. */
    public int offRoad;
    public boolean spinning;
    public boolean airborne;
    /** Fall time left, Q12 seconds. */
    public int crashTimer;
    /** Jingle time left after the finish, Q12 seconds; 0 once the results may be shown. */
    public int finishTimer;
    /** 0 = wait for the lights, 1 = go. */
    public int startSignal;
    /** Riders passed by the player in this race, and passes in a row since being passed. */
    public int score;
    public int combo;

    /** Index of the driver profile this actor rides for. */
    private int profileIndex;
    private int colour;
    /** Percentage of the reference top speed this rider cruises at (other riders). */
    private int pace;
    /** Cornering skill 1..10 (other riders). */
    private int skill;
    private boolean finished;
    private int finishOrder;
    private int targetSpeed;
    private int targetLateral;
    private int lateralSpeed;
    private int shiftTimer;
    private int reactionMs;
    /** Index of this rider's racing line in racingLines (its grid place). */
    private int lineIndex;
    /** Screen point and scale (Q12) of the last project(). */
    private int projX, projY, projScale;

    /** Another rider, filled in by resetActors (or initProfile for a driver profile). */
    public Actor() {
        this.carSlot = -1;
        this.kind = 1;
    }

    /**
     * The player's actor when slot is 0. It takes the stored player name until resetActors gives
     * it the name of the rider it replaces.
     */
    public Actor(int slot) {
        this.carSlot = slot;
        this.kind = slot == 0 ? 0 : 1;
        this.driverName = MenuScreen.playerName;
    }

    // =============================================================================================
    // Driver profiles, grid and championship
    // =============================================================================================

    /**
     * Fills driver profile i (MenuScreen.profiles[i]) from the 8-value record i of
     * GameTables.driverTable: name text id, bike, -, three skill ratings, -, pace percent. Text
     * pack 1 (the rider names) is loaded when this runs.
     */
    public static void initProfile(int i) {
        Actor profile = MenuScreen.profiles[i];
        int[] table = GameTables.driverTable;
        int base = i * 8;
        profile.profileIndex = i;
        profile.driverName = GameCanvas.getString(table[base]);
        profile.carIndex = table[base + 1];
        profile.skill = (table[base + 3] + table[base + 4] + table[base + 5]) / 3;
        profile.pace = table[base + 7];
        profile.colour = RIDER_COLOURS[i % RIDER_COLOURS.length];
        ensureStandings(MenuScreen.profiles.length);
    }

    /** Allocates the per-driver result arrays the results pages and resets expect. */
    private static void ensureStandings(int n) {
        if (MenuScreen.driverPositions == null || MenuScreen.driverPositions.length < n) {
            MenuScreen.driverPositions = new int[n];
            for (int k = 0; k < n; k++) {
                MenuScreen.driverPositions[k] = k;
            }
        }
        if (MenuScreen.driverPoints == null || MenuScreen.driverPoints.length < n) {
            MenuScreen.driverPoints = new int[n];
        }
        if (MenuScreen.driverWins == null || MenuScreen.driverWins.length < n) {
            MenuScreen.driverWins = new int[n];
        }
        if (MenuScreen.championshipPoints == null || MenuScreen.championshipPoints.length < n) {
            MenuScreen.championshipPoints = new int[n];
        }
    }

    /**
     * Puts every rider on the starting grid before a race. The player rides in place of the
     * driver whose profile has the same bike; the other 13 take the remaining profiles. The
     * player starts from the grid place won in qualifying (championship), from pole in the solo
     * modes (rolling start), and from the back otherwise. Only the player is active here;
     * MenuScreen.resetGame switches the others on in the race modes.
     */
    public static void resetActors() {
        Actor player = MenuScreen.player;
        Actor[] actors = MenuScreen.actors;
        Actor[] profiles = MenuScreen.profiles;
        int n = actors.length;
        // Keep every actor that is not the player; the player takes the last free place.
        Actor[] others = new Actor[n];
        int count = 0;
        for (int k = 0; k < n; k++) {
            if (actors[k] != player && actors[k] != null) {
                others[count++] = actors[k];
            }
        }
        int playerProfile = 0;
        if (profiles != null) {
            for (int k = 0; k < profiles.length; k++) {
                if (profiles[k].carIndex == player.carIndex) {
                    playerProfile = k;
                }
            }
        }
        int gridSlot;
        if (MenuScreen.gameMode >= 2) {
            gridSlot = 0;
        } else if (MenuScreen.gameMode == 0 && MenuScreen.timeTrialRank > 0) {
            gridSlot = clamp(MenuScreen.qualifyingGridSlot, 0, n - 1);
        } else {
            gridSlot = n - 1;
        }
        int reference = player.maxSpeed > 0 ? player.maxSpeed : kmh(200);
        if (racingLines == null || racingLines.length != n) {
            racingLines = new byte[n][];
        }
        int profile = 0;
        int other = 0;
        for (int slot = 0; slot < n; slot++) {
            Actor a;
            if (slot == gridSlot) {
                a = player;
                a.profileIndex = playerProfile;
                // The player races under the name of the rider it replaces, one of the 14
                // driver names that MOTO2's player-name index points into.
                if (profiles != null && profiles.length > 0) {
                    a.driverName = profiles[playerProfile].driverName;
                }
                a.colour = RIDER_COLOURS[playerProfile % RIDER_COLOURS.length];
            } else {
                a = other < count ? others[other++] : new Actor();
                if (profiles != null && profiles.length > 0) {
                    if (profile == playerProfile) {
                        profile++;
                    }
                    Actor p = profiles[profile % profiles.length];
                    profile++;
                    a.profileIndex = p.profileIndex;
                    a.driverName = p.driverName;
                    a.carIndex = p.carIndex;
                    a.skill = p.skill;
                    a.pace = p.pace;
                    a.colour = p.colour;
                } else {
                    a.profileIndex = slot;
                    a.driverName = "";
                    a.skill = 8;
                    a.pace = 75;
                    a.colour = RIDER_COLOURS[slot % RIDER_COLOURS.length];
                }
                a.kind = 1;
                // Difficulty 0..2 adds 5, 15 or 25 percent to the rider's own pace.
                a.pace += MenuScreen.difficulty * 10 + 5;
                a.maxSpeed = (int) ((long) reference * a.pace / 100);
                a.acceleration = player.acceleration > 0 ? player.acceleration : kmh(40);
                a.active = false;
                // Reaction to the lights: faster for better riders.
                a.reactionMs = 120 + (10 - a.skill) * 40 + (slot & 3) * 30;
            }
            racingLines[slot] = buildRacingLine(slot);
            a.lineIndex = slot;
            a.placeOnGrid(slot);
            a.rank = slot;
            actors[slot] = a;
        }
        player.kind = 0;
        player.active = true;
        gear = 1;
        maxGear = player.gearSpeeds != null ? player.gearSpeeds.length - 1 : 1;
    }

    /** A rider's racing line: 16 preferred sideways positions (halved to fit a byte). */
    private static byte[] buildRacingLine(int slot) {
        byte[] line = new byte[16];
        int half = MenuScreen.roadHalfWidth > 0 ? MenuScreen.roadHalfWidth : 256;
        int seed = slot * 7919 + 17;
        for (int k = 0; k < line.length; k++) {
            seed = seed * 1103515245 + 12345;
            int v = ((seed >>> 16) % (half + 1)) - (half >> 1);
            line[k] = (byte) clamp(v >> 1, -127, 127);
        }
        return line;
    }

    /**
     * Places this rider in grid place slot (0 = pole). The grid cells are the ones
     * MenuScreen.resetGame lays out in gridCells: two per row, rows one segment apart behind
     * the line, the right cell half a segment ahead of the left one, each cell 250 units deep and
     * centred a quarter of the road half width off the centre line.
     */
    private void placeOnGrid(int slot) {
        int blocks = MenuScreen.blockCount > 0 ? MenuScreen.blockCount : 1;
        int cell = slot ^ 1;
        int row = cell >> 1;
        int quarter = MenuScreen.roadHalfWidth >> 2;
        boolean right = (cell & 1) != 0;
        int segment = ((blocks - 1 - row) % blocks + blocks) % blocks;
        placeAt(0, segment, (right ? 512 : 0) + 125, right ? quarter : -quarter, 0);
        startSignal = MenuScreen.gameMode >= 2 ? 1 : 0;
        paused = startSignal == 0;
        finished = false;
        finishOrder = 0;
        finishTimer = 0;
        targetLateral = lateralPos;
        targetSpeed = 0;
        score = 0;
        combo = 0;
    }

    /**
     * Clears the per-race state shared by all riders (lean, shake, gear, start sequence, race
     * phase) and every rider's fall state, and gives the player the rolling start of the solo
     * modes. Grid places are kept.
     */
    public static void clearActors() {
        playerLean = 0;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        upshiftRamp = 0;
        greenLightMs = 0;
        raceState = 0;
        updateMode = 1;
        savedSlot = MenuScreen.currentSlot;
        Actor player = MenuScreen.player;
        gear = 1;
        if (MenuScreen.gameMode >= 2) {
            // Rolling start in the solo modes: the player is already moving and may ride at once.
            player.velocity = player.maxSpeed / 2;
            gear = gearFor(player.velocity, player.gearSpeeds);
        }
        Actor[] actors = MenuScreen.actors;
        for (int k = 0; k < actors.length; k++) {
            Actor a = actors[k];
            a.dead = false;
            a.spinning = false;
            a.airborne = false;
            a.crashTimer = 0;
            a.offRoad = 0;
            a.lateralSpeed = 0;
            a.shiftTimer = 0;
            a.shownOnMap = a.active;
        }
    }

    /**
     * Fills the race result: MenuScreen.driverNames, driverPositions (1-based) and driverPoints
     * (points won in this race) in finishing order. The championship points and wins are kept
     * with their drivers, so they are reordered the same way.
     */
    public static void computeStandings() {
        Actor[] actors = MenuScreen.actors;
        int n = actors.length;
        Actor[] order = sortedByRank(actors);
        ensureStandings(n);
        String[] oldNames = MenuScreen.driverNames;
        int[] oldPoints = MenuScreen.championshipPoints;
        int[] oldWins = MenuScreen.driverWins;
        String[] names = new String[n];
        int[] points = new int[n];
        int[] wins = new int[n];
        for (int p = 0; p < n; p++) {
            String name = order[p].driverName != null ? order[p].driverName : "";
            names[p] = name;
            if (oldNames != null) {
                for (int k = 0; k < oldNames.length && k < oldPoints.length; k++) {
                    if (name.equals(oldNames[k])) {
                        points[p] = oldPoints[k];
                        wins[p] = k < oldWins.length ? oldWins[k] : 0;
                        break;
                    }
                }
            }
            MenuScreen.driverPositions[p] = p + 1;
            MenuScreen.driverPoints[p] = p < RACE_POINTS.length ? RACE_POINTS[p] : 0;
        }
        MenuScreen.driverNames = names;
        MenuScreen.championshipPoints = points;
        MenuScreen.driverWins = wins;
        MenuScreen.championshipRanking = GameCanvas.sortedIndices(points);
    }

    /** The riders ordered by race position (rank), leader first. */
    private static Actor[] sortedByRank(Actor[] actors) {
        Actor[] order = new Actor[actors.length];
        for (int k = 0; k < actors.length; k++) {
            order[k] = actors[k];
        }
        for (int k = 1; k < order.length; k++) {
            Actor a = order[k];
            int j = k - 1;
            while (j >= 0 && order[j].rank > a.rank) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = a;
        }
        return order;
    }

    /**
     * Adds this race's points (computeStandings) to the championship, counts the winner's win
     * and ranks the championship again.
     */
    public static void updateChampionship() {
        int n = MenuScreen.driverNames.length;
        for (int p = 0; p < n; p++) {
            MenuScreen.championshipPoints[p] += MenuScreen.driverPoints[p];
            if (MenuScreen.driverPositions[p] == 1) {
                MenuScreen.driverWins[p]++;
            }
        }
        MenuScreen.championshipRanking = GameCanvas.sortedIndices(MenuScreen.championshipPoints);
    }

    /** Race-pack text id of the first bike's name; bike k's name is this plus k. */
    private static final int BIKE_NAME_TEXT = 77;

    /**
     * Single-race win reward: unlocks the first locked bike and returns the race-pack text id of
     * its name, which the reward screen draws, or -1 when every bike is already unlocked.
     */
    public static int pickRewardCar() {
        int[] bikes = MenuScreen.carUnlocked;
        for (int k = 0; k < bikes.length; k++) {
            if (bikes[k] == 0) {
                bikes[k] = 1;
                return BIKE_NAME_TEXT + k;
            }
        }
        return -1;
    }

    /**
     * Championship podium reward: the first locked track, which the caller unlocks, or -1 when
     * all are open.
     */
    public static int firstLockedTrack() {
        int[] tracks = MenuScreen.trackUnlocked;
        for (int k = 0; k < tracks.length; k++) {
            if (tracks[k] == 0) {
                return k;
            }
        }
        return -1;
    }

    /** True when the player has the most championship points (a tie counts as won). */
    public static boolean isChampionshipWon() {
        String[] names = MenuScreen.driverNames;
        int[] points = MenuScreen.championshipPoints;
        if (names == null || points == null) {
            return false;
        }
        int own = -1;
        int best = 0;
        for (int k = 0; k < names.length && k < points.length; k++) {
            if (names[k] != null && names[k].equals(MenuScreen.player.driverName)) {
                own = points[k];
            } else if (points[k] > best) {
                best = points[k];
            }
        }
        return own >= 0 && own >= best;
    }

    /** Clears championship points, wins, positions and completed tracks for a new one. */
    public static void resetChampionship() {
        int[] points = MenuScreen.championshipPoints;
        for (int k = 0; points != null && k < points.length; k++) {
            points[k] = 0;
            if (MenuScreen.driverWins != null && k < MenuScreen.driverWins.length) {
                MenuScreen.driverWins[k] = 0;
            }
            if (MenuScreen.driverPositions != null && k < MenuScreen.driverPositions.length) {
                MenuScreen.driverPositions[k] = k;
            }
        }
        boolean[] done = MenuScreen.tracksCompleted;
        for (int k = 0; done != null && k < done.length; k++) {
            done[k] = false;
        }
        if (points != null) {
            MenuScreen.championshipRanking = GameCanvas.sortedIndices(points);
        }
    }

    /** Index (0..8) of the track whose number is trackByte, as the best-time tables use it. */
    public static int trackIndexOf(int trackByte) {
        int[] table = GameTables.trackTable;
        for (int k = 0; k + 2 < table.length; k += 4) {
            if (table[k + 2] == trackByte) {
                return k / 4;
            }
        }
        return clamp(trackByte, 0, table.length / 4 - 1);
    }

    /**
     * The championship's current track: the first one not completed yet (track 0 when all
     * are). The slot shown before is kept for restoreSelection.
     */
    public static int selectedSlot() {
        int slot = 0;
        boolean[] done = MenuScreen.tracksCompleted;
        if (done != null) {
            for (int k = done.length - 1; k >= 0; k--) {
                if (!done[k]) {
                    slot = k;
                }
            }
        }
        if (slot != MenuScreen.currentSlot) {
            savedSlot = MenuScreen.currentSlot;
        }
        return slot;
    }

    /** Puts back the track slot that was selected before the last selectedSlot call. */
    public static void restoreSelection() {
        MenuScreen.currentSlot = savedSlot;
    }

    // =============================================================================================
    // Simulation
    // =============================================================================================

    /**
     * Runs one simulation step for all riders during the start sequence (state 56): the same
     * order as MenuScreen.updateCars, without the camera.
     */
    public static void updateAll(int step) {
        Actor[] actors = MenuScreen.actors;
        for (int k = 0; k < actors.length; k++) {
            actors[k].prepare(step, k);
            actors[k].step(step);
        }
        MenuScreen.player.update();
        if (!MenuScreen.player.paused) {
            for (int k = 0; k < actors.length; k++) {
                if (actors[k].active && actors[k].kind != 0) {
                    actors[k].update();
                    actors[k].chooseTarget();
                }
            }
        }
    }

    /**
     * Start of a frame for rider number index of MenuScreen.actors: its race position is its
     * place in that (sorted) array. The first rider also runs the shared per-frame work: the
     * time since the lights went green, the others' pace and the time limit.
     */
    public void prepare(int step, int index) {
        rank = index;
        shownOnMap = active && !dead;
        if (index == 0) {
            Actor player = MenuScreen.player;
            if (player.startSignal != 0 && updateMode != 0) {
                greenLightMs += step * 1000 >> 12;
            }
            // Rubber band: the others speed up by 10% while the player leads by more than half
            // a lap, and slow down by 10% while they lead the player by more than a lap.
            int lead = player.trackProgress() - leaderProgressExcept(player);
            int lapLength = MenuScreen.blockCount << 10;
            if (lead > lapLength >> 1) {
                paceNumerator = 11;
                paceDenominator = 10;
            } else if (lead < -lapLength) {
                paceNumerator = 9;
                paceDenominator = 10;
            } else {
                paceNumerator = 1;
                paceDenominator = 1;
            }
            if (MenuScreen.totalRaceTime >= TIME_LIMIT_MS && !player.finished && raceState != 5) {
                // Out of time: the race is over without a finish.
                raceState = 5;
                player.finished = true;
                player.finishOrder = MenuScreen.actors.length;
                player.lap = MenuScreen.totalLaps + 1;
            }
        }
    }

    /** Highest progress of the active riders other than skip. */
    private static int leaderProgressExcept(Actor skip) {
        Actor[] actors = MenuScreen.actors;
        int best = Integer.MIN_VALUE;
        for (int k = 0; k < actors.length; k++) {
            if (actors[k] != skip && actors[k].active && actors[k].trackProgress() > best) {
                best = actors[k].trackProgress();
            }
        }
        return best == Integer.MIN_VALUE ? skip.trackProgress() : best;
    }

    /**
     * Moves the rider along the track by its speed over step, counting segments and laps. A
     * rider who completes lap totalLaps has finished; the player's finish starts the jingle
     * timer.
     */
    public void step(int step) {
        if (!active || updateMode == 0 || velocity <= 0) {
            return;
        }
        int units = (int) ((long) velocity * step * UNITS_PER_METRE >> 24);
        advanceBy(units);
    }

    /** Moves forward by units along the track. */
    private void advanceBy(int units) {
        int blocks = MenuScreen.blockCount;
        segmentOffset += units;
        while (segmentOffset >= 1024) {
            segmentOffset -= 1024;
            segmentIndex++;
            if (segmentIndex >= blocks) {
                segmentIndex = 0;
                lap++;
                if (kind == 0) {
                    // The HUD redraws the lap number when this flag is set.
                    MenuScreen.lapNumberDirty = true;
                }
                if (lap > MenuScreen.totalLaps && !finished) {
                    finished = true;
                    finishOrder = nextFinishOrder++;
                    if (kind == 0) {
                        finishTimer = FINISH_TIME;
                        raceState = 3;
                        // A faster finish (or the first after the records were cleared to 0) is
                        // the track's new best time, saved with the other records.
                        int track = trackIndexOf(MenuScreen.raceSelection[1]);
                        if (MenuScreen.bestScores[track] == 0 || MenuScreen.totalRaceTime < MenuScreen.bestScores[track]) {
                            MenuScreen.bestScores[track] = MenuScreen.totalRaceTime;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the rider back along the track by units (1024 = one segment), e.g. off an obstacle
     * after a respawn. Crossing the line backwards takes a lap off again.
     */
    public void stepBack(int units) {
        int blocks = MenuScreen.blockCount > 0 ? MenuScreen.blockCount : 1;
        segmentOffset -= units;
        while (segmentOffset < 0) {
            segmentOffset += 1024;
            segmentIndex--;
            if (segmentIndex < 0) {
                segmentIndex += blocks;
                if (lap > 0) {
                    lap--;
                }
            }
        }
    }

    /** Skips the rest of the start: the rider may go at once and moves one step forward. */
    public void advance(int step) {
        startSignal = 1;
        paused = false;
        if (velocity < kmh(20)) {
            velocity = kmh(20);
        }
        step(step);
    }

    /**
     * Puts the rider on the track at (lap, segment, offset) and sideways position lateral
     * (pulled back onto the road), with speed speed, upright and not fallen.
     */
    public void placeAt(int lap, int segment, int offset, int lateral, int speed) {
        this.lap = lap;
        this.segmentIndex = segment;
        this.segmentOffset = offset;
        int limit = MenuScreen.roadHalfWidth - (RIDER_WIDTH << 1);
        this.lateralPos = limit > 0 ? clamp(lateral, -limit, limit) : lateral;
        this.velocity = speed;
        this.dead = false;
        this.spinning = false;
        this.airborne = false;
        this.crashTimer = 0;
        this.offRoad = 0;
        this.lateralSpeed = 0;
        this.targetLateral = this.lateralPos;
        if (kind == 0 && respawnPending != 0) {
            // A respawn after a fall.
            respawnPending = 0;
            respawnCount++;
        }
    }

    /** After a respawn: the view and the player's lean come back to rest and the race goes on. */
    public static void resetCamera() {
        playerLean = 0;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        MenuScreen.cameraLagExtra = 0;
        if (raceState == 2) {
            raceState = 1;
        }
    }

    /**
     * The rider's control for this frame. The player rides with the keys: up, fire or 2 to
     * accelerate, down or 8 to brake, left/right or 4/6 to steer; the gearbox changes gear by
     * itself. The others approach the speed and line chosen by {@link #chooseTarget}.
     */
    public void update() {
        int step = MenuScreen.stepTime;
        if (!active || updateMode == 0) {
            return;
        }
        if (dead) {
            updateFall(step);
            return;
        }
        if (kind == 0 && !finished) {
            updatePlayer(step);
        } else {
            if (kind == 0) {
                // After the finish the player's bike rolls on by itself and slows down.
                chooseTarget();
                if (finishTimer > 0) {
                    finishTimer -= step;
                    if (finishTimer < 0) {
                        finishTimer = 0;
                    }
                }
            }
            followTarget(step);
        }
        checkContacts();
    }

    /** Keys, speed, gears, steering, the pull of curves and the verge for the player. */
    private void updatePlayer(int step) {
        paused = startSignal == 0;
        boolean throttle = GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(5) || GameCanvas.isKeyHeld(8);
        boolean brake = GameCanvas.isKeyHeld(2) || GameCanvas.isKeyHeld(14);
        int steer = 0;
        if (GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(10)) {
            steer--;
        }
        if (GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(12)) {
            steer++;
        }
        if (startSignal == 0) {
            // Held at the lights: the engine revs but the bike stays put.
            velocity = 0;
            return;
        }
        int top = maxSpeed > 0 ? maxSpeed : kmh(200);
        int rate = acceleration > 0 ? acceleration : kmh(40);
        boolean onVerge = Math.abs(lateralPos) > MenuScreen.roadHalfWidth;
        if (onVerge) {
            top = top * 45 / 100;
        }
        int change;
        if (brake) {
            change = -3 * rate;
        } else if (throttle && shiftTimer <= 0) {
            // Acceleration fades towards top speed, shaped by the throttle curve.
            change = (int) ((long) rate * 2 * (top - velocity) / top);
            change = change * curveGain(1, velocity, maxSpeed) >> 7;
            if (change < 0) {
                change = -rate;
            }
        } else {
            // Rolling: drag grows with speed.
            change = -(rate >> 2) - (int) ((long) rate * velocity / (top * 2L));
        }
        if (velocity > top && change > -rate) {
            change = -rate;
        }
        velocity += (int) ((long) change * step >> 12);
        if (slipstream(step)) {
            velocity += (int) ((long) (rate >> 2) * step >> 12);
        }
        if (velocity < 0) {
            velocity = 0;
        }
        if (shiftTimer > 0) {
            shiftTimer -= step;
        }
        // Automatic gearbox.
        int newGear = gearFor(velocity, gearSpeeds);
        if (newGear > gear) {
            upshiftRamp = 1;
            shiftTimer = physicsParams != null ? physicsParams[0] : 0;
        }
        // Down only 10 km/h below the change-up speed: the shift pause must not shift back down,
        // or the bike hangs at that speed, changing up and down.
        if (newGear > gear || gearFor(velocity + kmh(10), gearSpeeds) < gear) {
            gear = newGear;
        }

        // Steering: the sideways speed follows the keys, scaled by the steering rate and the
        // steering curve; it is slower at walking pace.
        int rateQ12 = steerRate > 0 ? steerRate : 4096;
        int want = steer * (int) ((long) MAX_LATERAL_SPEED * rateQ12 >> 12);
        want = want * curveGain(0, velocity, maxSpeed) >> 7;
        int slow = kmh(30);
        if (velocity < slow) {
            want = (int) ((long) want * velocity / slow);
        }
        lateralSpeed = approach(lateralSpeed, want, (MAX_LATERAL_SPEED * 4 * step) >> 12);
        // A curve carries the bike towards its outside, more at speed.
        int curve = curveAt(segmentIndex);
        int drift = (int) ((long) curve * velocity * 3 >> 16);
        lateralPos += (int) ((long) (lateralSpeed + drift) * step >> 12);

        // Lean: follows the steering, more at speed.
        int lean = top > 0 ? steer * (int) (256L * Math.min(velocity, top) / top) : 0;
        playerLean = approach(playerLean, lean, (1024 * step) >> 12);

        // The verge shakes the bike; the barrier beyond it throws the rider off at speed.
        offRoad = onVerge ? 1 : 0;
        if (onVerge) {
            int jitter = (int) (System.currentTimeMillis() & 3);
            cameraOffsetX = (jitter & 1) * 2 - 1;
            cameraOffsetY = (jitter >> 1) - 1;
        }
        int edge = MenuScreen.roadHalfWidth + VERGE;
        if (Math.abs(lateralPos) > edge) {
            lateralPos = lateralPos > 0 ? edge : -edge;
            lateralSpeed = 0;
            if (velocity > kmh(90)) {
                crash();
            } else {
                velocity = velocity * 3 / 4;
            }
        }
    }

    /** True while the player rides close behind another rider (slipstream). */
    private boolean slipstream(int step) {
        Actor[] actors = MenuScreen.actors;
        int me = trackProgress();
        for (int k = 0; k < actors.length; k++) {
            Actor o = actors[k];
            if (o != this && o.active && !o.dead) {
                int gap = o.trackProgress() - me;
                if (gap > RIDER_LENGTH && gap < 600 && Math.abs(o.lateralPos - lateralPos) < RIDER_WIDTH * 2) {
                    slipstreamTime += step;
                    return slipstreamTime > 2048;
                }
            }
        }
        slipstreamTime = 0;
        return false;
    }

    /**
     * Choice of the other riders (and of the player's bike after the finish): the speed to ride
     * at, lower in curves and before the lights, and the line, which follows the rider's
     * racing line and moves out to pass a slower rider ahead.
     */
    public void chooseTarget() {
        Actor player = MenuScreen.player;
        int cruise = (int) ((long) maxSpeed * paceNumerator / paceDenominator);
        if (kind == 0) {
            cruise = 0;
        } else if (finished) {
            cruise = maxSpeed / 3;
        } else if (player.startSignal == 0 || greenLightMs < reactionMs) {
            cruise = 0;
        }
        // Slow down for the sharper of the current and the next curve; better riders less.
        int blocks = MenuScreen.blockCount > 0 ? MenuScreen.blockCount : 1;
        int curve = Math.max(Math.abs(curveAt(segmentIndex)), Math.abs(curveAt((segmentIndex + 1) % blocks)));
        int slowdown = clamp(curve * (16 - skill) / 12, 0, 40);
        targetSpeed = cruise * (100 - slowdown) / 100;

        // Line: the racing line for this part of the track.
        byte[] line = racingLines != null && lineIndex < racingLines.length ? racingLines[lineIndex] : null;
        int wanted = line != null ? line[(segmentIndex >> 2) % line.length] << 1 : 0;
        // Move out for a slower rider just ahead on the same line.
        Actor[] actors = MenuScreen.actors;
        int me = trackProgress();
        for (int k = 0; k < actors.length; k++) {
            Actor o = actors[k];
            if (o == this || !o.active) {
                continue;
            }
            int gap = o.trackProgress() - me;
            if (gap > 0 && gap < 500 && Math.abs(o.lateralPos - wanted) < RIDER_WIDTH * 2 && o.velocity < velocity) {
                int half = MenuScreen.roadHalfWidth - RIDER_WIDTH;
                int left = o.lateralPos - RIDER_WIDTH * 3;
                int right = o.lateralPos + RIDER_WIDTH * 3;
                wanted = (left >= -half && (right > half || lateralPos < o.lateralPos)) ? left : right;
                if (Math.abs(wanted) > half) {
                    // No room: stay behind.
                    wanted = lateralPos;
                    targetSpeed = Math.min(targetSpeed, o.velocity);
                }
                break;
            }
        }
        int half = MenuScreen.roadHalfWidth - RIDER_WIDTH;
        targetLateral = half > 0 ? clamp(wanted, -half, half) : 0;
    }

    /** Speed and line of a rider driven by chooseTarget(): approach the chosen ones. */
    private void followTarget(int step) {
        int rate = acceleration > 0 ? acceleration : kmh(40);
        int delta = (int) ((long) (targetSpeed > velocity ? rate : 3 * rate) * step >> 12);
        velocity = approach(velocity, targetSpeed, delta);
        int move = (300 * step) >> 12;
        lateralPos = approach(lateralPos, targetLateral, move);
        if (kind == 0) {
            playerLean = approach(playerLean, 0, (1024 * step) >> 12);
            gear = gearFor(velocity, gearSpeeds);
        }
    }

    /**
     * Bumps between riders that touch: the one behind loses speed, both are pushed apart. The
     * player falls when riding into another bike much faster than it.
     */
    private void checkContacts() {
        if (dead) {
            return;
        }
        Actor[] actors = MenuScreen.actors;
        int me = trackProgress();
        for (int k = 0; k < actors.length; k++) {
            Actor o = actors[k];
            if (o == this || !o.active || o.dead) {
                continue;
            }
            int gap = o.trackProgress() - me;
            int side = o.lateralPos - lateralPos;
            if (gap >= 0 && gap < RIDER_LENGTH && Math.abs(side) < RIDER_WIDTH) {
                int closing = velocity - o.velocity;
                if (kind == 0 && closing > kmh(80)) {
                    crash();
                    return;
                }
                if (closing > 0) {
                    velocity = o.velocity - kmh(5);
                    if (velocity < 0) {
                        velocity = 0;
                    }
                }
                int push = side >= 0 ? -RIDER_WIDTH / 4 : RIDER_WIDTH / 4;
                lateralPos += push;
                o.lateralPos -= push;
                if (kind == 0 || o.kind == 0) {
                    cameraOffsetX = push > 0 ? 2 : -2;
                    cameraOffsetY = 1;
                }
            }
        }
    }

    /** The player comes off the bike. */
    private void crash() {
        dead = true;
        spinning = true;
        airborne = velocity > kmh(100);
        crashTimer = CRASH_TIME;
        fallCount++;
        raceState = 2;
        playerLean = 0;
        combo = 0;
    }

    /**
     * The fall: the bike slides to a stop. When the fall is over the race goes to the respawn
     * state 57, which puts the bike back on the track and returns to the race.
     */
    private void updateFall(int step) {
        velocity = approach(velocity, 0, (int) ((long) (acceleration > 0 ? acceleration : kmh(40)) * 4 * step >> 12));
        if (crashTimer > 0) {
            crashTimer -= step;
            cameraOffsetX = (crashTimer >> 9 & 1) * 4 - 2;
            if (crashTimer <= 0) {
                crashTimer = 0;
                airborne = false;
                if (!MenuScreen.raceFinished && MenuScreen.screenState == 54) {
                    respawnPending = 1;
                    MenuScreen.respawnTimer = RESPAWN_TIME;
                    MenuScreen.setStateDeferred(57, 54);
                } else {
                    placeAt(lap, segmentIndex, segmentOffset, lateralPos, 0);
                    resetCamera();
                }
            }
        }
    }

    /** Eases the bike's shake back to rest, over time step (Q12 seconds). */
    public void easeShake(int step) {
        if (step <= 0) {
            return;
        }
        cameraOffsetX = approach(cameraOffsetX, 0, 1);
        cameraOffsetY = approach(cameraOffsetY, 0, 1);
    }

    // =============================================================================================
    // Order on the track
    // =============================================================================================

    /**
     * Distance covered, in track units. Finished riders rank by the order in which they
     * finished, ahead of everyone still riding.
     */
    private int trackProgress() {
        if (finished) {
            return FINISHED_PROGRESS - finishOrder * 1024;
        }
        return (lap * MenuScreen.blockCount + segmentIndex << 10) + segmentOffset;
    }

    /**
     * Clear gap from other's front wheel to this rider's rear wheel, in track units: positive
     * when this rider is clearly ahead, above -RIDER_LENGTH when it is ahead at all.
     */
    public int gapTo(Actor other) {
        return trackProgress() - other.trackProgress() - RIDER_LENGTH;
    }

    /** 1 when this rider is further along the track than other, -1 when behind, 0 when level. */
    public int compareDistance(Actor other) {
        int d = trackProgress() - other.trackProgress();
        return d > 0 ? 1 : (d < 0 ? -1 : 0);
    }

    // =============================================================================================
    // Drawing
    // =============================================================================================

    /**
     * True when the rider stands in depth slice bucket (0 nearest .. 4) of the current view and
     * in front of the near plane, so it can be projected.
     */
    public boolean isInSlice(int bucket) {
        return bucket >= 0 && bucket < 5 && projectedDepth(bucket) >= 40;
    }

    /** Depth of the rider inside slice bucket, interpolated between the slice edges. */
    private int projectedDepth(int bucket) {
        int[] z = MenuScreen.sliceZ;
        return z[bucket] + ((z[bucket + 1] - z[bucket]) * segmentOffset >> 10);
    }

    /** The slice the rider is in, or -1 when it is out of view. */
    private int currentSlice() {
        int slice = segmentIndex - MenuScreen.sliceSegments[0];
        if (slice < 0) {
            slice += MenuScreen.blockCount;
        }
        return slice < 5 ? slice : -1;
    }

    /**
     * Projects the rider with the current slice projection into projX, projY (screen point) and
     * projScale (Q12); returns its depth, or -1 when it is out of view or behind the near plane.
     */
    private int project() {
        int slice = currentSlice();
        if (slice < 0) {
            return -1;
        }
        int depth = projectedDepth(slice);
        if (depth < 40) {
            return -1;
        }
        projScale = (MenuScreen.focalLength << 12) / depth;
        projX = 66 + (int) ((long) worldX(slice) * projScale >> 12);
        projY = MenuScreen.horizonY - (int) ((long) worldY(slice) * projScale >> 12);
        return depth;
    }

    /**
     * Draws the rider with the current slice projection: the loaded bike and rider sprites when
     * it is near, a shaped figure in its colour otherwise.
     */
    public void draw() {
        int depth = project();
        if (depth < 0) {
            return;
        }
        int scale = projScale, sx = projX, sy = projY;
        int h = Math.max(3, DRAW_HEIGHT * scale >> 12);
        int w = Math.max(2, DRAW_WIDTH * scale >> 12);
        Graphics g = GameCanvas.graphics;
        if (depth < 1024 && primarySprite != null) {
            int mirror = kind == 0 && playerLean > 0 ? 1 : 0;
            primarySprite.drawItemAt(g, 0, sx, sy, mirror);
            if (secondarySprite != null) {
                secondarySprite.drawItemAt(g, 0, sx, sy - (h >> 1), mirror);
            }
            return;
        }
        int lean = kind == 0 ? playerLean * h >> 9 : 0;
        // Wheels, then the body, then the helmet, leaning with the bike.
        g.setColor(0x101010);
        g.fillRect(sx - (w >> 2), sy - h / 3, Math.max(1, w >> 1), Math.max(1, h / 3));
        g.setColor(spinning ? 0x808080 : colour);
        g.fillRect(sx - (w >> 1) + (lean >> 1), sy - h + (w >> 1), w, Math.max(1, h * 2 / 3 - (w >> 1)));
        g.fillArc(sx - (w >> 1) + lean, sy - h - (w >> 2), w, w, 0, 360);
    }

    /** Draws the rider's shadow on the road, under the riders of the slice. */
    public void drawShadow() {
        if (project() < 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        int w = Math.max(3, (DRAW_WIDTH * 2) * projScale >> 12);
        g.setColor(0x202020);
        g.fillArc(projX - (w >> 1), projY - (w >> 3), w, Math.max(2, w >> 2), 0, 360);
    }

    /** Sideways world position of the rider relative to the camera. */
    private int worldX(int slice) {
        int[] x = MenuScreen.sliceX;
        return x[slice] + ((x[slice + 1] - x[slice]) * segmentOffset >> 10) + lateralPos;
    }

    /** Height of the road under the rider relative to the camera. */
    private int worldY(int slice) {
        int[] y = MenuScreen.sliceY;
        return y[slice] + ((y[slice + 1] - y[slice]) * segmentOffset >> 10);
    }

    /**
     * Draws frame of sprite s at (x, y), revealed from the centre outwards as t goes from 0 to
     * tMax (the splash logo).
     */
    public static void drawSpriteProgress(TextRenderer s, int frame, int x, int y, int t, int tMax) {
        if (s == null || tMax <= 0) {
            return;
        }
        int half = 66 * clamp(t, 0, tMax) / tMax;
        Graphics g = GameCanvas.graphics;
        g.setClip(x - half, 0, half << 1, 176);
        s.drawItemAt(g, frame, x, y, 0);
        g.setClip(0, 0, 132, 176);
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================

    /** Curve of segment (angle units per segment), 0 outside the table. */
    private static int curveAt(int segment) {
        int[] curvesOfTrack = MenuScreen.segmentCurves;
        return curvesOfTrack != null && segment >= 0 && segment < curvesOfTrack.length ? curvesOfTrack[segment] : 0;
    }

    /** The gear (1-based) whose band holds speed; the top gear above the last threshold. */
    private static int gearFor(int speed, int[] thresholds) {
        if (thresholds == null || thresholds.length < 2) {
            return 1;
        }
        int g = 1;
        while (g < thresholds.length - 1 && speed >= thresholds[g]) {
            g++;
        }
        return g;
    }

    /**
     * Gain (128 = 1.0) of the player's response curve index at speed, from the curve's
     * (speed 0..255, gain) points; 128 when the curve is missing.
     */
    private static int curveGain(int index, int speed, int top) {
        if (curves == null || index >= curves.length || curves[index] == null || curves[index].length < 3 || top <= 0) {
            return 128;
        }
        byte[] c = curves[index];
        int x = clamp((int) ((long) speed * 255 / top), 0, 255);
        int prevX = c[0] & 0xff;
        int prevY = c[1] & 0xff;
        if (x <= prevX) {
            return prevY;
        }
        for (int k = 3; k + 1 < c.length; k += 3) {
            int nx = c[k] & 0xff;
            int ny = c[k + 1] & 0xff;
            if (x <= nx) {
                return nx == prevX ? ny : prevY + (ny - prevY) * (x - prevX) / (nx - prevX);
            }
            prevX = nx;
            prevY = ny;
        }
        return prevY;
    }

    /** km/h to Q12 m/s, as MenuScreen.kmhToSpeed. */
    private static int kmh(int kmh) {
        return (kmh << 12) * 10 / 36;
    }

    private static int approach(int value, int target, int delta) {
        if (value < target) {
            return Math.min(value + delta, target);
        }
        return Math.max(value - delta, target);
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}

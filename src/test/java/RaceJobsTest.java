import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 3, 7, 9, 10 and 11: single race, practice, bike and track select, riding the race. */
public class RaceJobsTest {
    /** The game's 132x176 screen sits at this offset on the device screen. */
    private static final int OX = 22, OY = 22;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Emu emu;

    @Before public void up() throws Exception {
        emu = new Emu("GloftMORA", tmp.newFolder("rms")).start();
        emu.toMainMenu();
    }

    @After public void down() { if (emu != null) emu.stop(); }

    /** Job 3: menu item 0, difficulty, bike, track, lights, race, finish, results, menu. */
    @Test public void singleRaceFromTheMenuToTheFinishAndBack() throws Exception {
        toSingleRaceTrackSelect();
        emu.tap(Emu.FIRE);
        emu.waitState(56, 20000).waitState(54, 30000);
        assertEquals(1, emu.getInt("MenuScreen", "gameMode"));
        emu.hold(Emu.UP, 1500);
        assertTrue(speed() > 0);
        // Skips most of the three laps: the player is put near the line on the last lap.
        Object player = player();
        setInt(player, "lap", emu.getInt("MenuScreen", "totalLaps"));
        setInt(player, "segmentIndex", emu.getInt("MenuScreen", "blockCount") - 2);
        emu.press(Emu.UP);
        Emu.waitUntil(() -> (Boolean) emu.get("MenuScreen", "raceFinished"), 10000);
        emu.release(Emu.UP);
        Emu.waitUntil(() -> intOf(player(), "finishTimer") == 0, 10000);
        Emu.sleep(300);
        emu.tap(Emu.FIRE);                       // the results table
        Emu.waitUntil(() -> emu.get("MenuScreen", "driverNames") != null, 3000);
        assertEquals(14, ((String[]) emu.get("MenuScreen", "driverNames")).length);
        emu.tap(Emu.FIRE);
        Emu.sleep(500);
        if (emu.getInt("MenuScreen", "screenState") == 63) {
            emu.tap(Emu.FIRE);                   // the reward panel
        }
        emu.waitState(14, 15000);
    }

    /** Job 9: left/right shows each bike's name and stats; OK takes unlocked bikes only. */
    @Test public void chooseABikeAndSeeItsStats() throws Exception {
        emu.tap(Emu.FIRE);
        emu.waitState(67, 5000).tap(Emu.FIRE);
        emu.waitState(45, 5000);
        Emu.sleep(300);
        int[] bike0 = region(20, 110, 80, 60);   // the three stat bars
        int[] locked0 = region(30, 70, 72, 10);  // where "locked" is written
        emu.tap(Emu.RIGHT);
        Emu.sleep(300);
        assertEquals(1, cursor());
        assertFalse("stat bars differ", Arrays.equals(bike0, region(20, 110, 80, 60)));
        assertFalse("bike 1 is locked", Arrays.equals(locked0, region(30, 70, 72, 10)));
        emu.tap(Emu.FIRE);                       // locked: stays
        Emu.sleep(300);
        assertEquals(45, emu.getInt("MenuScreen", "screenState"));
        emu.tap(Emu.RIGHT);
        Emu.sleep(300);
        emu.tap(Emu.FIRE);                       // bike 2 is open from the start
        emu.waitState(49, 5000);
        assertEquals(2, emu.getInt("MenuScreen", "singleRaceCar"));
    }

    /** Job 10: left/right shows each track with its best time; OK takes unlocked tracks only. */
    @Test public void chooseATrackAndSeeItsBestTime() throws Exception {
        toSingleRaceTrackSelect();
        Emu.sleep(300);
        int[] time0 = region(70, 96, 62, 9);     // the best time, right-aligned at x 130
        assertTrue("a best time is written", lit(time0) > 20);
        emu.tap(Emu.RIGHT);
        Emu.sleep(300);
        assertFalse("track 1 has another best time", Arrays.equals(time0, region(70, 96, 62, 9)));
        for (int i = 1; i < 3; i++) {
            emu.tap(Emu.RIGHT);
            Emu.sleep(200);
        }
        assertEquals(3, cursor());
        emu.tap(Emu.FIRE);                       // track 3 is locked: stays
        Emu.sleep(300);
        assertEquals(49, emu.getInt("MenuScreen", "screenState"));
        emu.tap(Emu.LEFT);
        Emu.sleep(200);
        emu.tap(Emu.FIRE);
        emu.waitState(56, 20000);
        assertEquals(2, ((byte[]) emu.get("MenuScreen", "saveData"))[1]);
    }

    /** Job 11: fire skips the lights; the keys ride the bike; the others ride; the HUD follows. */
    @Test public void rideTheRace() throws Exception {
        toSingleRaceTrackSelect();
        emu.tap(Emu.FIRE);
        emu.waitState(56, 20000);
        long start = System.currentTimeMillis();
        emu.press(Emu.FIRE);
        emu.waitState(54, 4000);                 // the lights alone take longer
        emu.release(Emu.FIRE);
        assertTrue(System.currentTimeMillis() - start < 4000);
        Object[] actors = (Object[]) emu.get("MenuScreen", "actors");
        int othersAt = progressOfOthers(actors);
        int[] time = region(31, 171, 34, 5);
        emu.hold(Emu.UP, 1500);
        int fast = speed();
        assertTrue(fast > 0);
        assertTrue("the others ride", progressOfOthers(actors) > othersAt);
        assertTrue(emu.getInt("MenuScreen", "totalRaceTime") > 1000);
        assertFalse("HUD race time runs", Arrays.equals(time, region(31, 171, 34, 5)));
        int lat = intOf(player(), "lateralPos");
        emu.press(Emu.UP);
        emu.hold(Emu.LEFT, 400);
        emu.release(Emu.UP);
        assertTrue("steers left", intOf(player(), "lateralPos") < lat);
        emu.hold(Emu.DOWN, 400);
        assertTrue("brakes", speed() < fast);
        // Lap and place change on the HUD (lap 2 of 3, then first of 14). The player is moved by
        // hand: to the line, then ahead of everyone.
        int[] lap = region(38, 18, 10, 9);
        int[] pos = region(20, 7, 20, 9);
        Object player = player();
        int blocks = emu.getInt("MenuScreen", "blockCount");
        setInt(player, "lap", 1);
        setInt(player, "segmentIndex", blocks - 1);
        setInt(player, "segmentOffset", 1000);
        emu.hold(Emu.UP, 800);
        assertEquals(2, intOf(player, "lap"));
        assertFalse("lap number redrawn", Arrays.equals(lap, region(38, 18, 10, 9)));
        setInt(player, "segmentIndex", 60);
        Emu.waitUntil(() -> intOf(player(), "rank") == 0, 5000);
        Emu.sleep(200);
        assertEquals(1, emu.getInt("MenuScreen", "playerPosition"));
        assertFalse("place redrawn", Arrays.equals(pos, region(20, 7, 20, 9)));
        // A crash into the barrier at speed: the respawn screen 57, then back on the bike in 54.
        emu.press(Emu.UP);
        for (int i = 0; i < 40; i++) {           // full speed, kept on the road
            int side = intOf(player(), "lateralPos");
            if (Math.abs(side) > 40) {
                emu.hold(side > 0 ? Emu.LEFT : Emu.RIGHT, 60);
            }
            Emu.sleep(60);
        }
        emu.press(Emu.RIGHT);
        emu.waitState(57, 15000);
        emu.release(Emu.RIGHT);
        emu.release(Emu.UP);
        emu.waitState(54, 10000);
        assertFalse((Boolean) Emu.field(player(), "dead"));
    }

    /** Job 7: practice alone: item 2, bike, track, rolling start without opponents, menu. */
    @Test public void practiceAloneWithARollingStart() throws Exception {
        emu.tap(Emu.DOWN);
        emu.tap(Emu.DOWN);
        emu.tap(Emu.FIRE);
        emu.waitState(46, 5000).tap(Emu.FIRE);
        emu.waitState(49, 5000).tap(Emu.FIRE);
        emu.waitState(54, 30000);                // no start lights
        assertEquals(2, emu.getInt("MenuScreen", "gameMode"));
        assertTrue("rolling start", speed() > 0);
        Object[] actors = (Object[]) emu.get("MenuScreen", "actors");
        for (Object a : actors) {
            assertEquals("only the player rides", a == player(), Emu.field(a, "active"));
        }
        // Skips most of the three laps: the player is put near the line on the last lap.
        Object player = player();
        setInt(player, "lap", emu.getInt("MenuScreen", "totalLaps"));
        setInt(player, "segmentIndex", emu.getInt("MenuScreen", "blockCount") - 2);
        emu.press(Emu.UP);
        Emu.waitUntil(() -> (Boolean) emu.get("MenuScreen", "raceFinished"), 10000);
        emu.release(Emu.UP);
        Emu.waitUntil(() -> intOf(player(), "finishTimer") == 0, 10000);
        Emu.sleep(300);
        emu.tap(Emu.FIRE);
        emu.waitState(14, 15000);
    }

    // ---- helpers ----

    private void toSingleRaceTrackSelect() {
        emu.tap(Emu.FIRE);
        emu.waitState(67, 5000).tap(Emu.FIRE);
        emu.waitState(45, 5000).tap(Emu.FIRE);
        emu.waitState(49, 5000);
    }

    private Object player() { return emu.get("MenuScreen", "player"); }

    private int speed() { return intOf(player(), "velocity"); }

    private int cursor() { return ((int[]) emu.get("MenuScreen", "cursor"))[0]; }

    private static int intOf(Object o, String name) { return ((Number) Emu.field(o, name)).intValue(); }

    private static void setInt(Object o, String name, int v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, v);
    }

    private int progressOfOthers(Object[] actors) {
        int lapLength = emu.getInt("MenuScreen", "blockCount") * 1024;
        int sum = 0;
        for (Object a : actors) {
            if (intOf(a, "kind") != 0) {
                sum += intOf(a, "lap") * lapLength + intOf(a, "segmentIndex") * 1024 + intOf(a, "segmentOffset");
            }
        }
        return sum;
    }

    /** Pixels of a rectangle of the game's screen, as the player sees it. */
    private int[] region(int x, int y, int w, int h) {
        int[] px = new int[w * h];
        emu.screenImage().getRGB(px, 0, w, OX + x, OY + y, w, h);
        return px;
    }

    private static int lit(int[] px) {
        int n = 0;
        for (int p : px) {
            if ((p & 0xFFFFFF) != 0) {
                n++;
            }
        }
        return n;
    }
}

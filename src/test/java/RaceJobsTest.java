import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** Jobs 3, 7, 9, 10 and 11: single race, practice, bike and track select, riding the race. */
public class RaceJobsTest extends Emu.Case {
    @Before public void up() throws Exception {
        start().toMainMenu();
    }

    /**
     * Job 3: menu item 0, difficulty, bike, track, lights, three laps ridden, results, menu. A
     * good ride beats the track's default record, which track select shows, also after Exit and
     * a new start.
     */
    @Test public void singleRaceFromTheMenuToTheFinishAndBack() throws Exception {
        emu.toTrackSelect(0);
        Emu.sleep(300);
        int[] record = emu.gameRegion(70, 96, 62, 9);
        emu.tap(Emu.FIRE);
        emu.waitState(56, 20000).waitState(54, 30000);
        assertEquals(1, emu.getInt("MenuScreen", "gameMode"));
        emu.rideTheLaps(false);
        int time = emu.getInt("MenuScreen", "totalRaceTime");
        assertTrue("beats the default record: " + time, time < 70000);
        emu.waitFinishTimer();
        int blocks = emu.getInt("MenuScreen", "blockCount");
        int distance = emu.getInt("MenuScreen", "totalDistance");
        assertTrue("the race's distance counts once: " + distance, distance >= 3 * blocks && distance < 4 * blocks);
        emu.tap(Emu.FIRE);                       // the results table
        Emu.waitUntil(() -> emu.get("MenuScreen", "driverNames") != null, 3000);
        assertEquals(14, ((String[]) emu.get("MenuScreen", "driverNames")).length);
        emu.leaveResults();
        emu.exitWithYes();
        emu.restart().toMainMenu();
        emu.toTrackSelect(0);
        Emu.sleep(300);
        assertEquals(time, ((int[]) emu.get("MenuScreen", "bestScores"))[0]);
        assertFalse("the new record is shown", Arrays.equals(record, emu.gameRegion(70, 96, 62, 9)));
    }

    /** Job 9: left/right shows each bike's name and stats; OK takes unlocked bikes only. */
    @Test public void chooseABikeAndSeeItsStats() throws Exception {
        emu.toBikeSelect();
        Emu.sleep(300);
        int[] bike0 = emu.gameRegion(20, 110, 80, 60);   // the three stat bars
        int[] locked0 = emu.gameRegion(30, 70, 72, 10);  // where "locked" is written
        emu.tap(Emu.RIGHT);
        Emu.sleep(300);
        assertEquals(1, emu.cursor());
        assertFalse("stat bars differ", Arrays.equals(bike0, emu.gameRegion(20, 110, 80, 60)));
        assertFalse("bike 1 is locked", Arrays.equals(locked0, emu.gameRegion(30, 70, 72, 10)));
        emu.tap(Emu.FIRE);                       // locked: stays
        Emu.sleep(300);
        assertEquals(45, emu.state());
        emu.tap(Emu.RIGHT);
        Emu.sleep(300);
        emu.tap(Emu.FIRE);                       // bike 2 is open from the start
        emu.waitState(49, 5000);
        assertEquals(2, emu.getInt("MenuScreen", "singleRaceCar"));
    }

    /** Job 10: left/right shows each track with its best time; OK takes unlocked tracks only. */
    @Test public void chooseATrackAndSeeItsBestTime() throws Exception {
        emu.toTrackSelect(0);
        Emu.sleep(300);
        int[] time0 = emu.gameRegion(70, 96, 62, 9);     // the best time, right-aligned at x 130
        assertTrue("a best time is written", lit(time0) > 20);
        emu.tap(Emu.RIGHT);
        Emu.sleep(300);
        assertFalse("track 1 has another best time", Arrays.equals(time0, emu.gameRegion(70, 96, 62, 9)));
        for (int i = 1; i < 3; i++) {
            emu.tap(Emu.RIGHT);
            Emu.sleep(200);
        }
        assertEquals(3, emu.cursor());
        emu.tap(Emu.FIRE);                       // track 3 is locked: stays
        Emu.sleep(300);
        assertEquals(49, emu.state());
        emu.tap(Emu.LEFT);
        Emu.sleep(200);
        // The race also loads when the dimmed menu backdrop is already gone. Frames stop while it
        // is dropped, as track select draws it.
        emu.set("GameCanvas", "paused", true);
        Emu.sleep(100);
        emu.set("MenuScreen", "dimmedBackgroundImage", null);
        emu.tap(Emu.FIRE);
        emu.set("GameCanvas", "paused", false);
        emu.waitState(56, 20000);
        assertEquals(2, ((byte[]) emu.get("MenuScreen", "raceSelection"))[1]);
    }

    /** Job 11: fire skips the lights; the keys ride the bike; the others ride; the HUD follows. */
    @Test public void rideTheRace() throws Exception {
        emu.toTrackSelect(0);
        emu.tap(Emu.FIRE);
        emu.waitState(56, 20000);
        long start = System.currentTimeMillis();
        emu.press(Emu.FIRE);
        emu.waitState(54, 4000);                 // the lights alone take longer
        emu.release(Emu.FIRE);
        assertTrue(System.currentTimeMillis() - start < 4000);
        Object[] actors = (Object[]) emu.get("MenuScreen", "actors");
        int othersAt = progressOfOthers(actors);
        int[] time = emu.gameRegion(31, 171, 34, 5);
        emu.hold(Emu.UP, 1500);
        int fast = speed();
        assertTrue(fast > 0);
        assertTrue("the others ride", progressOfOthers(actors) > othersAt);
        assertTrue(emu.getInt("MenuScreen", "totalRaceTime") > 1000);
        assertFalse("HUD race time runs", Arrays.equals(time, emu.gameRegion(31, 171, 34, 5)));
        int lat = Emu.intField(emu.player(), "lateralPos");
        emu.press(Emu.UP);
        emu.hold(Emu.LEFT, 400);
        emu.release(Emu.UP);
        assertTrue("steers left", Emu.intField(emu.player(), "lateralPos") < lat);
        emu.hold(Emu.DOWN, 400);
        assertTrue("brakes", speed() < fast);
        // Lap and place change on the HUD (lap 2 of 3, then first of 14). The player is moved by
        // hand: to the line, then ahead of everyone.
        int[] lap = emu.gameRegion(38, 18, 10, 9);
        int[] pos = emu.gameRegion(20, 7, 20, 9);
        Object player = emu.player();
        int blocks = emu.getInt("MenuScreen", "blockCount");
        Emu.setField(player, "lap", 1);
        Emu.setField(player, "segmentIndex", blocks - 1);
        Emu.setField(player, "segmentOffset", 1000);
        emu.hold(Emu.UP, 800);
        assertEquals(2, Emu.intField(player, "lap"));
        assertFalse("lap number redrawn", Arrays.equals(lap, emu.gameRegion(38, 18, 10, 9)));
        Emu.setField(player, "segmentIndex", blocks / 2);
        Emu.waitUntil(() -> Emu.intField(emu.player(), "rank") == 0, 5000);
        Emu.sleep(200);
        assertEquals(1, emu.getInt("MenuScreen", "playerPosition"));
        assertFalse("place redrawn", Arrays.equals(pos, emu.gameRegion(20, 7, 20, 9)));
        // A crash into the barrier at speed: the respawn screen 57, then back on the bike in 54.
        emu.press(Emu.UP);
        for (int i = 0; i < 40; i++) {           // full speed, kept on the road
            int side = Emu.intField(emu.player(), "lateralPos");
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
        assertFalse((Boolean) Emu.field(emu.player(), "dead"));
    }

    /** Job 7: practice alone: item 2, bike, track, rolling start without opponents, three laps ridden, menu. */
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
            assertEquals("only the player rides", a == emu.player(), Emu.field(a, "active"));
        }
        emu.rideTheLaps(false);
        int time = emu.getInt("MenuScreen", "totalRaceTime");
        assertTrue("beats the default record: " + time, time < 70000);
        assertEquals(time, ((int[]) emu.get("MenuScreen", "bestScores"))[0]);
        emu.waitFinishTimer();
        emu.tap(Emu.FIRE);
        emu.waitState(14, 15000);
    }

    // ---- helpers ----

    private int speed() { return Emu.intField(emu.player(), "velocity"); }

    private int progressOfOthers(Object[] actors) {
        int lapLength = emu.getInt("MenuScreen", "blockCount") * 1024;
        int sum = 0;
        for (Object a : actors) {
            if (Emu.intField(a, "kind") != 0) {
                sum += Emu.intField(a, "lap") * lapLength + Emu.intField(a, "segmentIndex") * 1024 + Emu.intField(a, "segmentOffset");
            }
        }
        return sum;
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

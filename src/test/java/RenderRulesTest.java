import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The race view (road, ground, riders) and the race rules for best times and the player's name. */
public class RenderRulesTest {
    /** The game's 132x176 screen sits at this offset on the device screen. */
    private static final int OX = 22, OY = 22;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Emu emu;

    @Before public void up() throws Exception {
        emu = new Emu("GloftMORA", tmp.newFolder("rms")).start();
        emu.toMainMenu();
    }

    @After public void down() { if (emu != null) emu.stop(); }

    /** The road runs from the bottom of the view towards the skyline, with coloured ground beside it. */
    @Test public void raceViewShowsRoadAndGroundBelowTheSkyline() throws Exception {
        toRace();
        emu.hold(Emu.UP, 800);
        // Sampled until one frame passes: a screen shake may leave an edge column unpainted.
        Emu.waitUntil(() -> groundCovered(), 3000);
        assertTrue("road at the bottom", greyIn(158));
        assertTrue("road near the horizon", greyIn(116));
        assertFalse("no road above the skyline", greyIn(70));
        // The horizon lies below the skyline and above the bottom of the view.
        int h = emu.getInt("MenuScreen", "horizonY");
        assertTrue(h > 80 && h < 120);
    }

    /** A faster finish becomes the track's best time and is kept over a restart; a slower one is not. */
    @Test public void fasterFinishBecomesTheBestTimeAndSurvivesARestart() throws Exception {
        int before = best(0);
        toRace();
        finishRace(-1);
        int time = emu.getInt("MenuScreen", "totalRaceTime");
        assertTrue(time < before);
        assertEquals(time, best(0));
        // The player races under a rider's name, not the loading caption.
        String name = (String) Emu.field(player(), "driverName");
        assertNotEquals(emu.get("MenuScreen", "defaultName"), name);
        boolean isRider = false;
        for (Object p : (Object[]) emu.get("MenuScreen", "profiles")) isRider |= name.equals(Emu.field(p, "driverName"));
        assertTrue(name, isRider);
        toMenu();
        emu.restart();
        emu.toMainMenu();
        assertEquals(time, best(0));
        toRace();
        finishRace(time + 5000);                 // a slower finish leaves the record alone
        assertEquals(time, best(0));
    }

    private void toRace() {
        emu.tap(Emu.FIRE);
        emu.waitState(67, 5000).tap(Emu.FIRE);
        emu.waitState(45, 5000).tap(Emu.FIRE);
        emu.waitState(49, 5000).tap(Emu.FIRE);
        emu.waitState(56, 20000).hold(Emu.FIRE, 300);
        emu.waitState(54, 5000);
    }

    /** Rides over the line; the race time is set first when raceTime >= 0. */
    private void finishRace(int raceTime) throws Exception {
        emu.hold(Emu.UP, 800);
        // Skips most of the three laps: the player is put near the line on the last lap.
        Object player = player();
        setInt(player, "lap", emu.getInt("MenuScreen", "totalLaps"));
        setInt(player, "segmentIndex", emu.getInt("MenuScreen", "blockCount") - 1);
        if (raceTime >= 0) emu.set("MenuScreen", "totalRaceTime", raceTime);
        emu.press(Emu.UP);
        Emu.waitUntil(() -> (Boolean) emu.get("MenuScreen", "raceFinished"), 10000);
        emu.release(Emu.UP);
    }

    private void toMenu() {
        Emu.waitUntil(() -> ((Number) Emu.field(player(), "finishTimer")).intValue() == 0, 10000);
        Emu.sleep(300);
        emu.tap(Emu.FIRE);
        Emu.sleep(300);
        emu.tap(Emu.FIRE);
        Emu.sleep(500);
        if (emu.getInt("MenuScreen", "screenState") == 63) emu.tap(Emu.FIRE);
        emu.waitState(14, 15000);
    }

    private int best(int track) { return ((int[]) emu.get("MenuScreen", "bestScores"))[track]; }

    private Object player() { return emu.get("MenuScreen", "player"); }

    private int px(int x, int y) { return emu.screenPixel(OX + x, OY + y); }

    /** True when no pixel between the skyline and the bottom of the view is black at x 4 and 127. */
    private boolean groundCovered() {
        for (int y = 81; y < 162; y++) {
            if (px(4, y) == 0xff000000 || px(127, y) == 0xff000000) return false;
        }
        return true;
    }

    /** True when row y holds a grey road pixel (equal red, green and blue, neither black nor white). */
    private boolean greyIn(int y) {
        for (int x = 0; x < 132; x++) {
            int c = px(x, y), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
            if (r == g && g == b && r > 40 && r < 200) return true;
        }
        return false;
    }

    private static void setInt(Object o, String name, int v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, v);
    }
}

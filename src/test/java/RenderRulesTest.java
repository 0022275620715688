import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The race view (road, ground, riders) and the race rules for best times and the player's name. */
public class RenderRulesTest extends Emu.Case {
    @Before public void up() throws Exception {
        start().toMainMenu();
    }

    /** The road runs from the bottom of the view towards the skyline, with coloured ground beside it. */
    @Test public void raceViewShowsRoadAndGroundBelowTheSkyline() throws Exception {
        emu.toRace(0, 0);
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
        emu.toRace(0, 0);
        finishRace(-1);
        int time = emu.getInt("MenuScreen", "totalRaceTime");
        assertTrue(time < before);
        assertEquals(time, best(0));
        // The player races under a rider's name, not the loading caption.
        String name = (String) Emu.field(emu.player(), "driverName");
        assertNotEquals(emu.get("MenuScreen", "defaultName"), name);
        boolean isRider = false;
        for (Object p : (Object[]) emu.get("MenuScreen", "profiles")) isRider |= name.equals(Emu.field(p, "driverName"));
        assertTrue(name, isRider);
        toMenu();
        emu.restart().toMainMenu();
        assertEquals(time, best(0));
        emu.toRace(0, 0);
        finishRace(time + 5000);                 // a slower finish leaves the record alone
        assertEquals(time, best(0));
    }

    /** Rides over the line; the race time is set first when raceTime >= 0. */
    private void finishRace(int raceTime) {
        emu.hold(Emu.UP, 800);
        if (raceTime >= 0) emu.set("MenuScreen", "totalRaceTime", raceTime);
        emu.rideOverTheLine(1);                  // skips most of the three laps
    }

    private void toMenu() {
        emu.waitFinishTimer();
        emu.tap(Emu.FIRE);
        Emu.sleep(300);
        emu.leaveResults();
    }

    private int best(int track) { return ((int[]) emu.get("MenuScreen", "bestScores"))[track]; }

    /** True when no pixel between the skyline and the bottom of the view is black at x 4 and 127. */
    private boolean groundCovered() {
        for (int y = 81; y < 162; y++) {
            if (emu.gamePixel(4, y) == 0xff000000 || emu.gamePixel(127, y) == 0xff000000) return false;
        }
        return true;
    }

    /** True when row y holds a grey road pixel (equal red, green and blue, neither black nor white). */
    private boolean greyIn(int y) {
        for (int x = 0; x < 132; x++) {
            int c = emu.gamePixel(x, y), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
            if (r == g && g == b && r > 40 && r < 200) return true;
        }
        return false;
    }
}

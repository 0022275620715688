import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The race view (road, ground, riders) and the rules for best times, grid slots and the player's name. */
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

    /**
     * A slow qualifying ride leaves the track's best time alone and, more than 13 s over it, gives
     * the last grid slot; the player races under a rider's name.
     */
    @Test public void slowRideLeavesTheBestTimeAndQualifiesLast() throws Exception {
        int before = best(0);
        emu.toChampionship(0);
        emu.waitState(60, 20000);
        Emu.sleep(150);
        emu.tap(Emu.FIRE);                       // qualifying
        emu.waitState(54, 20000);
        emu.rideTheLaps(true);
        int time = emu.getInt("MenuScreen", "totalRaceTime");
        assertTrue("slow: " + time, time > before + 13000);
        assertEquals(before, best(0));
        // The player races under a rider's name, not the loading caption.
        String name = (String) Emu.field(emu.player(), "driverName");
        assertNotEquals(emu.get("MenuScreen", "defaultName"), name);
        boolean isRider = false;
        for (Object p : (Object[]) emu.get("MenuScreen", "profiles")) isRider |= name.equals(Emu.field(p, "driverName"));
        assertTrue(name, isRider);
        emu.waitFinishTimer();
        emu.tap(Emu.POUND);
        emu.waitState(56, 10000);
        assertEquals(14, emu.getInt("MenuScreen", "timeTrialRank"));
        assertEquals(13, Emu.intField(emu.player(), "rank"));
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

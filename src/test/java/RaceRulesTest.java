import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/**
 * Race rules on the game's own Actor and MenuScreen code: laps are counted at the line, the
 * race ends for the player after totalLaps, and race positions follow the order on the track.
 * The race is loaded as a player would, then paused (pause menu, state 27) so the game loop
 * leaves the riders alone while the test moves them and runs the game's methods.
 */
public class RaceRulesTest extends Emu.Case {
    private int blocks;

    @Before public void pausedRace() throws Exception {
        start().toMainMenu();
        emu.toTrackSelect(0).tap(Emu.FIRE);      // single race, difficulty, bike, track
        emu.waitState(56, 20000);
        emu.waitState(54, 30000);
        emu.tap(Emu.SOFT_LEFT);                  // pause
        emu.waitState(27, 5000);
        blocks = emu.getInt("MenuScreen", "blockCount");
        assertTrue(blocks > 10);
    }

    @Test public void lapsAreCountedAtTheLineTheRaceEndsAfterTotalLapsAndPositionsFollowTheTrack() throws Exception {
        int laps = emu.getInt("MenuScreen", "totalLaps");
        assertEquals(3, laps);
        Object[] actors = (Object[]) emu.get("MenuScreen", "actors");
        Object player = emu.player();
        Object other = actors[0] == player ? actors[1] : actors[0];

        // Another rider just short of the line: a step over it counts a lap, from segment 0 on.
        place(other, 1, blocks - 1, 1000);
        step(other, 2048);
        assertEquals(2, Emu.intField(other, "lap"));
        assertEquals(0, Emu.intField(other, "segmentIndex"));
        // A step that stays inside the lap counts nothing.
        step(other, 2048);
        assertEquals(2, Emu.intField(other, "lap"));
        // Its last lap ends its race, but not the player's.
        place(other, laps, blocks - 1, 1000);
        step(other, 2048);
        assertTrue((Boolean) Emu.field(other, "finished"));
        assertNotEquals(3, emu.getInt("Actor", "raceState"));
        assertEquals(0, Emu.intField(player, "finishTimer"));

        // The player on the second-to-last lap: crossing starts the last lap, no finish.
        place(player, laps - 1, blocks - 1, 1000);
        step(player, 2048);
        assertEquals(laps, Emu.intField(player, "lap"));
        assertFalse((Boolean) Emu.field(player, "finished"));
        // Crossing after lap totalLaps: the player has finished and the finish jingle timer runs
        // (state 54 ends the race on player.lap > totalLaps; RaceJobsTest rides to it).
        place(player, laps, blocks - 1, 1000);
        step(player, 2048);
        assertEquals(laps + 1, Emu.intField(player, "lap"));
        assertEquals(3, emu.getInt("Actor", "raceState"));
        assertTrue(Emu.intField(player, "finishTimer") > 0);

        positionsFollowTheOrderAlongTheTrack();
    }

    /** Part of the test above, on the same loaded race (a race takes long to load). */
    private void positionsFollowTheOrderAlongTheTrack() throws Exception {
        Object[] actors = (Object[]) emu.get("MenuScreen", "actors");
        Object player = emu.player();
        int n = actors.length;
        assertEquals(14, n);
        // Reverse today's order: the rider in position k goes to lap 1, segment 2k (the last is
        // now the leader); the player, last on the grid, also passes to the front from lap 2.
        for (int k = 0; k < n; k++) {
            place(actors[k], 1, 2 * k, 0);
        }
        place(player, 2, 0, 0);
        // One pass per frame, as the race runs it; n frames sort any order.
        for (int f = 0; f < n; f++) {
            emu.call("MenuScreen", "updateCars", 0);
        }
        actors = (Object[]) emu.get("MenuScreen", "actors");
        assertSame(player, actors[0]);
        assertEquals(0, Emu.intField(player, "rank"));
        for (int k = 1; k < n; k++) {
            assertEquals(k, Emu.intField(actors[k], "rank"));
            if (k > 1) {
                assertTrue("place " + k, Emu.intField(actors[k], "segmentIndex") < Emu.intField(actors[k - 1], "segmentIndex"));
            }
        }
        // The rider in place 5 rides on to just past the one in place 3: it takes place 3.
        Object mover = actors[5];
        place(mover, 1, Emu.intField(actors[3], "segmentIndex") + 1, 0);
        emu.call("MenuScreen", "updateCars", 0);
        actors = (Object[]) emu.get("MenuScreen", "actors");
        assertSame(mover, actors[3]);
        assertEquals(3, Emu.intField(mover, "rank"));
    }

    // ---- helpers: the emulator's own classes, through reflection ----

    /** Puts a rider, standing and not finished, at (lap, segment, offset). */
    private static void place(Object a, int lap, int segment, int offset) throws Exception {
        Emu.setField(a, "lap", lap);
        Emu.setField(a, "segmentIndex", segment);
        Emu.setField(a, "segmentOffset", offset);
        Emu.setField(a, "velocity", 0);
        Emu.setField(a, "finished", false);
    }

    /** Moves a rider by the game's own Actor.step at 30 m/s for stepQ12 (Q12 seconds). */
    private static void step(Object a, int stepQ12) throws Exception {
        Emu.setField(a, "velocity", 30 << 12);
        Method m = a.getClass().getMethod("step", int.class);
        m.invoke(a, stepQ12);
        Emu.setField(a, "velocity", 0);
    }
}

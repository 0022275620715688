import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import org.junit.Test;

/**
 * Championship rules, through the game's own Actor.computeStandings / updateChampionship /
 * isChampionshipWon and MenuScreen's hub (state 60), on the classes the emulator loaded.
 */
public class ChampRulesTest extends Emu.Case {
    private static final int[] PLACE_POINTS = {25, 20, 16, 13, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
    private Object[] riders;

    /** One race: rider k finishes in place order[k] (0 = first); standings and points added. */
    private void race(int... order) throws Exception {
        for (int k = 0; k < riders.length; k++) Emu.setField(riders[k], "rank", order[k]);
        emu.call("Actor", "computeStandings");
        emu.call("Actor", "updateChampionship");
    }

    private int pointsOf(String name) {
        String[] names = (String[]) emu.get("MenuScreen", "driverNames");
        int[] points = (int[]) emu.get("MenuScreen", "championshipPoints");
        for (int k = 0; k < names.length; k++) if (names[k].equals(name)) return points[k];
        throw new AssertionError("no " + name);
    }

    private boolean won() throws Exception { return (Boolean) emu.call("Actor", "isChampionshipWon"); }

    @Test public void pointsAddUpAndDecideTheChampionship() throws Exception {
        start().toMainMenu();
        Class<?> actorClass = emu.gameClass("Actor");
        Constructor<?> make = actorClass.getDeclaredConstructor(int.class);
        Object[] actors = (Object[]) java.lang.reflect.Array.newInstance(actorClass, 14);
        riders = actors;
        for (int k = 0; k < 14; k++) {
            actors[k] = make.newInstance(k);
            Emu.setField(actors[k], "driverName", "R" + k);
        }
        emu.set("MenuScreen", "actors", actors);
        emu.set("MenuScreen", "player", actors[0]);
        emu.set("MenuScreen", "driverNames", null);
        emu.set("MenuScreen", "championshipPoints", new int[14]);

        int[] forward = new int[14], backward = new int[14], playerLast = new int[14];
        for (int k = 0; k < 14; k++) {
            forward[k] = k;
            backward[k] = 13 - k;
            playerLast[k] = k == 0 ? 13 : k - 1;
        }
        // Round 1: the race result lists riders in finishing order with the points per place.
        race(forward);
        String[] names = (String[]) emu.get("MenuScreen", "driverNames");
        int[] racePoints = (int[]) emu.get("MenuScreen", "driverPoints");
        int[] positions = (int[]) emu.get("MenuScreen", "driverPositions");
        for (int p = 0; p < 14; p++) {
            assertEquals("R" + p, names[p]);
            assertEquals(PLACE_POINTS[p], racePoints[p]);
            assertEquals(p + 1, positions[p]);
        }
        assertTrue(won());
        // Round 2, reversed: points follow each rider by name and add up.
        race(backward);
        for (int k = 0; k < 14; k++) assertEquals("R" + k, PLACE_POINTS[k] + PLACE_POINTS[13 - k], pointsOf("R" + k));
        assertTrue("a tie at the top counts as won", won());   // R0 and R13 both have 27
        // Round 3, the player last: another rider leads, the title is lost.
        race(playerLast);
        int leader = 0, last = 0;
        int[] total = new int[14];
        for (int k = 0; k < 14; k++) {
            total[k] = PLACE_POINTS[forward[k]] + PLACE_POINTS[backward[k]] + PLACE_POINTS[playerLast[k]];
            assertEquals("R" + k, total[k], pointsOf("R" + k));
            if (total[k] > total[leader]) leader = k;
            if (total[k] < total[last]) last = k;
        }
        assertFalse(won());
        // The standings order follows the points: ranking is ascending, leader last.
        int[] points = (int[]) emu.get("MenuScreen", "championshipPoints");
        int[] ranking = (int[]) emu.get("MenuScreen", "championshipRanking");
        for (int i = 1; i < 14; i++) assertTrue(points[ranking[i - 1]] <= points[ranking[i]]);
        names = (String[]) emu.get("MenuScreen", "driverNames");
        assertEquals("R" + leader, names[ranking[13]]);

        // The hub opens on the standings page once points exist and ranks them again itself.
        emu.set("MenuScreen", "championshipRanking", new int[14]);
        emu.toChampionship(0);                                 // Championship (64 -> 65 -> 60)
        emu.waitState(60, 5000);
        Emu.sleep(300);
        assertEquals(0, emu.cursor());
        ranking = (int[]) emu.get("MenuScreen", "championshipRanking");
        assertEquals("R" + leader, names[ranking[13]]);
        assertEquals("R" + last, names[ranking[0]]);
    }
}

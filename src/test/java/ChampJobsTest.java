import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 4, 5, 6 and 18: the championship, qualifying, the standings and the records reset,
 * played through the keys. Races are finished with the game's own cheat (cheat mode typed on
 * the main menu as 1-3-1-7, then holding 3 in a race finishes first): a real race takes minutes.
 */
public class ChampJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Emu emu;

    @After public void down() { if (emu != null) emu.stop(); }

    private int state() { return emu.getInt("MenuScreen", "screenState"); }
    private int hubPage() { return ((int[]) emu.get("MenuScreen", "cursor"))[0]; }
    private Object player() { return emu.get("MenuScreen", "player"); }

    /** Fresh game, cheat mode on, main menu item 1 (Championship). */
    private void enterChampionship(boolean cheat) throws Exception {
        emu = new Emu("GloftMORA", tmp.newFolder("rms")).start();
        emu.toMainMenu();
        if (cheat) {
            for (int k : new int[] {'1', '3', '1', '7'}) emu.tap(k);
            assertEquals(true, emu.get("MenuScreen", "cheatMode"));
        }
        emu.tap(Emu.DOWN);
        emu.tap(Emu.FIRE);
    }

    /** From the hub: page 2 (race), OK, skip the lights with fire, finish first with the cheat. */
    private void raceOneRound() {
        emu.waitState(60, 20000);
        Emu.sleep(150);
        while (hubPage() != 2) emu.tap(Emu.RIGHT);
        emu.tap(Emu.FIRE);
        emu.waitState(56, 20000);
        emu.press(Emu.FIRE);
        emu.waitState(54, 20000);
        emu.release(Emu.FIRE);
        emu.hold('3', 300);
        assertEquals(true, emu.get("MenuScreen", "raceFinished"));
        assertEquals(0, ((Number) Emu.field(player(), "rank")).intValue());
        Emu.sleep(200);
        // The standings are up and stay up until a key is pressed.
        assertEquals(54, state());
        assertEquals(true, emu.get("MenuScreen", "resultsShown"));
    }

    /** Standings -> ANY -> (63 -> ANY) -> loading -> 32 -> hub. */
    private void leaveStandings() {
        emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> state() == 63 || state() == 10 || state() == 60, 5000);
        if (state() == 63) emu.tap(Emu.FIRE);
    }

    @Test public void championshipRunsNineTracksToTheCredits() throws Exception {
        enterChampionship(true);
        emu.waitState(64, 3000);                 // difficulty
        emu.tap(Emu.DOWN);
        emu.tap(Emu.FIRE);
        emu.waitState(65, 3000);                 // bike
        emu.tap(Emu.FIRE);
        int[] done = new int[9];
        for (int round = 0; round < 9; round++) {
            raceOneRound();
            boolean[] completed = (boolean[]) emu.get("MenuScreen", "tracksCompleted");
            done[round] = completed == null ? -1 : count(completed);
            int[] points = (int[]) emu.get("MenuScreen", "championshipPoints");
            assertEquals("leader after round " + (round + 1), 25 * (round + 1), points[0]);
            if (round == 0) {
                leaveStandings();
                // While it runs, back from the hub goes to the main menu, and the menu item goes
                // straight back to the hub (64 and 65 bounce).
                emu.waitState(60, 20000);
                emu.tap(Emu.SOFT_RIGHT);
                emu.waitState(14, 3000);
                while (((int[]) emu.get("MenuScreen", "cursor"))[0] != 1) emu.tap(Emu.DOWN);
                emu.tap(Emu.FIRE);
                emu.waitState(60, 3000);
                assertEquals(2, emu.getInt("MenuScreen", "difficulty"));   // kept: Hard
            } else if (round < 8) {
                leaveStandings();
            }
        }
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, done);
        emu.tap(Emu.FIRE);
        emu.waitState(63, 3000);                 // champion panel
        assertEquals(2, emu.getInt("MenuScreen", "rewardType"));
        emu.tap(Emu.FIRE);
        emu.waitState(18, 10000);                // credits
        assertEquals(true, emu.get("MenuScreen", "canStartChampionship"));
        assertEquals(0, count((boolean[]) emu.get("MenuScreen", "tracksCompleted")));
    }

    private static int count(boolean[] b) {
        int n = 0;
        for (boolean x : b) n += x ? 1 : 0;
        return n;
    }

    @Test public void qualifyingLapSetsTheGridSlot() throws Exception {
        enterChampionship(true);
        emu.waitState(64, 3000);
        emu.tap(Emu.FIRE);
        emu.waitState(65, 3000);
        emu.tap(Emu.FIRE);
        emu.waitState(60, 5000);
        Emu.sleep(150);
        assertEquals(1, hubPage());              // no points yet: the hub opens on qualifying
        emu.tap(Emu.FIRE);
        emu.waitState(54, 20000);                // solo lap, rolling start
        assertEquals(3, emu.getInt("MenuScreen", "gameMode"));
        // Riding the lap takes minutes, so its time is set here: 3.5 s over the track best,
        // which is grid place 4.
        int best = ((int[]) emu.get("MenuScreen", "bestScores"))[0];
        emu.set("MenuScreen", "totalRaceTime", best + 3500);
        emu.hold('3', 300);                       // cheat: finish now; 3 is also ANY key
        emu.waitState(56, 10000);
        assertEquals(0, emu.getInt("MenuScreen", "gameMode"));
        assertEquals(4, emu.getInt("MenuScreen", "timeTrialRank"));
        assertEquals(3, ((Number) Emu.field(player(), "rank")).intValue());
    }

    @Test public void standingsPageShowsAndScrolls() throws Exception {
        enterChampionship(true);
        emu.waitState(64, 3000);
        emu.tap(Emu.FIRE);
        emu.waitState(65, 3000);
        emu.tap(Emu.FIRE);
        raceOneRound();
        leaveStandings();
        emu.waitState(60, 20000);
        Emu.sleep(300);
        assertEquals(0, hubPage());              // points exist: the hub opens on the standings
        int[] ranking = (int[]) emu.get("MenuScreen", "championshipRanking");
        String[] names = (String[]) emu.get("MenuScreen", "driverNames");
        assertEquals(Emu.field(player(), "driverName"), names[ranking[13]]);
        int rowsBefore = rowHash();
        emu.tap(Emu.DOWN);
        Emu.sleep(200);
        assertEquals(1, emu.getInt("MenuScreen", "rankingScroll"));   // one row per press
        assertNotEquals(rowsBefore, rowHash());
        emu.tap(Emu.UP);
        Emu.sleep(200);
        assertEquals(0, emu.getInt("MenuScreen", "rankingScroll"));
        emu.tap(Emu.RIGHT);
        assertEquals(1, hubPage());
    }

    /** Sum of the list band of the screen (the rows under the header). */
    private int rowHash() {
        int h = 0;
        for (int y = 90; y < 180; y += 2) for (int x = 30; x < 150; x += 2) h = h * 31 + emu.screenPixel(x, y);
        return h;
    }

    @Test public void resetRecordsRestoresDefaultsAndSaves() throws Exception {
        enterChampionship(true);
        emu.waitState(64, 3000);
        emu.tap(Emu.FIRE);
        emu.waitState(65, 3000);
        emu.tap(Emu.FIRE);
        raceOneRound();
        leaveStandings();
        emu.waitState(60, 20000);
        emu.tap(Emu.SOFT_RIGHT);
        emu.waitState(14, 3000);
        assertEquals(1, ((int[]) emu.get("MenuScreen", "trackUnlocked"))[3]);  // podium unlock
        while (((int[]) emu.get("MenuScreen", "cursor"))[0] != 4) emu.tap(Emu.DOWN);  // Options
        emu.tap(Emu.FIRE);
        emu.waitState(16, 3000);
        emu.tap(Emu.DOWN);
        emu.tap(Emu.FIRE);
        emu.waitState(61, 3000);
        emu.tap(Emu.DOWN);                        // Yes
        emu.tap(Emu.FIRE);
        emu.waitState(16, 3000);
        assertEquals(0, ((int[]) emu.get("MenuScreen", "trackUnlocked"))[3]);
        assertEquals(0, ((int[]) emu.get("MenuScreen", "championshipPoints"))[0]);
        assertEquals(0, count((boolean[]) emu.get("MenuScreen", "tracksCompleted")));
        assertEquals(true, emu.get("MenuScreen", "canStartChampionship"));
        // Saved: MOTO1 track 3 unlock (int at 12 + 3 * 4), MOTO2 first points int (at 377).
        byte[] moto1 = emu.record("MOTO1", 1);
        assertEquals(0, moto1[12 + 3 * 4 + 3]);
        assertEquals(1, moto1[92 + 3]);
        byte[] moto2 = emu.record("MOTO2", 1);
        assertEquals(0, moto2[377 + 3]);
        assertEquals(0, moto2[368]);
    }
}

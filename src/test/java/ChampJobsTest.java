import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 4, 5, 6 and 18: the championship, qualifying, the standings and the records reset,
 * played through the keys. Qualifying is ridden; races are finished with the game's own cheat
 * (cheat mode typed on the main menu as 1-3-1-7, then holding 3 in a race finishes first), nine
 * real races would take long.
 */
public class ChampJobsTest extends Emu.Case {
    /** Fresh game, cheat mode on, Championship, difficulty (down presses), first bike. */
    private void enterChampionship(int difficultyDowns) throws Exception {
        start().toMainMenu();
        emu.typeCheat();
        assertEquals(true, emu.get("MenuScreen", "cheatMode"));
        emu.toChampionship(difficultyDowns);
    }

    /** From the hub: page 2 (race), OK, skip the lights with fire, finish first with the cheat. */
    private void raceOneRound() {
        emu.waitState(60, 20000);
        Emu.sleep(150);
        while (emu.cursor() != 2) emu.tap(Emu.RIGHT);
        emu.tap(Emu.FIRE);
        emu.waitState(56, 20000);
        emu.press(Emu.FIRE);
        emu.waitState(54, 20000);
        emu.release(Emu.FIRE);
        emu.hold('3', 300);
        assertEquals(true, emu.get("MenuScreen", "raceFinished"));
        assertEquals(0, Emu.intField(emu.player(), "rank"));
        Emu.sleep(200);
        // The standings are up and stay up until a key is pressed.
        assertEquals(54, emu.state());
        assertEquals(true, emu.get("MenuScreen", "resultsShown"));
    }

    /** Standings -> ANY -> (63 -> ANY) -> loading -> 32 -> hub. */
    private void leaveStandings() {
        emu.tap(Emu.FIRE);
        Emu.waitUntil(() -> emu.state() == 63 || emu.state() == 10 || emu.state() == 60, 5000);
        if (emu.state() == 63) emu.tap(Emu.FIRE);
        emu.waitState(60, 20000);
    }

    @Test public void championshipRunsNineTracksToTheCredits() throws Exception {
        enterChampionship(1);                    // Hard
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
                emu.tap(Emu.SOFT_RIGHT);
                emu.waitState(14, 3000);
                while (emu.cursor() != 1) emu.tap(Emu.DOWN);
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
        start().toMainMenu();                    // no cheat: the lap is ridden
        emu.toChampionship(0);
        emu.waitState(60, 20000);
        Emu.sleep(150);
        assertEquals(1, emu.cursor());           // no points yet: the hub opens on qualifying
        emu.tap(Emu.FIRE);
        emu.waitState(54, 20000);                // solo laps, rolling start
        assertEquals(3, emu.getInt("MenuScreen", "gameMode"));
        emu.rideTheLaps(false);
        int time = emu.getInt("MenuScreen", "totalRaceTime");
        assertTrue("a good ride beats the track best: " + time, time < 70000);
        emu.waitFinishTimer();
        emu.tap(Emu.POUND);                      // any key; a held fire would skip the lights
        emu.waitState(56, 10000);
        assertEquals(0, emu.getInt("MenuScreen", "gameMode"));
        assertEquals("pole", 1, emu.getInt("MenuScreen", "timeTrialRank"));
        assertEquals(0, Emu.intField(emu.player(), "rank"));
    }

    @Test public void standingsPageShowsAndScrolls() throws Exception {
        enterChampionship(0);
        raceOneRound();
        leaveStandings();
        Emu.sleep(300);
        assertEquals(0, emu.cursor());           // points exist: the hub opens on the standings
        int[] ranking = (int[]) emu.get("MenuScreen", "championshipRanking");
        String[] names = (String[]) emu.get("MenuScreen", "driverNames");
        assertEquals(Emu.field(emu.player(), "driverName"), names[ranking[13]]);
        int rowsBefore = rowHash();
        emu.tap(Emu.DOWN);
        Emu.sleep(200);
        assertEquals(1, emu.getInt("MenuScreen", "rankingScroll"));   // one row per press
        assertNotEquals(rowsBefore, rowHash());
        emu.tap(Emu.UP);
        Emu.sleep(200);
        assertEquals(0, emu.getInt("MenuScreen", "rankingScroll"));
        emu.tap(Emu.RIGHT);
        assertEquals(1, emu.cursor());
    }

    /** Sum of the list band of the screen (the rows under the header). */
    private int rowHash() {
        int h = 0;
        for (int y = 90; y < 180; y += 2) for (int x = 30; x < 150; x += 2) h = h * 31 + emu.screenPixel(x, y);
        return h;
    }

    @Test public void resetRecordsRestoresDefaultsAndSaves() throws Exception {
        enterChampionship(0);
        raceOneRound();
        leaveStandings();
        emu.tap(Emu.SOFT_RIGHT);
        emu.waitState(14, 3000);
        assertEquals(1, ((int[]) emu.get("MenuScreen", "trackUnlocked"))[3]);  // podium unlock
        while (emu.cursor() != 4) emu.tap(Emu.DOWN);  // Options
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

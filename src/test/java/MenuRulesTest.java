/*
 * Checks that the save and load code round-trips the game's fields. It writes distinct known
 * values into MenuScreen fields, calls saveRecords, restarts the emulator, and compares each field
 * once loading has run. A second test follows the page table: menuPage and menuDepth show which
 * page is on screen and how far back navigation can unwind.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Rules the menu jobs rest on: the MOTO1/2/3 round trip and the page table's back-navigation. */
public class MenuRulesTest extends Emu.Case {
    /**
     * This helper and the next read and write a MenuScreen field by name; set takes boxed values
     * for primitive fields.
     */
    private Object get(String f) { return emu.get("MenuScreen", f); }
    private void set(String f, Object v) { emu.set("MenuScreen", f, v); }

    @Test public void savedRecordsAreReadBackAtTheNextStart() throws Exception {
        start().toMainMenu();
        // Uneven patterns make a shifted, swapped or zero-filled array fail the read-back.
        int[] tracks = {1, 1, 1, 0, 1, 0, 0, 0, 1}, times = new int[9], bikes = new int[14];
        int[] points = new int[14], ranking = new int[14];
        boolean[] done = {true, true, false, true, false, false, false, false, false};
        String[] names = new String[14];
        for (int i = 0; i < 14; i++) {
            bikes[i] = i % 3 == 0 ? 0 : 1;
            // Points run 40 down to 27 and ranking 13 down to 0, so no two riders share a value.
            points[i] = 40 - i;
            ranking[i] = 13 - i;
            names[i] = "Rider" + i;
            // Only the 9 tracks get times, from 61000 up to 61000 + 8 * 777 = 67216.
            if (i < 9) times[i] = 61000 + i * 777;
        }
        set("firstLaunch", false);
        set("metricUnits", true);
        set("difficulty", 2);
        set("savedDifficulty", 0);
        // arraycopy fills the array object returned by get, and the field itself is not replaced.
        System.arraycopy(tracks, 0, get("trackUnlocked"), 0, 9);
        System.arraycopy(times, 0, get("bestScores"), 0, 9);
        System.arraycopy(bikes, 0, get("carUnlocked"), 0, 14);
        String[] ints = {"racesPlayed", "racesWon", "podiumFinishes", "lapsDriven", "championshipCar",
                "currentSlot", "maxStreak", "bonusValue", "rowIndex", "bestScore"};
        // Every int field gets its own value, so racesPlayed is 100 and bestScore is 109.
        for (int i = 0; i < ints.length; i++) set(ints[i], 100 + i);
        set("canStartChampionship", false);
        set("gameMode", 0);                // MOTO2 is written for a championship with points
        set("championshipPoints", points);
        set("championshipRanking", ranking);
        set("driverNames", names);
        set("tracksCompleted", done);
        // An Actor is built through its int constructor with 0.
        Object player = emu.gameClass("Actor").getConstructor(int.class).newInstance(0);
        // Rider5 is names[5], so it must come back as playerName through its saved index.
        Emu.setField(player, "driverName", "Rider5");
        set("player", player);
        emu.call("MenuScreen", "saveRecords");

        // Waiting for the sound prompt (12) makes sure the loading state has already run.
        emu.restart().waitState(12, 15000);   // state 2 loads the records
        assertEquals(false, get("firstLaunch"));
        assertEquals(true, get("metricUnits"));
        assertEquals(2, get("difficulty"));
        assertEquals("MOTO3", 0, get("savedDifficulty"));
        assertArrayEquals(tracks, (int[]) get("trackUnlocked"));
        assertArrayEquals(times, (int[]) get("bestScores"));
        assertArrayEquals(bikes, (int[]) get("carUnlocked"));
        for (int i = 0; i < ints.length; i++) assertEquals(ints[i], 100 + i, get(ints[i]));
        assertEquals(false, get("canStartChampionship"));
        assertArrayEquals(points, (int[]) get("championshipPoints"));
        assertArrayEquals(ranking, (int[]) get("championshipRanking"));
        assertArrayEquals(names, (String[]) get("driverNames"));
        assertArrayEquals(done, (boolean[]) get("tracksCompleted"));
        assertEquals("the player's name by its saved index", "Rider5", get("playerName"));
    }

    @Test public void backGoesToThePageItCameFrom() throws Exception {
        start().toMainMenu();
        // Page 22 only hands on to page 27 and is not stacked, so the depth is 1 and not 2.
        emu.tap(Emu.FIRE);                 // single race: page 22 (59) passes on to page 27 (67)
        emu.waitState(67, 5000);
        assertEquals(27, get("menuPage"));
        assertEquals(1, get("menuDepth"));
        emu.tap(Emu.FIRE);                 // page 27 links to page 1 (45)
        emu.waitState(45, 5000);
        assertEquals(1, get("menuPage"));
        assertEquals(2, get("menuDepth"));
        // Back pops one level and restores both the page and its cursor.
        emu.tap(Emu.SOFT_RIGHT);
        emu.waitState(67, 5000);
        assertEquals("back to the page it came from", 27, get("menuPage"));
        assertEquals(1, get("menuDepth"));
        assertEquals("on the chosen difficulty", get("difficulty"), emu.cursor());
        emu.tap(Emu.SOFT_RIGHT);
        emu.waitState(14, 5000);
        assertEquals("the main menu page with the promotion item", 28, get("menuPage"));
        assertEquals(0, get("menuDepth"));
        emu.tap(Emu.UP);                   // Exit: page 5 {15, 0, 1, -1, 2}
        emu.tap(Emu.FIRE);
        emu.waitState(15, 5000);
        // A -1 link returns without pushing, so the page and depth stay as they were and the
        // MIDlet keeps running.
        emu.tap(Emu.FIRE);                 // No is the -1 link
        emu.waitState(14, 5000);
        assertEquals(28, get("menuPage"));
        assertEquals(0, get("menuDepth"));
        assertTrue(emu.running());
    }
}

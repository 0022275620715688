import static org.junit.Assert.*;

import org.junit.Test;

/** Job 20 (the cheat) and job 12 (a single-race win unlocks a bike, kept after a restart). */
public class UnlockJobsTest extends Emu.Case {
    private void typeCheat() {
        emu.typeCheat();                         // cheatSequence {7,9,7,13} = digit keys 1,3,1,7
        Emu.sleep(150);
    }

    private int[] bikes() { return (int[]) emu.get("MenuScreen", "carUnlocked"); }
    private int[] tracks() { return (int[]) emu.get("MenuScreen", "trackUnlocked"); }
    private int rank() { return Emu.intField(emu.player(), "rank"); }

    @Test public void cheatUnlocksEverythingAndFinishesLast() throws Exception {
        start().toMainMenu();
        assertEquals("bike 1 locked at first", 0, bikes()[1]);
        assertEquals("track 3 locked at first", 0, tracks()[3]);
        typeCheat();
        assertEquals("cheat banner flag", 0x008800, emu.screenPixel(26, 27) & 0xffffff);
        emu.hold(Emu.NUM0 + 3, 300);             // key action 9: all tracks
        emu.hold(Emu.NUM0 + 1, 300);             // key action 7: all bikes
        for (int i = 0; i < 9; i++) assertEquals("track " + i, 1, tracks()[i]);
        for (int i = 0; i < 14; i++) assertEquals("bike " + i, 1, bikes()[i]);

        emu.toRace(1, 3);                        // bike 1 and track 3 can now be chosen
        assertEquals(1, emu.getInt("MenuScreen", "singleRaceCar"));
        emu.hold(Emu.NUM0 + 1, 300);             // in a race, action 7 finishes last at once
        assertTrue(((Boolean) emu.get("MenuScreen", "raceFinished")).booleanValue());
        assertEquals("last of 14", 13, rank());
        emu.tap(Emu.FIRE);
        emu.waitState(14, 10000);                // no win, no reward: back to the main menu

        typeCheat();                             // typing it again switches it off
        assertFalse(((Boolean) emu.get("MenuScreen", "cheatMode")).booleanValue());
    }

    @Test public void singleRaceWinUnlocksABikeThatIsKeptAfterARestart() throws Exception {
        start().toMainMenu();
        typeCheat();
        emu.toRace(0, 0);
        // Winning honestly takes three laps; the cheat's "finish first" (action 9) stands in.
        emu.hold(Emu.NUM0 + 3, 300);
        assertEquals(0, rank());
        // After the finish panel, a key shows the results and the next one the reward.
        for (int i = 0; i < 8 && emu.state() != 63; i++) {
            Emu.sleep(1000);
            emu.tap(Emu.FIRE);
        }
        emu.waitState(63, 3000);
        Emu.sleep(300);
        assertEquals("reward page", 0, emu.getInt("MenuScreen", "rewardType"));
        assertEquals("first locked bike's name is the reward", 78, Emu.intField(emu.get("GameCanvas", "instance"), "unlockReward"));
        assertNotEquals("win picture shown", 0, emu.screenPixel(88, 142) & 0xffffff);
        assertEquals(1, bikes()[1]);
        emu.tap(Emu.FIRE);
        emu.waitState(14, 10000);                // the loading on the way saves the records

        emu.restart().toMainMenu();
        assertEquals("bike 1 read back from MOTO1", 1, bikes()[1]);
        assertEquals("bike 3 still locked", 0, bikes()[3]);
        emu.toTrackSelect(1);                    // the won bike can be chosen
        assertEquals(1, emu.getInt("MenuScreen", "singleRaceCar"));
    }
}

/*
 * Checks the unlock rules by writing chosen values straight into the game's live carUnlocked and
 * trackUnlocked arrays, then calling Actor's reward pickers and MenuScreen's save and load through
 * the emulator. Each test starts from the idle main menu so its writes are not overwritten, and
 * checks the same array objects afterwards, since pickRewardCar changes them in place.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** Rules of unlocking: which bike a win unlocks, which track a podium unlocks, and that unlocks are saved. */
public class UnlockRulesTest extends Emu.Case {
    @Before public void up() throws Exception {
        start().toMainMenu();                        // idle main menu: nothing else touches the arrays
    }

    /**
     * Copies values over the start of the game's own array and returns that same array, so later
     * writes through it reach the game; entries past values.length keep their old values.
     */
    private int[] array(String name, int... values) {
        int[] a = (int[]) emu.get("MenuScreen", name);
        System.arraycopy(values, 0, a, 0, values.length);
        return a;
    }

    @Test public void aWinUnlocksTheFirstLockedBike() throws Exception {
        int[] bikes = array("carUnlocked", 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0);
        // The reward is the race-pack text id of the new bike's name: 77 + its index.
        assertEquals(78, emu.call("Actor", "pickRewardCar"));
        assertEquals("the reward is unlocked at once", 1, bikes[1]);
        // Bike 1 is now unlocked, so the next locked one is bike 3: 77 + 3 = 80.
        assertEquals(80, emu.call("Actor", "pickRewardCar"));
        Arrays.fill(bikes, 1);
        bikes[13] = 0;
        // Only bike 13 is locked here: 77 + 13 = 90.
        assertEquals("the last bike", 90, emu.call("Actor", "pickRewardCar"));
        assertEquals("nothing left to unlock", -1, emu.call("Actor", "pickRewardCar"));
        int[] all = new int[14];
        Arrays.fill(all, 1);
        assertArrayEquals(all, bikes);
    }

    @Test public void aPodiumPicksTheFirstLockedTrack() throws Exception {
        int[] tracks = array("trackUnlocked", 1, 1, 1, 0, 0, 0, 0, 0, 0);
        assertEquals(3, emu.call("Actor", "firstLockedTrack"));
        assertEquals("the race result code unlocks it, not the pick", 0, tracks[3]);
        tracks[3] = 1;
        tracks[4] = 1;
        assertEquals(5, emu.call("Actor", "firstLockedTrack"));
        Arrays.fill(tracks, 1);
        assertEquals("nothing left to unlock", -1, emu.call("Actor", "firstLockedTrack"));
    }

    @Test public void unlocksSurviveSaveAndLoad() throws Exception {
        int[] bikes = array("carUnlocked", 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1);
        int[] tracks = array("trackUnlocked", 1, 1, 1, 0, 0, 0, 0, 1, 0);
        int[] savedBikes = bikes.clone(), savedTracks = tracks.clone();
        emu.call("MenuScreen", "saveRecords");
        // Reads the saved bytes back from the MOTO1 store.
        byte[] moto1 = emu.record("MOTO1", 1);
        assertEquals(1, moto1[116 + 5 * 4 + 3]);  // bike 5 at 116 + 4*i, big-endian int
        assertEquals(1, moto1[12 + 7 * 4 + 3]);   // track 7 at 12 + 4*i
        // Clearing both arrays in place means the checks below pass only if loadRecords fills them
        // again.
        Arrays.fill(bikes, 0);
        Arrays.fill(tracks, 0);
        emu.call("MenuScreen", "loadRecords");
        assertArrayEquals(savedBikes, (int[]) emu.get("MenuScreen", "carUnlocked"));
        assertArrayEquals(savedTracks, (int[]) emu.get("MenuScreen", "trackUnlocked"));
    }
}

/*
 * Drives the emulated MIDlet through the menu jobs by tapping or holding keys and waiting on the
 * MenuScreen screen-state number. It checks results by reading MenuScreen, GameCanvas and actor
 * fields by name, by hashing bands of the game picture, and by sampling single pixels. The helper
 * that picks a main-menu row only counts taps, so it is called just after the main menu (state 14)
 * is reached. Each test starts its own run through start() and ends on a known state, mostly the
 * main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Menu jobs (jobs.md §3): 2 sound on/off, 8 difficulty, 16 help, 17 about, 19 promotion,
 * 21 quit, 22 resume after an interruption. Main menu rows (the promotion item is offered):
 * 0 single race, 1 championship, 2 time trial, 3 more games, 4 options, 5 help, 6 about, 7 exit.
 */
public class MenuJobsTest extends Emu.Case {
    /** Moves the main-menu highlight down `row` times and presses fire. */
    private void choose(int row) {
        // Down is tapped from wherever the highlight stands, so row 0 presses fire alone and row 4
        // taps down four times first.
        for (int i = 0; i < row; i++) emu.tap(Emu.DOWN);
        emu.tap(Emu.FIRE);
    }

    /** Hash of the game picture's rows y0..y1. */
    private int band(int y0, int y1) {
        // The wait lets the frame drawn after the last key reach the picture before it is read.
        Emu.sleep(150);   // a frame or two to draw
        // The band is 132 pixels wide and y1 - y0 rows high, so band(36, 56) covers 20 rows; equal
        // hashes are taken to mean an unchanged picture.
        return java.util.Arrays.hashCode(emu.gameRegion(0, y0, 132, y1 - y0));
    }

    /**
     * The field is cast to Boolean and unboxed, so a null value would throw.
     */
    private boolean sound() { return (Boolean) emu.get("MenuScreen", "soundEnabled"); }

    @Test public void soundIsSetAtTheStartPromptAndInOptions() throws Exception {
        // State 12 is the sound prompt shown at start; the wait allows up to 15 s for loading.
        start().waitState(12, 15000);
        emu.tap(Emu.DOWN);                 // "Yes"
        emu.tap(Emu.FIRE);
        emu.waitState(13, 5000);
        assertTrue("Yes at the prompt turns sound on", sound());
        // The music player is set up after the prompt, so this polls for it for up to 3 s.
        Emu.waitUntil(() -> emu.get("MenuScreen", "musicPlayer") != null, 3000);
        assertEquals("the title track plays", 12, emu.getInt("MenuScreen", "currentTrack"));
        // soundData holds one byte array per sound entry, and each one must be non-null.
        for (byte[] entry : (byte[][]) emu.get("MenuScreen", "soundData")) {
            assertNotNull("every entry of /5 is loaded", entry);
        }
        emu.tap(Emu.FIRE);
        emu.waitState(14, 5000);
        choose(4);
        emu.waitState(16, 5000);
        // The hash taken while sound is on is the baseline for the later checks.
        int on = band(36, 56);             // row 0 reads "Sound: On"
        emu.tap(Emu.FIRE);
        assertFalse("fire on row 0 turns sound off", sound());
        assertNotEquals("row 0 now reads Off", on, band(36, 56));
        emu.tap(Emu.RIGHT);
        assertTrue("right on row 0 turns it on again", sound());
        // Right brings back exactly the picture hashed while sound was first on.
        assertEquals(on, band(36, 56));
        emu.tap(Emu.LEFT);
        assertFalse(sound());
        emu.tap(Emu.SOFT_RIGHT);
        emu.waitState(14, 5000);
    }

    @Test public void chosenDifficultySetsTheRidersPace() throws Exception {
        start().toMainMenu();
        choose(0);
        emu.waitState(67, 5000);
        // Difficulty rows are Easy 0, Normal 1, Hard 2.
        assertEquals("the cursor starts on the saved difficulty (Normal)", 1, emu.cursor());
        emu.tap(Emu.DOWN);                 // Hard
        emu.tap(Emu.FIRE);
        emu.waitState(45, 5000);
        assertEquals(2, emu.getInt("MenuScreen", "difficulty"));
        emu.tap(Emu.FIRE);                 // first bike
        emu.waitState(49, 5000);
        emu.tap(Emu.FIRE);                 // first track
        emu.waitState(56, 20000);
        Object[] riders = (Object[]) emu.get("MenuScreen", "actors");
        Object[] profiles = (Object[]) emu.get("MenuScreen", "profiles");
        Object player = emu.player();
        int checked = 0;
        for (Object a : riders) {
            if (a == null || a == player) continue;
            // An opponent with no matching profile is expected to use a base pace of 75. A null
            // profile list is treated as empty, so every opponent would then need pace 100.
            int base = 75;
            for (Object p : profiles == null ? new Object[0] : profiles) {
                // Profile and rider are matched by equal boxed profileIndex values. If several
                // profiles match, the last one wins: a matched pace of 80 means 105 is expected on
                // Hard.
                if (Emu.field(p, "profileIndex").equals(Emu.field(a, "profileIndex"))) base = (Integer) Emu.field(p, "pace");
            }
            assertEquals("Hard adds 25 to an opponent's pace", base + 25, Emu.field(a, "pace"));
            checked++;
        }
        // Null slots and the player are skipped, so 13 of the riders checked are opponents.
        assertEquals("13 opponents", 13, checked);
    }

    @Test public void helpPagesTurnWithLeftRightAndBackReturns() throws Exception {
        start().toMainMenu();
        choose(5);
        emu.waitState(17, 5000);
        int page0 = band(42, 110);
        emu.tap(Emu.RIGHT);
        assertEquals(1, emu.cursor());
        assertNotEquals("another page is shown", page0, band(42, 110));
        emu.tap(Emu.LEFT);
        emu.tap(Emu.LEFT);
        // Two lefts from page 1 reach page 0 and then wrap to page 3, so help has four pages, 0 to
        // 3.
        assertEquals("left wraps from the first page to the last", 3, emu.cursor());
        emu.tap(Emu.RIGHT);
        // Right from page 3 wraps to page 0, which gives back the first page's hash.
        assertEquals(page0, band(42, 110));
        emu.tap(Emu.SOFT_RIGHT);
        emu.waitState(14, 5000);
    }

    @Test public void creditsScrollReturnOnBackAndAtTheEnd() throws Exception {
        start().toMainMenu();
        choose(6);
        emu.waitState(18, 5000);
        int y0 = emu.getInt("MenuScreen", "helpScrollY");
        Emu.sleep(500);
        int y1 = emu.getInt("MenuScreen", "helpScrollY");
        assertTrue("the text scrolls up by itself", y1 < y0);
        emu.hold(Emu.DOWN, 500);
        int y2 = emu.getInt("MenuScreen", "helpScrollY");
        // Down held for 500 ms has to move more than three times the idle drift over 500 ms. An
        // idle drift of 10 therefore needs more than 30.
        assertTrue("down scrolls faster", y1 - y2 > 3 * (y0 - y1));
        emu.hold(Emu.UP, 500);
        assertTrue("up scrolls back", emu.getInt("MenuScreen", "helpScrollY") > y2);
        emu.tap(Emu.SOFT_RIGHT);
        emu.waitState(14, 5000);
        choose(6);
        emu.waitState(18, 5000);
        // Down stays pressed until the credits end by themselves and return to state 14. It is
        // released afterwards so no key is left held.
        emu.press(Emu.DOWN);               // hold down to the end of the text
        emu.waitState(14, 30000);
        emu.release(Emu.DOWN);
    }

    @Test public void promotionItemShowsTheStandInAndReturns() throws Exception {
        start().toMainMenu();
        assertTrue("the first launch marks the item", (Boolean) emu.get("MenuScreen", "firstLaunch"));
        choose(3);
        emu.waitState(6, 5000);
        Emu.sleep(150);
        // The pixel is masked with 0xFFFFFF to drop the alpha byte before it is compared.
        assertEquals("the stand-in's white frame", 0xFFFFFF, emu.gamePixel(4, 80) & 0xFFFFFF);
        assertEquals("its black inside", 0, emu.gamePixel(60, 80) & 0xFFFFFF);
        // Byte 8 of record 1 in the MOTO1 store holds the first-launch flag.
        assertEquals("the visit clears the first-launch flag and saves it", 0, emu.record("MOTO1", 1)[8]);
        emu.tap(Emu.FIRE);
        emu.waitState(14, 10000);
        choose(3);
        emu.waitState(6, 5000);
        emu.tap(Emu.SOFT_RIGHT);
        emu.waitState(14, 10000);
    }

    @Test public void quitSavesTheRecordsAndEndsTheMidlet() throws Exception {
        start().toMainMenu();
        // Down marks Hard, and back then leaves without going on, so this checks that the choice
        // is still saved at quit.
        choose(0);                         // set something saved: difficulty Hard, then back
        emu.waitState(67, 5000);
        emu.tap(Emu.DOWN);
        emu.tap(Emu.SOFT_RIGHT);
        emu.waitState(14, 5000);
        // Up from row 0 wraps to row 7, Exit.
        emu.tap(Emu.UP);                   // wraps to Exit
        emu.tap(Emu.FIRE);
        emu.waitState(15, 5000);
        // Fire on the exit prompt's first choice means No.
        emu.tap(Emu.FIRE);                 // No: back to the menu
        emu.waitState(14, 5000);
        emu.exitWithYes();
        assertEquals(-1, emu.getInt("MenuScreen", "screenState"));
        byte[] moto1 = emu.record("MOTO1", 1);
        // MOTO1 record 1 is 220 bytes long, and the difficulty sits at byte 176.
        assertEquals(220, moto1.length);
        assertEquals("difficulty saved at 176", 2, moto1[176]);
        assertNotNull("MOTO3 (mode 0 at start)", emu.record("MOTO3", 1));
    }

    @Test public void interruptionInARaceResumesIntoThePauseMenu() throws Exception {
        start().toMainMenu();
        emu.toTrackSelect(0);
        emu.tap(Emu.FIRE);
        emu.waitState(56, 20000);
        emu.press(Emu.FIRE);               // holding fire skips the start lights
        emu.waitState(54, 15000);
        emu.release(Emu.FIRE);
        // A call comes in: the phone pauses the MIDlet and shows its own screen.
        MIDletBridge.getMIDletAccess(emu.midlet).pauseApp();
        Display.getDisplay(emu.midlet).setCurrent(new Form("call"));
        Emu.waitUntil(() -> (Boolean) emu.get("GameCanvas", "paused"), 3000);
        int frames = emu.getInt("GameCanvas", "frameCount");
        Emu.sleep(300);
        assertEquals("no frames run while hidden", frames, emu.getInt("GameCanvas", "frameCount"));
        // The state stays 54 while the app is hidden. The pause menu (27) comes only with
        // startApp.
        assertEquals(54, emu.getInt("MenuScreen", "screenState"));
        MIDletBridge.getMIDletAccess(emu.midlet).startApp();   // the call ends
        emu.waitState(27, 3000);
        assertEquals("the race is kept to resume", 54, emu.getInt("MenuScreen", "pausedState"));
        // The sync lets pending display changes finish before the current screen is compared.
        emu.sync();
        assertSame("the game is shown again", emu.get("GloftMORA", "gameCanvas"), emu.current());
        emu.tap(Emu.SOFT_RIGHT);           // back = resume
        emu.waitState(54, 3000);
        int f = emu.getInt("GameCanvas", "frameCount");
        Emu.sleep(300);
        assertTrue("the game goes on", emu.getInt("GameCanvas", "frameCount") > f);
        // Minimised and restored: the game stays the current screen between the two calls.
        for (int i = 0; i < 3; i++) {
            MIDletBridge.getMIDletAccess(emu.midlet).pauseApp();
            MIDletBridge.getMIDletAccess(emu.midlet).startApp();
            emu.sync();
            emu.waitState(27, 3000);
            int g = emu.getInt("GameCanvas", "frameCount");
            Emu.sleep(300);
            assertTrue("frames run after the restore", emu.getInt("GameCanvas", "frameCount") > g);
            emu.tap(Emu.SOFT_RIGHT);
            emu.waitState(54, 3000);
        }
    }
}

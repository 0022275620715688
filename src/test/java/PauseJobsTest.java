import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 13-15: pause a single race, resume, in-race help, restart the race, leave for the main menu. */
public class PauseJobsTest extends Emu.Case {
    /** Pixel inside the pause-menu highlight bar of row r (rows 17 px apart). */
    private int barPixel(int row) { return emu.gamePixel(66, 35 + 17 * row) & 0xffffff; }

    /** Main menu -> Single race -> difficulty -> bike -> track, then hold fire to skip the start lights. */
    @Before public void toRace() throws Exception {
        start().toMainMenu();
        emu.toRace(0, 0).hold(Emu.UP, 800);
    }

    /** The highlight bar (image 16 in /7): its translucent fill over the black menu. */
    private static final int BAR = 0x303C60;

    private int raceTime() { return emu.getInt("MenuScreen", "totalRaceTime"); }

    @Test public void pauseResumeAndHelp() {
        emu.tap(Emu.SOFT_LEFT);
        emu.waitState(27, 2000);
        Emu.sleep(200);
        assertEquals("highlight bar on Resume", BAR, barPixel(0));
        int frozen = raceTime();
        Emu.sleep(500);
        assertEquals("race clock stands while paused", frozen, raceTime());

        emu.tap(Emu.FIRE);                       // row 0: resume
        emu.waitState(54, 2000);
        Emu.sleep(300);
        assertTrue("race clock runs again", raceTime() > frozen);

        emu.tap(Emu.SOFT_LEFT);
        emu.waitState(27, 2000);
        emu.tap(Emu.SOFT_RIGHT);                 // back resumes too
        emu.waitState(54, 2000);

        emu.tap(Emu.SOFT_LEFT);
        emu.waitState(27, 2000);
        for (int i = 0; i < 3; i++) emu.tap(Emu.DOWN);
        Emu.sleep(100);
        assertEquals("highlight bar on Controls", BAR, barPixel(3));
        emu.tap(Emu.FIRE);                       // row 3: help
        emu.waitState(30, 2000);
        emu.tap(Emu.SOFT_RIGHT);
        emu.waitState(27, 2000);
    }

    @Test public void restartStartsTheRaceAgainFromTheGrid() {
        assertTrue(raceTime() > 0);
        emu.tap(Emu.SOFT_LEFT);
        emu.waitState(27, 2000);
        emu.tap(Emu.DOWN);
        emu.tap(Emu.FIRE);                       // row 1: restart
        emu.waitState(28, 2000);
        emu.tap(Emu.DOWN);
        emu.tap(Emu.SOFT_LEFT);                  // Yes (soft key, so no held fire skips the lights)
        emu.waitState(56, 2000);
        Emu.sleep(500);
        assertEquals("start sequence runs again", 56, emu.state());
        assertEquals("race clock back at zero", 0, raceTime());
        assertEquals(0, Emu.intField(emu.player(), "lap"));
        emu.hold(Emu.FIRE, 300);
        emu.waitState(54, 2000);
        Emu.sleep(300);
        assertTrue("the new race runs", raceTime() > 0);
    }

    @Test public void leaveTheRaceForTheMainMenu() {
        emu.tap(Emu.SOFT_LEFT);
        emu.waitState(27, 2000);
        for (int i = 0; i < 4; i++) emu.tap(Emu.DOWN);
        emu.tap(Emu.FIRE);                       // row 4: main menu
        emu.waitState(28, 2000);
        emu.tap(Emu.DOWN);
        emu.tap(Emu.FIRE);
        emu.waitState(14, 10000);
    }
}

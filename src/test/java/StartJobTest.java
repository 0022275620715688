import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 1: start the game, answer the sound prompt and reach the main menu. */
public class StartJobTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Emu emu;

    @After public void down() { if (emu != null) emu.stop(); }

    @Test public void startReachesTheMainMenu() throws Exception {
        emu = new Emu("GloftMORA", tmp.newFolder("rms")).start();
        emu.toMainMenu();
    }
}

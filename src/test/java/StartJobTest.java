import org.junit.Test;

/** Job 1: start the game, answer the sound prompt and reach the main menu. */
public class StartJobTest extends Emu.Case {
    @Test public void startReachesTheMainMenu() throws Exception {
        start().toMainMenu();
    }
}

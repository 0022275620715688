/*
 * Acts as the MIDlet entry point: the first startApp builds and initializes the MenuScreen and
 * starts a SoundThread on its own thread, later calls only resume that screen, and destroyApp
 * calls GameCanvas.shutdown once a screen exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMORA extends MIDlet {
    public static GloftMORA instance;
    public static SoundThread soundThread = null;
    public static MenuScreen gameCanvas = null;
    
    public GloftMORA() {
        instance = this;
    }
    
	@Override
    public final void startApp() {
        if (GloftMORA.gameCanvas == null) {
            try {
                (GloftMORA.gameCanvas = new MenuScreen(this, Display.getDisplay(this))).initialize();
                GloftMORA.soundThread = new SoundThread();
                new Thread(GloftMORA.soundThread).start();
            }
            catch (Exception ex) {
                System.out.println(ex.getMessage());
                ex.printStackTrace();
            }
            return;
        }
        
        // Reached on every start after the first, such as after a pause, so the existing screen is
        // reused rather than rebuilt.
        GloftMORA.gameCanvas.resume();
	}
    
    @Override
    public final void pauseApp() {
    }
    
    @Override
    public final void destroyApp(final boolean b) {
        if (GloftMORA.gameCanvas != null) {
            GameCanvas.shutdown();
        }
    }
}

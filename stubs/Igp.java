import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the in-game promotion menu, an advertising service for other products that is
 * not rebuilt here. It shows a plain screen and closes on fire or back.
 */
public final class Igp {
    /** The promotion item is offered, so the main menu shows it and states 4 and 6 run. */
    public static boolean available = true;

    /** Code that state 6 passes for fire and for the left soft key. */
    private static final int CODE_FIRE = 25;
    /** Code that state 6 passes for the right soft key (back). */
    private static final int CODE_BACK = 26;

    /** Starts the promotion screen; the stand-in has nothing to load. */
    public static void init(String source, int language) {
    }

    /** Draws a plain screen. */
    public static void paint(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0x000000);
        g.fillRect(0, 0, 132, 176);
        g.setColor(0xFFFFFF);
        g.drawRect(4, 4, 123, 167);
    }

    /** Returns true when the player presses fire or back, so the game leaves the screen. */
    public static boolean update(int code) {
        return code == CODE_FIRE || code == CODE_BACK;
    }
}

/**
 * Stand-in for the link list of the promotion service, which is not rebuilt here. It keeps no
 * links, so no link is ever chosen and launchUrl stays null.
 */
public final class Links {
    /** The link the player chose to open, or null; the stand-in never sets it. */
    public static String launchUrl = null;

    /** Reads the link list from its source; the stand-in keeps none. */
    public static void load(Object source) {
    }
}

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Runs a MIDlet in MicroEmulator's default device, headless, in the test's JVM; one at a time.
 * Each start() loads the MIDlet's classes in a fresh MIDletClassLoader, so static state starts
 * clean; read it with get/getInt (the test's own view of those classes is a different, idle copy).
 * Record stores are files in rmsDir, so a later start() with the same dir reads them back.
 */
public final class Emu {
    /** Device key codes. Arrows: UP..RIGHT (= gameKey(Canvas.UP) ...), FIRE = select. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2,
            LEFT = -3, RIGHT = -4, STAR = 42, POUND = 35, NUM0 = 48;
    static { System.setProperty("java.awt.headless", "true"); }   // before any AWT class loads
    private static Common common;
    private static final NoUiDisplayComponent SCREEN = new NoUiDisplayComponent();

    public final String midletClass;
    public final File rmsDir;
    private final String[] resourcePath;
    private final Set<Thread> before = new HashSet<Thread>();
    public MIDlet midlet;
    private ClassLoader loader;

    /** resourcePath: extra dirs/jars for getResourceAsStream (the MIDlet's class dir is always seen). */
    public Emu(String midletClass, File rmsDir, String... resourcePath) {
        this.midletClass = midletClass;
        this.rmsDir = rmsDir;
        this.resourcePath = resourcePath;
        rmsDir.mkdirs();
    }

    private static synchronized Common common() {
        if (common == null) {
            Logger.removeAllAppenders();   // keep MIDlet System.out/err and errors, drop debug chatter
            Logger.addAppender(e -> {
                if (e.getLevel() < LoggingEvent.INFO || e.getMessage().startsWith("Loading MIDlet class")) return;
                System.out.println(e.getMessage() + (e.hasData() ? " " + e.getFormatedData() : ""));
                if (e.getThrowable() != null) e.getThrowable().printStackTrace(System.out);
            });
            common = new Common(new EmulatorContext() {
                final InputMethod im = new J2SEInputMethod();
                final DeviceDisplay dd = new J2SEDeviceDisplay(this);
                final FontManager fm = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return SCREEN; }
                public InputMethod getDeviceInputMethod() { return im; }
                public DeviceDisplay getDeviceDisplay() { return dd; }
                public FontManager getDeviceFontManager() { return fm; }
                public java.io.InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            });
        }
        return common;
    }

    /** Loads the MIDlet, runs startApp and waits until it shows a Displayable. */
    public Emu start() {
        Common c = common();
        final File dir = rmsDir;
        c.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() { return dir; }
        });
        List<String> args = new ArrayList<String>();
        for (String p : resourcePath) args.addAll(Arrays.asList("--appclasspath", p));
        String size = System.getProperty("emu.screen");   // -Demu.screen=132x176; the JVM's first start decides
        if (size != null) args.addAll(Arrays.asList("--resizableDevice", size.split("x")[0], size.split("x")[1]));
        args.add(midletClass);
        before.clear();
        before.addAll(midletThreads());   // leftovers of earlier runs are not ours to wait for
        c.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        c.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet did not start: " + midlet + " (see log above)");
        }
        loader = midlet.getClass().getClassLoader();
        waitUntil(() -> current() != null, 5000);
        return this;
    }

    /** True until the MIDlet is destroyed by stop() or by its own notifyDestroyed(). */
    public boolean running() { return midlet != null && MIDletBridge.getMIDletContext(midlet) != null; }

    /** destroyApp(true) as the phone does on exit (unless the MIDlet already exited); waits for its threads. */
    public void stop() {
        if (midlet == null) return;
        try {
            if (running()) {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
                MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            midlet = null;
        }
        long end = System.currentTimeMillis() + 3000;
        for (Set<Thread> left; !(left = midletThreads()).isEmpty(); sleep(10)) {
            if (System.currentTimeMillis() > end - 2000) {
                for (Thread t : left) t.interrupt();   // wakes a thread stuck in serviceRepaints()
            }
            if (System.currentTimeMillis() > end) {
                // The game's sound worker polls forever, as on a phone, where the VM ends with the MIDlet.
                before.addAll(left);
                break;
            }
        }
    }

    public Emu restart() { stop(); return start(); }

    /** Threads the MIDlet started (MicroEmulator turns its new Thread(..) into MIDletThread-N). */
    private Set<Thread> midletThreads() {
        Set<Thread> s = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().startsWith("MIDletThread-") && !before.contains(t)) s.add(t);
        }
        return s;
    }

    private DisplayAccess display() {
        if (!running()) throw new IllegalStateException("MIDlet is not running");
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public Displayable current() { return display().getCurrent(); }

    /** Keys reach the current Displayable's keyPressed/keyReleased on the event thread; these wait for that. */
    public void press(int keyCode) { display().keyPressed(keyCode); sync(); }
    public void release(int keyCode) { if (running()) { display().keyReleased(keyCode); sync(); } }
    public void hold(int keyCode, long ms) { press(keyCode); sleep(ms); release(keyCode); }
    /** Press for 80 ms, release, then 80 ms more so a game loop polling key state sees both. */
    public void tap(int keyCode) { hold(keyCode, 80); sleep(80); }

    /** Device key code of a Canvas game action (Canvas.UP, Canvas.FIRE, ...). */
    public static int gameKey(int action) { return DeviceFactory.getDevice().getInputMethod().getKeyCode(action); }

    /** Returns once every event queued before it (keys, repaints) has been handled. */
    public void sync() {
        if (!running()) return;
        final boolean[] done = { false };
        Display.getDisplay(midlet).callSerially(() -> { synchronized (done) { done[0] = true; done.notifyAll(); } });
        long end = System.currentTimeMillis() + 5000;
        synchronized (done) {
            while (!done[0] && running()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("event thread dead or stuck (exception in keyPressed/paint? see log)");
                try { done.wait(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        }
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Polls cond every 10 ms; AssertionError after timeoutMs. */
    public static void waitUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            sleep(10);
        }
    }

    /** Waits until MenuScreen's screenState is `state`. */
    public Emu waitState(final int state, long timeoutMs) {
        waitUntil(() -> getInt("MenuScreen", "screenState") == state, timeoutMs);
        return this;
    }

    /** From a fresh start: answers the sound prompt with No, skips the title, and waits for the main menu. */
    public Emu toMainMenu() {
        waitState(12, 15000);
        tap(FIRE);
        waitState(13, 5000);
        tap(FIRE);
        return waitState(14, 5000);
    }

    /** MenuScreen's screenState. */
    public int state() { return getInt("MenuScreen", "screenState"); }

    /** The highlighted row or page of the current menu (MenuScreen.cursor[0]). */
    public int cursor() { return ((int[]) get("MenuScreen", "cursor"))[0]; }

    /** The player's Actor (MenuScreen.player). */
    public Object player() { return get("MenuScreen", "player"); }

    /** Types the cheat 1-3-1-7 (on the main menu it toggles cheat mode). */
    public void typeCheat() { for (char k : "1317".toCharArray()) tap(k); }

    /** Main menu, on its first row: up wraps to Exit, fire, Yes; waits until the MIDlet has ended. */
    public void exitWithYes() {
        tap(UP);
        tap(FIRE);
        waitState(15, 5000);
        tap(DOWN);                                 // Yes
        tap(FIRE);
        waitUntil(() -> !running(), 5000);
    }

    /** Main menu -> Single race -> difficulty: waits for the bike select (state 45). */
    public Emu toBikeSelect() {
        tap(FIRE);
        waitState(67, 5000).tap(FIRE);
        return waitState(45, 5000);
    }

    /** toBikeSelect, bikeRights right presses, fire: waits for the track select (state 49). */
    public Emu toTrackSelect(int bikeRights) {
        toBikeSelect();
        for (int i = 0; i < bikeRights; i++) tap(RIGHT);
        tap(FIRE);
        return waitState(49, 5000);
    }

    /** toTrackSelect, trackRights right presses, fire, fire held over the start lights: waits for the race (54). */
    public Emu toRace(int bikeRights, int trackRights) {
        toTrackSelect(bikeRights);
        for (int i = 0; i < trackRights; i++) tap(RIGHT);
        tap(FIRE);
        waitState(56, 20000).hold(FIRE, 300);
        return waitState(54, 5000);
    }

    /** Main menu -> Championship -> difficulty (down presses) -> first bike; the hub (state 60) loads next. */
    public void toChampionship(int difficultyDowns) {
        tap(DOWN);
        tap(FIRE);
        waitState(64, 3000);
        for (int i = 0; i < difficultyDowns; i++) tap(DOWN);
        tap(FIRE);
        waitState(65, 3000);
        tap(FIRE);
    }

    /**
     * Rides the laps to the player's finish with the keys, no cheat: up held (a slow ride holds it
     * one second in three) and let go near the verge, left/right steering back to the middle.
     */
    public void rideTheLaps(boolean slow) {
        int steer = 0;
        boolean up = false;
        long start = System.currentTimeMillis();
        while (!(Boolean) get("MenuScreen", "raceFinished")) {
            long t = System.currentTimeMillis() - start;
            if (t > 240000) throw new AssertionError("no finish in 4 minutes");
            int side = intField(player(), "lateralPos");
            int want = side > 30 ? LEFT : side < -30 ? RIGHT : 0;
            if (want != steer) {
                if (steer != 0) release(steer);
                if (want != 0) press(want);
                steer = want;
            }
            boolean throttle = Math.abs(side) < 120 && (!slow || t / 1000 % 3 == 0);
            if (throttle != up) {
                if (throttle) press(UP); else release(UP);
                up = throttle;
            }
            sleep(20);
        }
        if (steer != 0) release(steer);
        if (up) release(UP);
    }

    /** Waits until the player's finish timer has run out, then 300 ms more. */
    public void waitFinishTimer() {
        waitUntil(() -> intField(player(), "finishTimer") == 0, 10000);
        sleep(300);
    }

    /** From the results table: fire, the reward panel if one shows, and back to the main menu. */
    public void leaveResults() {
        tap(FIRE);
        sleep(500);
        if (state() == 63) tap(FIRE);
        waitState(14, 15000);
    }

    /** Field of an object of the MIDlet's classes (an Actor, say), public or not. */
    public static Object field(Object obj, String name) {
        try {
            Field f = obj.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Int field of an object of the MIDlet's classes. */
    public static int intField(Object obj, String name) { return ((Number) field(obj, name)).intValue(); }

    /** Sets a field of an object of the MIDlet's classes, public or not. */
    public static void setField(Object obj, String name, Object value) {
        try {
            Field f = obj.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(obj, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A class of the last started MIDlet, as its loader loaded it. */
    public Class<?> gameClass(String cls) {
        try { return Class.forName(cls, true, loader); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Calls the static method `name` of a class of the MIDlet, public or not. */
    public Object call(String cls, String name, Object... args) {
        try {
            for (Method m : gameClass(cls).getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(cls + "." + name);
    }

    /** Static field of the last started MIDlet's classes, e.g. get("MenuScreen", "screenState"); works after stop() too. */
    public Object get(String cls, String field) {
        try { return staticField(cls, field).get(null); } catch (Exception e) { throw new RuntimeException(e); }
    }
    public int getInt(String cls, String field) { return ((Number) get(cls, field)).intValue(); }
    public void set(String cls, String field, Object value) {
        try { staticField(cls, field).set(null, value); } catch (Exception e) { throw new RuntimeException(e); }
    }
    private Field staticField(String cls, String field) throws Exception {
        Field f = gameClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }

    /** Record `id` of a store in rmsDir, read through javax.microedition.rms; null if the store is absent. */
    public byte[] record(String store, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try { return rs.getRecord(id); } finally { rs.closeRecordStore(); }
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** What the player sees: the device screen (176x220 full-screen canvas; 0xAARRGGBB). */
    public Image screenImage() { return SCREEN.getDisplayImage(); }
    public int screenPixel(int x, int y) { return pixel(screenImage(), x, y); }

    /** Pixels of a rectangle of the game's 132x176 picture, which is centred on the device screen. */
    public int[] gameRegion(int x, int y, int w, int h) {
        Image img = screenImage();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, (img.getWidth() - 132) / 2 + x, (img.getHeight() - 176) / 2 + y, w, h);
        return px;
    }

    /** Pixel (x, y) of the game's picture. */
    public int gamePixel(int x, int y) { return gameRegion(x, y, 1, 1)[0]; }

    /** Pixel of any lcdui Image, e.g. pixel((Image) emu.get("MenuScreen", "backgroundImage"), x, y). */
    public static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    /** Base of the test classes: fresh records for each test, and the game stopped after it. */
    public abstract static class Case {
        @Rule public TemporaryFolder tmp = new TemporaryFolder();
        protected Emu emu;

        /** Starts the game (GloftMORA) with its records in a fresh folder. */
        protected Emu start() throws Exception { return emu = new Emu("GloftMORA", tmp.newFolder("rms")).start(); }

        @After public void down() { if (emu != null) emu.stop(); }
    }
}

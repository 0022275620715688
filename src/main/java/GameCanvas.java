import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Base of the game screen. It owns the game thread, which calls {@link #runFrame()} once per frame, the
 * off-screen 132x176 picture everything draws into, the key states, the resource archives, the
 * text table, the record stores and the fixed-point maths (Q12: 4096 = 1.0; a full turn is 2048
 * angle units).
 */
public abstract class GameCanvas extends Canvas implements Runnable {
    /** Width of the game picture in pixels. */
    private static final int SCREEN_WIDTH = 132;
    /** Height of the game picture in pixels. */
    private static final int SCREEN_HEIGHT = 176;
    /** Shortest frame in milliseconds; the thread sleeps away the rest of a faster frame. */
    private static final int MIN_FRAME_MS = 50;
    /** Number of action numbers: 0 (other keys), 1-4 directions, 5 fire, 6-15 digits, 16 *, 17 #, 18-19 soft keys. */
    private static final int ACTION_COUNT = 20;
    /** Angle units in a full turn. */
    private static final int FULL_TURN = 2048;

    /** Graphics of the off-screen picture; everything is drawn through it. */
    public static Graphics graphics;
    /** True while the canvas is hidden; the loop does not run frames then. */
    public static boolean paused;
    /** Raised when the canvas is shown again or the MIDlet resumes; MenuScreen reads and clears it. */
    public static boolean resumed;
    /** Start of the current frame, written by MenuScreen; the loop measures elapsedMs from it. */
    public static long lastFrameTime;
    /** Milliseconds since lastFrameTime, measured before each frame (MenuScreen caps it at 819). */
    public static int elapsedMs;
    /** Running total of elapsedMs in milliseconds, advanced by MenuScreen. */
    public static int totalTime;
    /** Frame counter, advanced by MenuScreen. */
    public static int frameCount;
    /** Per action: -1 went down this frame, 1 held from an earlier frame, 0 up. */
    public static int[] keyStates = new int[ACTION_COUNT];
    /** What the link list is read from: the MIDlet. */
    public static Object linkSource;
    /** Entries read by loadPackData, by entry number from its first argument. */
    public static byte[][] packData;
    /** First value given to setHeading at the last race reset. */
    public static int startHeading;
    /** Second value given to setHeading at the last race reset. */
    public static int startHeadingLimit;

    /** The one canvas, for the static frame and exit helpers. */
    private static GameCanvas instance;
    /** The MIDlet that owns the canvas. */
    private static MIDlet midlet;
    /** The display the canvas is put on. */
    private static Display display;
    /** The off-screen picture that lasts from frame to frame. */
    private static Image screenImage;
    /** The game thread. */
    private static Thread gameThread;
    /** True while the game thread should keep running. */
    private static volatile boolean running;

    /** Keys physically down, set by the event thread. */
    private static final boolean[] keyDown = new boolean[ACTION_COUNT];
    /** Presses not yet seen by a frame, set by the event thread. */
    private static final boolean[] keyLatch = new boolean[ACTION_COUNT];
    /** Lock for keyDown and keyLatch. */
    private static final Object keyLock = new Object();

    /** Current archive of each thread that has one open, by Thread. Guarded by archiveLock. */
    private static final Hashtable archives = new Hashtable();
    /** Lock for all archive reads. */
    private static final Object archiveLock = new Object();
    /** The archive readEntry uses when the calling thread has none open: the sound pack. */
    private static final String SOUND_PACK = "/5";

    /** The loaded text table. */
    private static String[] strings;

    /** Sine of each angle unit, Q12. */
    private static final int[] SINE = new int[FULL_TURN];
    /** Source of randomInt. */
    private static final Random random = new Random();

    static {
        for (int i = 0; i < FULL_TURN; i++) {
            SINE[i] = (int) Math.floor(Math.sin(i * (2.0 * Math.PI / FULL_TURN)) * 4096.0 + 0.5);
        }
    }

    /**
     * Builds the canvas and its off-screen picture.
     *
     * @param midlet the MIDlet (a {@link MIDlet})
     * @param display its display (a {@link Display})
     */
    public GameCanvas(Object midlet, Object display) {
        GameCanvas.instance = this;
        GameCanvas.midlet = (MIDlet) midlet;
        GameCanvas.display = (Display) display;
        GameCanvas.linkSource = midlet;
        screenImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics = screenImage.getGraphics();
    }

    /** One frame of the game: update and draw. Called by the game thread once per frame. */
    public abstract void runFrame() throws Exception;

    /** Puts the canvas on the display in full screen and starts the game thread. */
    public void initialize() throws Exception {
        setFullScreenMode(true);
        display.setCurrent(this);
        lastFrameTime = System.currentTimeMillis();
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Shows the canvas again after a pause and marks the interruption for MenuScreen. Setting the
     * canvas that is already current would queue a hideNotify for it after its showNotify.
     */
    public void resume() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        paused = false;
        resumed = true;
    }

    /** Stops the game thread and closes every open archive. Safe to call more than once. */
    public static void shutdown() {
        running = false;
        Thread thread = gameThread;
        gameThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        synchronized (archiveLock) {
            Enumeration open = archives.elements();
            while (open.hasMoreElements()) {
                ((Archive) open.nextElement()).close();
            }
            archives.clear();
        }
    }

    /** Ends the MIDlet. */
    public static void exitApp() {
        shutdown();
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    /** Asks the platform to open url; a refusal is only logged. */
    public static void launchBrowser(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            log("launchBrowser: " + e);
        }
    }

    /** Prints a debug line. */
    public static void log(String message) {
        System.out.println(message);
    }

    /** Fails with message when cond is false. */
    public static void checkRange(boolean cond, String message) {
        if (!cond) {
            throw new IllegalStateException(message);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Frame loop
    // ------------------------------------------------------------------------------------------

    /** The game thread: measures the frame time, takes in the keys and runs one frame of runFrame(). */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (paused) {
                sleep(MIN_FRAME_MS);
                continue;
            }
            long elapsed = start - lastFrameTime;
            if (elapsed < 0) {
                elapsed = 0;
            } else if (elapsed > 60000) {
                elapsed = 60000;
            }
            elapsedMs = (int) elapsed;
            latchKeys();
            try {
                runFrame();
            } catch (Throwable t) {
                log("frame: " + t);
                t.printStackTrace();
            }
            long spent = System.currentTimeMillis() - start;
            sleep(spent < MIN_FRAME_MS ? MIN_FRAME_MS - spent : 1);
        }
    }

    /** Sleeps ms milliseconds, ignoring interrupts. */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Shows the off-screen picture now. */
    public static void flushFrame() {
        GameCanvas canvas = instance;
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /** Draws the off-screen picture, centred, with black around it. */
    protected void paint(Graphics g) {
        int x = (getWidth() - SCREEN_WIDTH) / 2;
        int y = (getHeight() - SCREEN_HEIGHT) / 2;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x > 0 || y > 0) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        g.drawImage(screenImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The canvas became visible: frames run again and MenuScreen sees an interruption. */
    protected void showNotify() {
        paused = false;
        resumed = true;
    }

    /** The canvas was hidden: frames stop and held keys are let go. */
    protected void hideNotify() {
        paused = true;
        synchronized (keyLock) {
            for (int i = 0; i < ACTION_COUNT; i++) {
                keyDown[i] = false;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Keys
    // ------------------------------------------------------------------------------------------

    /** Records a press of the action the key stands for. */
    protected void keyPressed(int keyCode) {
        int action = actionOf(keyCode);
        synchronized (keyLock) {
            keyDown[action] = true;
            keyLatch[action] = true;
        }
    }

    /** Records the release of the action the key stands for. */
    protected void keyReleased(int keyCode) {
        int action = actionOf(keyCode);
        synchronized (keyLock) {
            keyDown[action] = false;
        }
    }

    /**
     * Maps a device key code to an action number: 1-4 up, down, left, right; 5 fire; 6-15 the
     * digits 0-9; 16 *; 17 #; 18 left soft key; 19 right soft key; 0 any other key.
     */
    private int actionOf(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 16;
            case KEY_POUND:
                return 17;
            case -6:
            case -21:
                return 18;
            case -7:
            case -22:
                return 19;
            case -5:
            case -20:
                return 5;
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 3;
            case -4:
                return 4;
            default:
                break;
        }
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (gameAction) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            default:
                return 0;
        }
    }

    /** Takes the presses that came in since the last frame into keyStates as "went down". */
    private static void latchKeys() {
        synchronized (keyLock) {
            for (int i = 0; i < ACTION_COUNT; i++) {
                if (keyLatch[i]) {
                    keyLatch[i] = false;
                    keyStates[i] = -1;
                } else if (keyStates[i] < 0) {
                    // A frame that returned before updateKeyStates saw this press already.
                    keyStates[i] = keyDown[i] ? 1 : 0;
                }
            }
        }
    }

    /** End of frame: a key still down counts as held from now on, a released one as up. */
    public static void updateKeyStates() {
        synchronized (keyLock) {
            for (int i = 0; i < ACTION_COUNT; i++) {
                keyStates[i] = keyDown[i] ? 1 : 0;
            }
        }
    }

    /** Forgets every press and held state, so nothing pressed so far is read again. */
    public static void resetKeys() {
        synchronized (keyLock) {
            for (int i = 0; i < ACTION_COUNT; i++) {
                keyLatch[i] = false;
                keyStates[i] = 0;
            }
        }
    }

    /** True if action went down this frame. */
    public static boolean isKeyPressed(int action) {
        return keyStates[action] < 0;
    }

    /** True if action is down, whether it went down this frame or earlier. */
    public static boolean isKeyHeld(int action) {
        return keyStates[action] != 0;
    }

    /** Forgets a press of action, so this frame does not see it again. */
    public static void clearAction(int action) {
        keyStates[action] = 0;
    }

    /** The lowest action number that went down this frame (0 = a key with no action), or -1. */
    public static int getPressedKey() {
        for (int i = 0; i < ACTION_COUNT; i++) {
            if (keyStates[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------------
    // Graphics helpers
    // ------------------------------------------------------------------------------------------

    /** Sets the drawing colour, 0xRRGGBB. */
    public static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    /** Sets the drawing colour from channels 0-255. */
    public static void setRgb(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    /**
     * Draws text with the system font. Anchor 0 means top left, and VCENTER (which MIDP's
     * drawString refuses) centres the text on y.
     */
    public static void drawString(String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= graphics.getFont().getHeight() / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
            anchor |= Graphics.TOP;
        }
        graphics.setFont(Font.getDefaultFont());
        graphics.drawString(text, x, y, anchor);
    }

    /** Fills an arc of the ellipse in the box x, y, width, height (angles in degrees). */
    public static void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /** Outlines an arc of the ellipse in the box x, y, width, height (angles in degrees). */
    public static void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /** Moves the drawing origin by dx, dy. */
    public static void panBy(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    /** Keeps the two start values of a race reset (heading and its limit). */
    public static void setHeading(int heading, int limit) {
        startHeading = heading;
        startHeadingLimit = limit;
    }

    // ------------------------------------------------------------------------------------------
    // Fixed point (Q12) and integer maths
    // ------------------------------------------------------------------------------------------

    /** Integer to Q12. */
    public static int toFixed(int value) {
        return value << 12;
    }

    /** Q12 to integer, rounding down. */
    public static int fromFixed(int value) {
        return value >> 12;
    }

    /** Q12 product, with a 64-bit intermediate. */
    public static int fixedMul(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    /** Q12 quotient, with a 64-bit intermediate. */
    public static int fixedDiv(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    /** Q12 sum. */
    public static int fixedAdd(int a, int b) {
        return a + b;
    }

    /** Q12 difference. */
    public static int fixedSub(int a, int b) {
        return a - b;
    }

    /** Absolute value. */
    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** Sine in Q12 of an angle in units of 2048 per turn. */
    public static int sin(int angle) {
        return SINE[angle & (FULL_TURN - 1)];
    }

    /** Cosine in Q12 of an angle in units of 2048 per turn. */
    public static int cos(int angle) {
        return SINE[(angle + FULL_TURN / 4) & (FULL_TURN - 1)];
    }

    /** An angle of any size (2048 per turn) as whole degrees 0-359 of one turn. */
    public static int angleToDegrees(int angle) {
        return ((angle & (FULL_TURN - 1)) * 360) / FULL_TURN;
    }

    /** Degrees to angle units (2048 per turn), rounding toward zero. Reads nothing. */
    public static int degreesToAngle(int degrees) {
        return degrees * FULL_TURN / 360;
    }

    /** A random integer from low (included) to high (excluded); low if the range is empty. */
    public static int randomInt(int low, int high) {
        if (high <= low) {
            return low;
        }
        return low + random.nextInt(high - low);
    }

    /** The indices of values, ordered by ascending value; equal values keep their order. */
    public static int[] sortedIndices(int[] values) {
        int[] order = new int[values.length];
        for (int i = 0; i < order.length; i++) {
            int j = i;
            while (j > 0 && values[order[j - 1]] > values[i]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        return order;
    }

    /** Copies length bytes from src at srcPos to dst at dstPos. */
    public static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    // ------------------------------------------------------------------------------------------
    // Archives
    // ------------------------------------------------------------------------------------------

    /**
     * One opened archive file: u16 entry count n, then n + 1 u32 entry offsets counted from the
     * end of the offset table, then the entry data; all big-endian. Reads go forward through the
     * stream; a jump back reopens it.
     */
    private static final class Archive {
        /** Resource name, e.g. "/3". */
        private final String name;
        /** The open stream. */
        private DataInputStream in;
        /** Entry offsets from the start of the data, n + 1 of them. */
        private int[] offsets;
        /** Position of the entry data in the file. */
        private int dataStart;
        /** Current read position in the file. */
        private int position;

        Archive(String name) throws IOException {
            this.name = name;
            open();
        }

        /** Opens the stream and reads the offset table. */
        private void open() throws IOException {
            InputStream stream = GameCanvas.class.getResourceAsStream(name);
            if (stream == null) {
                throw new IOException("missing resource " + name);
            }
            in = new DataInputStream(stream);
            int count = in.readUnsignedShort();
            offsets = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                offsets[i] = in.readInt();
            }
            dataStart = 2 + 4 * (count + 1);
            position = dataStart;
        }

        /** Closes the stream. */
        void close() {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
                in = null;
            }
        }

        /** Moves to the absolute file position target. */
        void seek(int target) throws IOException {
            if (target < position) {
                close();
                open();
            }
            while (position < target) {
                int skipped = (int) in.skip(target - position);
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        throw new IOException("end of " + name);
                    }
                    skipped = 1;
                }
                position += skipped;
            }
        }

        /** Moves to the start of entry n. */
        void openEntry(int n) throws IOException {
            if (n < 0 || n >= offsets.length - 1) {
                throw new IOException("no entry " + n + " in " + name);
            }
            seek(dataStart + offsets[n]);
        }

        /** The whole of entry n. */
        byte[] readEntry(int n) throws IOException {
            openEntry(n);
            byte[] data = new byte[offsets[n + 1] - offsets[n]];
            readFully(data, 0, data.length);
            return data;
        }

        int readUnsignedShort() throws IOException {
            int value = in.readUnsignedShort();
            position += 2;
            return value;
        }

        int readByte() throws IOException {
            int value = in.readByte();
            position++;
            return value;
        }

        void readFully(byte[] buffer, int offset, int length) throws IOException {
            in.readFully(buffer, offset, length);
            position += length;
        }
    }

    /** The calling thread's current archive; fails if it has none. Call with archiveLock held. */
    private static Archive current() {
        Archive archive = (Archive) archives.get(Thread.currentThread());
        if (archive == null) {
            throw new IllegalStateException("no archive open");
        }
        return archive;
    }

    /** Turns a read failure into an unchecked one, for callers that declare no exceptions. */
    private static RuntimeException readFailure(IOException e) {
        return new RuntimeException(e.toString());
    }

    /**
     * Opens archive name as the calling thread's current archive, closing the one it had. Each
     * thread has its own current archive, so the sound thread and the game thread do not disturb
     * each other.
     */
    public static void openPack(String name) {
        synchronized (archiveLock) {
            closePack();
            try {
                archives.put(Thread.currentThread(), new Archive(name));
            } catch (IOException e) {
                throw readFailure(e);
            }
        }
    }

    /** Closes the calling thread's current archive, if it has one. */
    public static void closePack() {
        synchronized (archiveLock) {
            Archive archive = (Archive) archives.remove(Thread.currentThread());
            if (archive != null) {
                archive.close();
            }
        }
    }

    /** Positions the current archive at the start of entry n. */
    public static void openEntry(int n) {
        synchronized (archiveLock) {
            try {
                current().openEntry(n);
            } catch (IOException e) {
                throw readFailure(e);
            }
        }
    }

    /** Next unsigned big-endian 16-bit value (0-65535) of the current archive. */
    public static int readShort() {
        synchronized (archiveLock) {
            try {
                return current().readUnsignedShort();
            } catch (IOException e) {
                throw readFailure(e);
            }
        }
    }

    /** Next byte of the current archive, signed (-128 to 127). */
    public static int readByte() {
        synchronized (archiveLock) {
            try {
                return current().readByte();
            } catch (IOException e) {
                throw readFailure(e);
            }
        }
    }

    /** Skips count bytes of the current archive. */
    public static void skip(int count) {
        synchronized (archiveLock) {
            Archive archive = current();
            try {
                archive.seek(archive.position + count);
            } catch (IOException e) {
                throw readFailure(e);
            }
        }
    }

    /** Reads length bytes of the current archive into buffer at offset. */
    public static void readBytes(byte[] buffer, int offset, int length) {
        synchronized (archiveLock) {
            try {
                current().readFully(buffer, offset, length);
            } catch (IOException e) {
                throw readFailure(e);
            }
        }
    }

    /**
     * The whole of entry n of the calling thread's current archive. A thread with no archive open
     * gets entry n of the sound pack.
     */
    public static byte[] readEntry(int n) {
        synchronized (archiveLock) {
            Archive archive = (Archive) archives.get(Thread.currentThread());
            try {
                if (archive != null) {
                    return archive.readEntry(n);
                }
                Archive sounds = new Archive(SOUND_PACK);
                try {
                    return sounds.readEntry(n);
                } finally {
                    sounds.close();
                }
            } catch (IOException e) {
                throw readFailure(e);
            }
        }
    }

    /** Reads entries first to last of archive name into packData, leaving the current archive alone. */
    public static void loadPackData(String name, int first, int last) throws IOException {
        synchronized (archiveLock) {
            Archive archive = new Archive(name);
            try {
                byte[][] data = new byte[last - first + 1][];
                for (int i = first; i <= last; i++) {
                    data[i - first] = archive.readEntry(i);
                }
                packData = data;
            } finally {
                archive.close();
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Text
    // ------------------------------------------------------------------------------------------

    /**
     * Makes entry pack of archive name the text table: u16 count, then per string a u16 byte
     * length and UTF-8 bytes. String id is the id-th string. The current archive is left alone.
     */
    public static void loadTextPack(String name, int pack) throws IOException {
        byte[] data;
        synchronized (archiveLock) {
            Archive archive = new Archive(name);
            try {
                data = archive.readEntry(pack);
            } finally {
                archive.close();
            }
        }
        int count = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        String[] table = new String[count];
        int position = 2;
        for (int i = 0; i < count; i++) {
            int length = ((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF);
            table[i] = new String(data, position + 2, length, "UTF-8");
            position += 2 + length;
        }
        strings = table;
    }

    /** String id of the loaded text table, or "" if there is no such string. */
    public static String getString(int id) {
        String[] table = strings;
        if (table == null || id < 0 || id >= table.length) {
            return "";
        }
        return table[id];
    }

    // ------------------------------------------------------------------------------------------
    // Record stores
    // ------------------------------------------------------------------------------------------

    /** The record of store name, or null if the store does not exist or is empty. */
    public static byte[] loadRecord(String name) throws RecordStoreException {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            try {
                if (!records.hasNextElement()) {
                    return null;
                }
                return records.nextRecord();
            } finally {
                records.destroy();
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /** Makes data the one record of store name, creating the store if needed. */
    public static void saveRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            int id = records.hasNextElement() ? records.nextRecordId() : -1;
            records.destroy();
            if (id < 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}

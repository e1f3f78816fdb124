import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import app.ads.overlay.AppState;
import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MIDlet {@code MIDletEntry} headless and in-process in MicroEmulator 2.0.4 and drives it like a player.
 * All methods are static; call {@link #stop()} in {@code @After}. The in-memory record store survives {@link #stop()}
 * and the next {@link #start(String...)} in the same JVM (i.e. within one test class, surefire forks per class).
 */
public final class TestHarness {
    /** Key codes of MicroEmulator's default device (ButtonDetaultDeviceKeyCodes); getGameAction maps the last five. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * Used both to launch the MIDlet and to recognise it in midlet().
     */
    public static final String MIDLET_CLASS = "MIDletEntry";
    /**
     * Longest wait for the event thread to handle one queued call.
     */
    private static final long EVENT_TIMEOUT_MS = 5000;

    /** URLs the MIDlet passed to platformRequest since the last start (answered false = "no need to exit"). */
    public static final List<String> platformRequests = new CopyOnWriteArrayList<>();
    /** Since the last start: emulator errors and exceptions that escaped any thread (a throwing key handler kills the event thread). */
    public static final List<String> errors = new CopyOnWriteArrayList<>();

    private static EmulatorContext context;
    private static RecordStoreManager recordStores;

    private TestHarness() { }

    /**
     * (Re)starts MIDletEntry with "--usesystemclassloader --rms memory" + extraArgs (e.g. "--propertiesjad", path) and
     * returns after startApp returned. The device is kept from the previous start unless --device/--resizableDevice is given.
     */
    public static synchronized void start(String... extraArgs) {
        // A running MIDlet is destroyed before a new one starts.
        stop();
        // init runs once per JVM. Running it again would add a second Message listener and every
        // error would be recorded twice.
        if (context == null) init();
        errors.clear();
        platformRequests.clear();
        Common emulator = new Common(context);                 // fresh Common (fresh jad/args) ...
        if (recordStores != null) emulator.setRecordStoreManager(recordStores); // ... same RMS: initParams keeps a set one
        // --usesystemclassloader makes the MIDlet's classes the same ones the tests reach, so
        // AppState's statics are shared.
        List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory"));
        args.addAll(Arrays.asList(extraArgs));
        args.add(MIDLET_CLASS);
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Kept so the next start and clearRecordStores work on the same in-memory records.
        recordStores = emulator.getRecordStoreManager();
        emulator.initMIDlet(true);                             // constructs the MIDlet and calls startApp on this thread
        // Constructor and startApp failures are only reported through Message, so a missing MIDlet
        // is the sign of failure.
        if (midlet() == null) Assert.fail(MIDLET_CLASS + " did not start; emulator errors: " + errors);
        // Lets the events queued by startApp be handled before the test goes on.
        sync();
    }

    /** Stops MIDletEntry like the system would: destroyApp(true), then its Display's event thread and timer are cancelled. */
    public static synchronized void stop() {
        MIDlet m = midlet();
        // Does nothing when no MIDletEntry runs, so stop may be called any number of times.
        if (m == null) return;
        try { MIDletBridge.getMIDletAccess(m).destroyApp(true); } catch (Exception e) { throw new AssertionError("destroyApp failed", e); }
    }

    public static void restart(String... extraArgs) { stop(); start(extraArgs); }
    /** Forget all records (the next start begins with an empty in-memory RMS). */
    public static synchronized void clearRecordStores() { if (recordStores != null) recordStores.deleteStores(); }

    /** The running MIDletEntry, or null (not started, stopped, or it called notifyDestroyed itself). */
    public static MIDlet midlet() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Only a MIDletEntry counts. Anything else, or none, gives null.
        return m != null && m.getClass().getName().equals(MIDLET_CLASS) ? m : null;
    }

    public static boolean isRunning() { return midlet() != null; }
    // ---- input as a player (queued to the MIDlet's event thread; each call waits until it has been handled) ----

    public static void keyPress(int keyCode) { keyDown(keyCode); keyUp(keyCode); }
    public static void keyDown(int keyCode) { display().keyPressed(keyCode); sync(); }
    public static void keyUp(int keyCode) { display().keyReleased(keyCode); sync(); }

    /**
     * Press and release hit the same point, and one sync follows both.
     */
    public static void tap(int x, int y) { display().pointerPressed(x, y); display().pointerReleased(x, y); sync(); }

    public static void drag(int x1, int y1, int x2, int y2) {
        DisplayAccess d = display();
        d.pointerPressed(x1, y1); sync();
        for (int i = 1; i <= 5; i++) {                         // consecutive drags are merged by the dispatcher: sync each
            // Five equal steps. For example, y1 = 100 and y2 = 40 give 88, 76, 64, 52, 40.
            d.pointerDragged(x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5); sync();
        }
        d.pointerReleased(x2, y2); sync();
    }

    /** Commands added to the current Displayable (TextBox, Form, Canvas...). */
    @SuppressWarnings("unchecked")
    public static List<Command> commands() {
        Displayable current = currentDisplayable();
        Assert.assertNotNull("no current Displayable", current);
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands"); // package-private in MicroEmulator
            m.setAccessible(true);
            // A copy, so callers cannot change the Displayable's own list.
            return new ArrayList<>((List<Command>) m.invoke(current));
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Fires the current Displayable's command with this label (what a soft key does on a device). */
    public static void pressCommand(String label) {
        List<String> labels = new ArrayList<>();
        for (Command c : commands()) {
            // The first command whose short or long label matches is fired.
            if (label.equals(c.getLabel()) || label.equals(c.getLongLabel())) { commandAction(c, currentDisplayable()); return; }
            labels.add(c.getLabel());
        }
        Assert.fail("no command '" + label + "' on " + currentDisplayable() + ", only " + labels);
    }

    /** Delivers the command to the Displayable's CommandListener on the event thread and waits for it. */
    public static void commandAction(Command c, Displayable d) {
        DisplayAccess display = display();
        // callSerially runs the listener on the event thread, as a real command would.
        display.getDisplay().callSerially(() -> display.commandAction(c, d));
        sync();
    }

    // ---- observing ----

    public static Displayable currentDisplayable() {
        // Every step may be null before start, after exit, or before the Display exists.
        MIDletAccess access = midlet() == null ? null : MIDletBridge.getMIDletAccess(midlet());
        DisplayAccess d = access == null ? null : access.getDisplayAccess();
        return d == null ? null : d.getCurrent();
    }

    public static Dimension canvasSize() {
        Displayable d = currentDisplayable();
        Assert.assertTrue("current Displayable is not a Canvas: " + d, d instanceof Canvas);
        return new Dimension(d.getWidth(), d.getHeight());
    }

    /** Paints the current Displayable into a fresh MIDP image on the event thread (no other event runs meanwhile). */
    public static Image screenshot() {
        DisplayAccess display = display();
        Displayable d = display.getCurrent();
        Assert.assertNotNull("nothing on screen", d);
        Image image = Image.createImage(d.getWidth(), d.getHeight());
        // Painting on the event thread keeps it from interleaving with key or pointer handling.
        onEventThread(() -> display.paint(image.getGraphics()));
        return image;
    }

    /** 0xAARRGGBB of the pixel at (x, y) of a fresh screenshot. */
    public static int pixel(int x, int y) { return pixel(screenshot(), x, y); }
    public static int pixel(Image image, int x, int y) { int[] argb = new int[1]; image.getRGB(argb, 0, 1, x, y, 1, 1); return argb[0]; }

    /** Writes a fresh screenshot as PNG (for developers to look at). */
    public static void saveScreenshot(File png) {
        Image image = screenshot();
        int w = image.getWidth(), h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, argb, 0, w);
        // getAbsoluteFile gives a bare file name a parent directory to create.
        if (png.getAbsoluteFile().getParentFile() != null) png.getAbsoluteFile().getParentFile().mkdirs();
        try { ImageIO.write(out, "png", png); } catch (IOException e) { throw new AssertionError(e); }
    }

    // ---- timing ----

    /** Polls cond every 20 ms; fails the test after timeoutMs. */
    public static void waitUntil(BooleanSupplier cond, long timeoutMs) { waitUntil("condition", cond, timeoutMs); }
    public static void waitUntil(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked once more after each 20 ms sleep. The failure is raised only
        // when it is still false after the deadline.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) Assert.fail("timed out after " + timeoutMs + " ms waiting for " + what
                    + (errors.isEmpty() ? "" : "; errors: " + errors));
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        // The interrupt flag is restored before the test fails.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new AssertionError(e); }
    }

    /** Waits until every event queued so far (keys, pointer, setCurrent, repaints) has been handled. */
    public static void sync() {
        // Does nothing while no MIDlet or no Display exists, so it can follow an exit.
        if (midlet() != null && MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess() != null) onEventThread(() -> { });
    }

    /** Waits until the engine shows the view (after the splash, no switch pending). */
    public static void shows(int view) {
        waitUntil("view " + view, () -> AppState.ready && AppState.splashImage == null
                && AppState.currentViewId() == view && AppState.pendingViewId == AppState.NONE, 10000);
    }

    /** The y of the middle of the main list's row i. */
    public static int row(int i) {
        // 20 px below the top of row i. For example, sz-menu-y 100, sz-menu-h 40 and i = 2 give
        // 200.
        return AppState.getInt("sz-menu-y", 0) + i * AppState.getInt("sz-menu-h", 0) + 20;
    }

    // ---- internals ----

    private static DisplayAccess display() {
        Assert.assertNotNull(MIDLET_CLASS + " is not running", midlet());
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
        Assert.assertNotNull(MIDLET_CLASS + " has no Display yet", d);
        return d;
    }

    /** Runs r on the MIDlet's event thread after everything queued before it; returns early if the MIDlet goes away. */
    private static void onEventThread(Runnable r) {
        // The MIDlet is remembered, so its destruction or replacement ends the wait.
        MIDlet m = midlet();
        CountDownLatch done = new CountDownLatch(1);
        // finally releases the latch even when r throws.
        display().getDisplay().callSerially(() -> { try { r.run(); } finally { done.countDown(); } });
        long end = System.currentTimeMillis() + EVENT_TIMEOUT_MS;
        try {
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                if (midlet() != m) return;                     // destroyed meanwhile (e.g. notifyDestroyed): queue is gone
                if (System.currentTimeMillis() > end) Assert.fail("MIDlet event thread did not respond within "
                        + EVENT_TIMEOUT_MS + " ms (busy or dead); errors: " + errors);
            }
        } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private static void init() {
        // Must be set before any AWT class initialises.
        System.setProperty("java.awt.headless", "true");
        // Records exceptions from any thread. One thrown on the event thread kills it, and the
        // next sync then times out.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { errors.add("uncaught in " + t.getName() + ": " + e); e.printStackTrace(); });
        Message.addListener((level, title, text, e) -> {   // startApp/constructor failures are reported here, not thrown
            if (level == Message.ERROR) errors.add(title + ": " + text + (e == null ? "" : " (" + e + ")"));
        });
        context = new EmulatorContext() {                      // same as org.microemu.app.Headless's context
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                // Resources come from the running MIDlet's class, or from the harness's class
                // before one exists.
                return (m != null ? m.getClass() : TestHarness.class).getResourceAsStream(name);
            }
            // Every URL is recorded. false tells the MIDlet it need not exit.
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
    }
}

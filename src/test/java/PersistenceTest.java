import static org.junit.Assert.*;

import app.ads.overlay.AppState;
import app.entity.BoardScene;
import app.entity.FrameTimer;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The saved game, the settings and the nickname, kept across a restart (the record store stays). */
public class PersistenceTest {
    /** Display.vibrate durations since the last start (MicroEmulator's device does not vibrate). */
    static final List<Integer> vibrations = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        TestHarness.stop();
    }

    /** (Re)starts the MIDlet and waits for the main view. */
    static void restart() {
        // --resizableDevice gives every start a fresh device, so the proxy below never wraps an
        // earlier proxy.
        TestHarness.restart("--resizableDevice", "360", "640");
        TestHarness.waitUntil("the main view", () -> AppState.ready && AppState.currentViewId() == 1, 10000);
        Device device = DeviceFactory.getDevice();
        vibrations.clear();
        // The device is replaced by a proxy that records each vibrate duration and passes every
        // call through to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (p, m, a) -> {
                    if (m.getName().equals("vibrate")) vibrations.add((Integer) a[0]);
                    return m.invoke(device, a);
                }));
    }

    /** Selects a row of the list by keys (from the first row) and waits until the view is built. */
    static void select(int row, int view) {
        for (int i = 0; i < row; i++) TestHarness.keyPress(TestHarness.DOWN);
        TestHarness.keyPress(TestHarness.FIRE);
        // pendingViewId must be NONE too, or a view switch could still be under way.
        TestHarness.waitUntil("view " + view, () -> AppState.currentViewId() == view && AppState.pendingViewId == AppState.NONE, 5000);
        synchronized (AppState.midlet.inputLock) { }      // the frame building the view is over
        TestHarness.sync();                                // and its setCurrent (the text box)
    }

    /**
     * Walks up the superclasses for a declared field. Passing a Class reaches a static field. A
     * non-null value is set before it is read back, so a field can never be set to null.
     * NoSuchFieldException is thrown once Object has been searched.
     */
    static Object field(Object o, String name, Object value) throws Exception {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                if (value != null) f.set(o, value);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** The game view's board (a GameScreen). */
    static BoardScene board() throws Exception {
        // Same path as the game's own view: AppState.view, items[0], board.
        Object[] items = (Object[]) field(field(AppState.class, "view", null), "items", null);
        return (BoardScene) field(items[0], "board", null);
    }

    static FrameTimer countdown(BoardScene b) throws Exception {
        for (Object t : (Vector<?>) field(b, "animations", null))
            if (t.getClass().getSimpleName().equals("CountdownTimer")) return (FrameTimer) t;
        throw new AssertionError("no countdown");
    }

    static int[] cubes(BoardScene b) {
        // One entity id per cell, so two boards can be compared cell by cell.
        int[] kinds = new int[b.getCellCount()];
        for (int i = 0; i < kinds.length; i++) kinds[i] = b.getCell(i).getEntityId();
        return kinds;
    }

    @Test
    public void runningGameIsResumedAfterRestartUntilItEnds() throws Exception {
        TestHarness.clearRecordStores();
        restart();
        assertNull("no Resume row", AppState.getProperty("game.resume"));
        select(0, 2);                                      // New game
        BoardScene game = board();
        game.addScore(150);
        field(game, "level", 3);
        countdown(game).setFrame(200);                     // 100 s left
        // the background save (AutoSaver, at most every 10 s), still in the game view
        TestHarness.waitUntil("the background save", () -> AppState.loadBytes("game_cache", 1) != null, 15000);
        int[] saved = cubes(game);
        int timeLeft = (Integer) field(game, "secondsLeft", null);

        restart();
        assertEquals("true", AppState.getProperty("game.resume"));
        select(0, 2);                                      // Resume, now the first row
        BoardScene resumed = board();
        assertArrayEquals(saved, cubes(resumed));
        assertEquals(150, resumed.getScore());
        assertEquals(3, field(resumed, "level", null));
        // The resumed countdown may run a little. Time left must be within 3 s below the saved
        // value; for example, saved 100 allows 97..100.
        TestHarness.sleep(100);
        int left = (Integer) field(resumed, "secondsLeft", null);
        assertTrue("time left " + left + ", saved " + timeLeft, left <= timeLeft && left >= timeLeft - 3);

        countdown(resumed).setFrame(1000);                 // time is up: the ended game is no longer saved
        TestHarness.waitUntil("the game-over view", () -> AppState.currentViewId() == 3, 10000);
        // The ended game's record is removed and game.resume is reset to "".
        assertNull(AppState.loadBytes("game_cache", 1));
        assertEquals("", AppState.getProperty("game.resume"));
    }

    @Test
    public void soundAndVibrationAreKeptAfterRestart() {
        TestHarness.clearRecordStores();
        restart();
        select(3, 4);                                      // Settings
        // Sound off changes sound.item-select to "2".
        select(1, 4);                                      // Sound off
        assertEquals("2", AppState.getProperty("sound.item-select"));
        // No vibration has happened since the restart.
        assertTrue(vibrations.isEmpty());
        select(2, 4);                                      // Vibration on (the view is built anew, from row 0)
        // Turning vibration on vibrates once for 1000 ms.
        assertEquals("[1000]", vibrations.toString());

        restart();
        assertEquals("off", AppState.getProperty("sys.sound"));
        assertEquals("on", AppState.getProperty("sys.vibration"));
        assertEquals("2", AppState.getProperty("sound.item-select"));
        int h = AppState.getInt("sz-menu-h", 0);           // a tap on Settings: the item-select feedback vibrates
        // y is the middle of row 3 (Settings). For example, sz-menu-y 100 and sz-menu-h 40 give
        // 100 + 120 + 20 = 240.
        TestHarness.tap(AppState.getInt("sz-menu-x", 0) + 10, AppState.getInt("sz-menu-y", 0) + 3 * h + h / 2);
        // The list was cleared at restart, so this is the item-select feedback alone: one 100 ms
        // vibration.
        assertEquals("[100]", vibrations.toString());
    }

    @Test
    public void nicknameIsStoredAndKeptAfterRestart() {
        TestHarness.clearRecordStores();
        restart();
        select(2, 5);                                      // Nickname
        TextBox box = (TextBox) TestHarness.currentDisplayable();
        assertEquals("Nickname", box.getTitle());
        // The nickname is limited to 12 characters.
        assertEquals(12, box.getMaxSize());
        box.setString("Bob");
        TestHarness.pressCommand("OK");
        TestHarness.waitUntil("the main view", () -> AppState.currentViewId() == 1, 5000);
        // After OK the Canvas is current again, not the text box.
        assertTrue(TestHarness.currentDisplayable() instanceof Canvas);

        restart();
        assertEquals("Bob", AppState.getProperty("hs.nickname"));
        select(2, 5);
        assertEquals("Bob", ((TextBox) TestHarness.currentDisplayable()).getString());
    }

    @Test
    public void emptyOrCancelledNicknameIsNotStored() {
        TestHarness.clearRecordStores();
        restart();
        select(2, 5);
        TextBox box = (TextBox) TestHarness.currentDisplayable();
        TestHarness.pressCommand("OK");                    // empty: refused, the text box stays
        // Leaves time for a refused OK to have any effect before the same box is checked.
        TestHarness.sleep(200);
        assertSame(box, TestHarness.currentDisplayable());
        box.setString("Al");
        // Back discards the typed "Al". The nickname stays "", not null.
        TestHarness.pressCommand("Back");                  // Cancel
        TestHarness.waitUntil("the main view", () -> AppState.currentViewId() == 1, 5000);
        assertEquals("", AppState.getProperty("hs.nickname"));
    }
}

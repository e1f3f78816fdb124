/*
 * JUnit tests that drive the running MIDlet through TestHarness on a 360 by 640 resizable device.
 * They cover the Extras view, sound playback and the screen shown when the display is turned. Each
 * test starts from cleared record stores at view 1. The helpers press keys, expect a view, wait
 * for a status text and read the last platform request. The sound checks read MicroEmulator's
 * private player list by reflection, and turn resizes the emulated display and tells the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.ads.overlay.AppState;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** The Extras view (facebook button, option selector, design items), sounds, the orientation screen. */
public class ExtrasTest {
    /**
     * Base of the facebook button's URL; in connect mode the button opens this base followed by
     * "/connect".
     */
    private static final String FB = "http://localhost:8093/facebook";

    @Before
    public void start() {
        // Cleared record stores mean no saved game, so the main list starts without a Resume row.
        TestHarness.clearRecordStores();
        TestHarness.start("--resizableDevice", "360", "640");
        TestHarness.shows(1);
    }

    @After
    public void stop() {
        TestHarness.stop();
    }

    private static void keys(int... codes) {
        for (int code : codes)
            TestHarness.keyPress(code);
    }

    /**
     * Presses the keys in order, then expects the given view through TestHarness.shows.
     */
    private static void go(int view, int... codes) {
        keys(codes);
        TestHarness.shows(view);
    }

    /**
     * Row 4 of the main list opens view 9. input.mode is set only once the option selector is
     * built, so the wait keeps checks off a half-built view.
     */
    private static void openExtras() {
        TestHarness.tap(180, TestHarness.row(4));
        TestHarness.shows(9);
        TestHarness.waitUntil("the selector built", () -> AppState.getProperty("input.mode") != null, 2000);
    }

    private static void status(String text) {
        TestHarness.waitUntil("status '" + text + "'", () -> text.equals(AppState.getStatusText()), 2000);
    }

    /**
     * The most recent request, which each check compares against a single expected URL.
     */
    private static String lastUrl() {
        return TestHarness.platformRequests.get(TestHarness.platformRequests.size() - 1);
    }

    @Test
    public void theFacebookButtonOpensItsUrlAndInConnectModeTheConnectUrlUntilConnected() {
        openExtras();
        status("Facebook");                             // the hovered first row
        // Fire on the hovered first row opens the plain URL, the only request so far.
        keys(TestHarness.FIRE);
        assertEquals(List.of(FB), TestHarness.platformRequests);
        keys(TestHarness.DOWN);
        status("Connect");
        TestHarness.tap(180, TestHarness.row(1));
        assertEquals(FB + "/connect", lastUrl());
        keys(TestHarness.DOWN);                         // the selector's row: no button, no status
        status("");
        // connected: the connect button opens the plain page
        AppState.setSetting("bravo.facebook.connected", "true", false);
        // Back to the main list with the right soft key, so reopening Extras reads the new
        // setting.
        go(1, TestHarness.SOFT_RIGHT);
        openExtras();
        TestHarness.tap(180, TestHarness.row(1));
        assertEquals(FB, lastUrl());
        // The three requests are plain, connect, then plain again.
        assertEquals(3, TestHarness.platformRequests.size());
    }

    @Test
    public void theOptionSelectorCyclesItsFourChoicesIntoItsInputSetting() {
        openExtras();
        assertEquals("1", AppState.getProperty("input.mode"));
        keys(TestHarness.RIGHT);                        // not hovered: no change
        assertEquals("1", AppState.getProperty("input.mode"));
        // Two downs put the hover on the selector row. Left steps back from 1 and wraps to 4, and
        // right then wraps 4 back to 1.
        keys(TestHarness.DOWN, TestHarness.DOWN, TestHarness.LEFT);
        assertEquals("4", AppState.getProperty("input.mode"));
        keys(TestHarness.RIGHT);
        assertEquals("1", AppState.getProperty("input.mode"));
        // Keeps the icon's pixel to prove that a change of choice redraws it and a step back
        // restores it.
        int icon = TestHarness.pixel(180, TestHarness.row(2) + 10);
        TestHarness.tap(260, TestHarness.row(2));                   // the right half: next
        assertEquals("2", AppState.getProperty("input.mode"));
        assertNotEquals(icon, TestHarness.pixel(180, TestHarness.row(2) + 10));
        TestHarness.tap(100, TestHarness.row(2));                   // the left half: back
        assertEquals("1", AppState.getProperty("input.mode"));
        assertEquals(icon, TestHarness.pixel(180, TestHarness.row(2) + 10));
    }

    /** MicroEmulator's media players of the MIDlet (Manager.createPlayer registers each). */
    @SuppressWarnings("unchecked")
    private static List<Player> players() throws Exception {
        Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        // A new list, so the snapshot does not change while a test counts it.
        return new ArrayList<>((List<Player>) f.get(null));
    }

    private static long playing() throws Exception {
        // Counts only players in the STARTED state, so a created but stopped player does not
        // count.
        return players().stream().filter(p -> p.getState() == Player.STARTED).count();
    }

    /** Taps two cells of the board that are no neighbours, each after a few frames: the game plays snd.error. */
    private static void missTap(Runnable meanwhile) {
        // The two taps land near opposite corners of the board, which are not neighbours, so the
        // swap is refused.
        int y = AppState.getInt("y.grid", 0);
        // The sleeps let frames pass, so the game handles each tap separately.
        TestHarness.sleep(300);
        TestHarness.tap(20, y + 20);
        TestHarness.sleep(300);
        // Runs between the taps, so the effect of something done meanwhile shows in the second
        // tap's sound.
        meanwhile.run();
        TestHarness.tap(340, y + 340);
    }

    @Test
    public void soundsPlayOnlyWithSoundOnAndNotWhileTheMidletIsPaused() throws Exception {
        // by keys (a tap plays the item-select sound): Settings, "Sound off", back, New game
        go(4, TestHarness.DOWN, TestHarness.DOWN, TestHarness.DOWN, TestHarness.FIRE);
        // Down and fire on the Settings view toggle the sound and stay on view 4.
        go(4, TestHarness.DOWN, TestHarness.FIRE);
        go(1, TestHarness.SOFT_RIGHT);
        assertEquals("off", AppState.getProperty("sys.sound"));
        go(2, TestHarness.FIRE);
        missTap(() -> { });
        // With sound off the miss creates no player at all.
        assertTrue(players().isEmpty());
        // Settings (below Resume now), "Sound on", back to the game
        go(1, TestHarness.SOFT_RIGHT);
        go(4, TestHarness.DOWN, TestHarness.DOWN, TestHarness.DOWN, TestHarness.DOWN, TestHarness.FIRE);
        go(4, TestHarness.FIRE);
        go(1, TestHarness.SOFT_RIGHT);
        go(2, TestHarness.FIRE);
        missTap(() -> { });
        // With sound on, the miss leaves exactly one player running.
        assertEquals(1, playing());
        // the system pauses the MIDlet (MicroEmulator: its window iconified): the sound stops, none plays
        MIDletAccess access = MIDletBridge.getMIDletAccess(TestHarness.midlet());
        // pauseApp is called between the two taps. The 200 ms sleep lets the pause take effect
        // before the second tap.
        missTap(() -> {
            access.pauseApp();
            TestHarness.sleep(200);
        });
        // No player runs: the pause stopped the sound, and the tap while paused started none.
        assertEquals(0, playing());
        access.startApp();
        missTap(() -> { });
        // After startApp the next miss plays again.
        assertEquals(1, playing());
    }

    private static void turn(int w, int h) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
        // sizeChanged tells the MIDlet's display about the new rectangle. TestHarness.sync runs
        // before any screenshot is taken.
        MIDletBridge.getMIDletAccess(TestHarness.midlet()).getDisplayAccess().sizeChanged();
        TestHarness.sync();
    }

    @Test
    public void aLongTextScrollsInsideItsBoxAndATurnedCanvasShowsTheOrientationScreen() {
        openExtras();
        // the header: a rect and a text longer than its box, that scrolls by itself
        int left = AppState.getInt("szw-10", 0), right = left + AppState.getInt("szw-80", 0), header = 0x3b5998;
        // Two screenshots 400 ms apart. Header pixels outside the box from left to right must keep
        // the header colour in both. At least one pixel inside must differ, which shows the text
        // moved.
        Image a = TestHarness.screenshot();
        TestHarness.sleep(400);
        Image b = TestHarness.screenshot();
        boolean moved = false;
        for (int y = 20; y < 40; y++) {
            for (int x = 20; x < 340; x++) {
                if (x < left || x >= right) {
                    assertEquals(header, TestHarness.pixel(a, x, y) & 0xFFFFFF);
                    assertEquals(header, TestHarness.pixel(b, x, y) & 0xFFFFFF);
                } else {
                    moved |= TestHarness.pixel(a, x, y) != TestHarness.pixel(b, x, y);
                }
            }
        }
        assertTrue("the text scrolled", moved);
        // turned against the screen's layout: the orientation screen (/wv.png), keys wait
        turn(640, 360);
        Image t = TestHarness.screenshot();
        // A grey pixel of the orientation image and a black corner show the orientation screen in
        // place of the view.
        assertEquals(0x808080, TestHarness.pixel(t, 270, 130) & 0xFFFFFF);
        assertEquals(0, TestHarness.pixel(t, 5, 5) & 0xFFFFFF);
        keys(TestHarness.DOWN);
        // The down key was not handled, so the hover stays on row 0.
        assertEquals("0", AppState.getProperty("sys.menu.hover"));
        turn(360, 640);
        // Back in portrait the header is drawn again left of the text box, and the next down moves
        // the hover to row 1.
        assertEquals(header, TestHarness.pixel(left - 5, 30) & 0xFFFFFF);
        keys(TestHarness.DOWN);
        assertEquals("1", AppState.getProperty("sys.menu.hover"));
    }
}

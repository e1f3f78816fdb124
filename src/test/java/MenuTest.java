import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ads.overlay.AppState;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main list, the soft keys and the options menu (/sys.menu.xml), by keys and taps. */
public class MenuTest {
    @Before
    public void start() {
        TestHarness.clearRecordStores();               // no saved game: no "Resume" row
        TestHarness.start("--resizableDevice", "360", "640");
        TestHarness.shows(1);
    }

    @After
    public void stop() {
        TestHarness.stop();
    }

    private static boolean menuShowing() {
        // currentMenu() is null until a menu exists.
        return AppState.currentMenu() != null && AppState.currentMenu().isShowing();
    }

    private static void tapBar(boolean left) {
        // Taps 5 px above the bottom edge, 10 px in from the left or right edge. The halves act as
        // the left and right soft keys.
        TestHarness.tap(left ? 10 : AppState.screenWidth - 10, AppState.screenHeight - 5);
    }

    @Test
    public void opensViewsFromTheListByKeysAndTapsAndThroughTheOptionsMenu() {
        // keys: down three rows (New game, Highscores, Nickname, Settings), the row blinks menu_bg_on; fire opens it
        for (int i = 0; i < 3; i++)
            TestHarness.keyPress(TestHarness.DOWN);
        assertEquals("3", AppState.getProperty("sys.menu.hover"));
        // x lies 5 px inside the list. The hovered row is polled for up to 2 s because it blinks.
        int x = AppState.getInt("sz-menu-x", 0) + 5;
        TestHarness.waitUntil("the hovered row lit", () -> {
            Image s = TestHarness.screenshot();
            // Lit means the hovered row's colour at x differs from row 0's.
            return TestHarness.pixel(s, x, TestHarness.row(3)) != TestHarness.pixel(s, x, TestHarness.row(0));
        }, 2000);
        TestHarness.keyPress(TestHarness.FIRE);
        TestHarness.shows(4);
        assertEquals("Back", AppState.getRightText());
        TestHarness.keyPress(TestHarness.SOFT_RIGHT);
        TestHarness.shows(1);
        // a drag over the list only moves the highlight; a tap opens the row (Extras)
        TestHarness.drag(180, TestHarness.row(1), 180, TestHarness.row(3));
        // The drag leaves the highlight on row 1 and opens nothing: the view is still 1.
        assertEquals("1", AppState.getProperty("sys.menu.hover"));
        assertEquals(1, AppState.currentViewId());
        // A tap on row 4 opens Extras, view 9.
        TestHarness.tap(180, TestHarness.row(4));
        TestHarness.shows(9);
        TestHarness.keyPress(TestHarness.SOFT_RIGHT);
        TestHarness.shows(1);
        // the options menu: New game, (separator), Settings, the right soft key's item (Exit)
        TestHarness.keyPress(TestHarness.SOFT_LEFT);
        assertTrue(menuShowing());
        assertEquals("Cancel", AppState.getRightText());
        // The left label is polled rather than read once.
        TestHarness.waitUntil("Select on the left key", () -> "Select".equals(AppState.getLeftText()), 2000);
        // Down from New game goes past the separator to Settings, view 4.
        TestHarness.keyPress(TestHarness.DOWN);
        TestHarness.keyPress(TestHarness.FIRE);
        TestHarness.shows(4);
        assertFalse(menuShowing());
        TestHarness.keyPress(TestHarness.SOFT_RIGHT);
        TestHarness.shows(1);
        // a tap on the menu's last item, just above the soft-key bar: Exit
        TestHarness.keyPress(TestHarness.SOFT_LEFT);
        // 10 px above the soft-key bar is the menu's last item, Exit. The MIDlet then ends itself,
        // so the test waits for isRunning to turn false.
        TestHarness.tap(20, AppState.bottomBarY - 10);
        TestHarness.waitUntil("the MIDlet exits", () -> !TestHarness.isRunning(), 3000);
        assertTrue(TestHarness.errors.isEmpty());
    }

    @Test
    public void aCancelledMenuGivesBackTheSoftKeysAndBottomBarTapsActAsSoftKeys() {
        // The highlight is put on row 3 (Settings) to check that it survives the menu.
        for (int i = 0; i < 3; i++)
            TestHarness.keyPress(TestHarness.DOWN);
        tapBar(true);                                   // the bar's left half: Menu
        assertTrue(menuShowing());
        TestHarness.keyPress(TestHarness.SOFT_RIGHT);   // Cancel
        assertFalse(menuShowing());
        // After Cancel the soft keys are the main view's again.
        assertEquals("Menu", AppState.getLeftText());
        assertEquals("Exit", AppState.getRightText());
        // The menu is opened and cancelled by taps alone.
        tapBar(true);
        tapBar(false);                                  // the bar's right half: Cancel
        assertFalse(menuShowing());
        assertEquals("Menu", AppState.getLeftText());
        assertEquals("Exit", AppState.getRightText());
        // the list's highlight is back on its own row, which fire opens (Settings)
        assertEquals("3", AppState.getProperty("sys.menu.hover"));
        TestHarness.keyPress(TestHarness.FIRE);
        TestHarness.shows(4);
        tapBar(false);                                  // Back
        TestHarness.shows(1);
    }

    @Test
    public void ifItemsShowOnlyWhileTheirSettingIsSetAndItemsApplyTheirGlobals() {
        // no game yet: no Resume row; New game applies its global game.resume=""
        assertNull(AppState.getProperty("game.resume"));
        // Row 0 is New game, which opens the game, view 2.
        TestHarness.tap(180, TestHarness.row(0));
        TestHarness.shows(2);
        assertEquals("", AppState.getProperty("game.resume"));
        TestHarness.keyPress(TestHarness.SOFT_RIGHT);   // leaving the game keeps it: game.resume
        TestHarness.shows(1);
        // The property is now "true", so the Resume row appears.
        assertEquals("true", AppState.getProperty("game.resume"));
        // Resume is the first row now: row 4 is Settings, no longer Extras
        TestHarness.tap(180, TestHarness.row(4));
        TestHarness.shows(4);
        TestHarness.keyPress(TestHarness.SOFT_RIGHT);
        TestHarness.shows(1);
        // the options menu shows Resume too: its second item is New game, with its global
        TestHarness.keyPress(TestHarness.SOFT_LEFT);
        // With Resume present, Down from the first item lands on New game.
        TestHarness.keyPress(TestHarness.DOWN);
        TestHarness.keyPress(TestHarness.FIRE);
        TestHarness.shows(2);
        assertEquals("", AppState.getProperty("game.resume"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ads.overlay.AppState;
import org.junit.After;
import org.junit.Test;

/** The MIDlet starts in MicroEmulator, shows its splash, then the main view. */
public class StartTest {
    @After
    public void stop() {
        TestHarness.stop();
    }

    @Test
    public void startsOnTheMainViewWithItsListAndSoftKeys() {
        TestHarness.start("--resizableDevice", "360", "640");
        TestHarness.waitUntil("the splash, then the main view",
                () -> AppState.splashImage == null && AppState.ready && AppState.currentViewId() == 1, 10000);
        assertEquals(360, AppState.screenWidth);
        assertEquals("Menu", AppState.getLeftText());
        assertEquals("Exit", AppState.getRightText());
        // MIDletEntry.initConfig ran: the sizes of the designs, from the images
        assertEquals("240", AppState.getProperty("sz-menu-w"));
        assertEquals("60", AppState.getProperty("sz-header-h"));
        // the header image, a list row (menu_bg) and the soft-key bar are drawn
        assertEquals(0x78461e, TestHarness.pixel(5, 5) & 0xFFFFFF);
        // 45 px below the top of the list. Any non-black RGB there shows that a row background was
        // drawn.
        int row = TestHarness.pixel(AppState.getInt("sz-menu-x", 0) + 5, AppState.getInt("sz-menu-y", 0) + 45) & 0xFFFFFF;
        assertTrue("a list row at " + Integer.toHexString(row), row != 0);
        // The soft-key bar starts exactly where the drawing area ends.
        assertEquals(AppState.areaHeight, AppState.bottomBarY);
        // The bottom line, y 639 of 640, is the bar and must differ from the body at y 500.
        assertTrue(TestHarness.pixel(180, 639) != TestHarness.pixel(180, 500));
    }
}

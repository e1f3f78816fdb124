import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ads.overlay.AppState;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The ad views (pharo.ad) against the ad server's stand-in (stubs/AdServer.java), started here on 8091. */
public class AdTest {
    @Before
    public void start() throws Exception {
        AdServer.main(new String[] {"8091"});
        TestHarness.clearRecordStores();               // no saved game: the main list starts with New game
        TestHarness.start("--resizableDevice", "360", "640");
        TestHarness.shows(1);
    }

    @After
    public void stop() {
        TestHarness.stop();
        AdServer.server.stop(0);
    }

    /** Taps the main list's row i: 5 Ad, 6 Text ad, 7 Animated ad. */
    private static void tapRow(int i) {
        // The tap lands 20 px into the row, e.g. sz-menu-y 100 and sz-menu-h 50 put row 5 at y
        // 370.
        TestHarness.tap(180, AppState.getInt("sz-menu-y", 0) + i * AppState.getInt("sz-menu-h", 0) + 20);
    }

    private static int rgb(int x, int y) {
        // The mask drops alpha so colours compare as 0xRRGGBB.
        return TestHarness.pixel(x, y) & 0xFFFFFF;
    }

    @Test
    public void anImageAdCountsDownOpensItsLinkAndGoesOn() {
        // The count is read first, so the assertion checks exactly one new beacon from this ad.
        int beacons = AdServer.beacons.get();
        tapRow(5);
        TestHarness.shows(8);
        // fullscreen over the soft-key bar: the stand-in's orange PNG, the beacon fired, the countdown on the lower button
        TestHarness.waitUntil("the ad image", () -> rgb(180, 200) == 0xFF9900, 5000);
        assertEquals(beacons + 1, AdServer.beacons.get());
        assertTrue(AppState.busy);
        assertEquals(AppState.NONE, AppState.getRightView());
        TestHarness.waitUntil("the countdown's end", () -> AppState.getRightView() == 1, 5000);
        // a tap on the upper button (two stacked buttons of 2.7 bold lines at the bottom): the link, then the right view
        int h = (int) (AppState.getFont("$bold").getHeight() * 2.7);
        // The upper button's centre sits one and a half button heights above the bottom margin of
        // 4, e.g. a bold height of 20 gives h 54 and y 640 - 4 - 54 - 27 = 555.
        TestHarness.tap(180, AppState.screenHeight - 4 - h - h / 2);
        TestHarness.shows(1);
        assertEquals(1, TestHarness.platformRequests.size());
        assertTrue(TestHarness.platformRequests.get(0).startsWith("http://localhost:8091/landing?adt=i&hit="));
        assertFalse(AppState.busy);                     // the soft-key bar is back
        assertTrue(TestHarness.errors.isEmpty());
    }

    @Test
    public void aTextAdAnAnimatedAdInTheBackgroundAndTheFallbackView() {
        // a text ad inline: a banner below the header with the ad's text; a tap on it opens the link
        tapRow(6);
        TestHarness.shows(10);
        int y = AppState.getInt("sz-body-y", 0);
        TestHarness.waitUntil("the banner", () -> rgb(2, y + 2) == 0xFECC81, 5000);
        Image s = TestHarness.screenshot();
        int text = 0;
        // Counting pixels of the text colour within the banner's height shows text was drawn
        // without matching exact glyphs.
        for (int x = 0; x < AppState.screenWidth; x++)
            for (int dy = 0; dy < AppState.getInt("sz-ad-h", 0); dy++)
                if ((TestHarness.pixel(s, x, y + dy) & 0xFFFFFF) == 0x677696)
                    text++;
        assertTrue("text pixels: " + text, text > 50);
        TestHarness.tap(180, y + 10);
        TestHarness.shows(1);
        assertTrue(TestHarness.platformRequests.get(0).contains("adt=t"));
        // an animated ad loaded by AdLoaderTask: its frames (red, green, blue, 300 ms each) advance and loop
        tapRow(7);
        TestHarness.shows(11);
        List<Integer> colours = new ArrayList<>();
        TestHarness.waitUntil("four frames", () -> {
            int c = rgb(180, 280);               // the middle of the area above the buttons
            // A colour is recorded only when it differs from the last one, so a frame seen on
            // several polls counts once; four entries, first equal to fourth, with three distinct,
            // prove the loop.
            if ((c == 0xFF0000 || c == 0x00FF00 || c == 0x0000FF) && (colours.isEmpty() || colours.get(colours.size() - 1) != c))
                colours.add(c);
            return colours.size() == 4;
        }, 8000);
        assertEquals(colours.get(0), colours.get(3));
        assertEquals(3, new HashSet<>(colours).size());
        // down focuses the lower button: after the countdown, select goes on without opening the link
        TestHarness.keyPress(TestHarness.DOWN);
        TestHarness.waitUntil("the countdown's end", () -> AppState.getRightView() == 1, 5000);
        TestHarness.keyPress(TestHarness.FIRE);
        TestHarness.shows(1);
        // Still the text ad's one request: select on the lower button opened nothing.
        assertEquals(1, TestHarness.platformRequests.size());
        // the server stopped: both ad views go to their fallback view (the main view), the soft-key bar back
        AdServer.server.stop(0);
        // Rows 5 and 7 only; the step of 2 skips the text ad.
        for (int row = 5; row <= 7; row += 2) {
            // Clearing sys.error first makes the wait see this request's failure, not the previous
            // one.
            AppState.setSetting("sys.error", "", false);
            tapRow(row);
            TestHarness.waitUntil("the failed request", () -> AppState.getProperty("sys.error").length() > 0, 5000);
            TestHarness.shows(1);
            assertTrue(AppState.getProperty("sys.error").startsWith("download error"));
            assertFalse(AppState.busy);
        }
        assertTrue(TestHarness.errors.isEmpty());
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ads.overlay.AppState;
import app.ui.view.DesignPanel;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** The last game's score goes through the feed "highscore" to the stand-in; its table is shown and cached. */
public class HighscoreTest {
    private Process server;

    /** The README's command (java stubs/HighscoreServer.java 8092); returns once it listens. */
    private void startServer() throws Exception {
        // Starts the server with this JVM's own java launcher. Port 8092 must match the URL at the
        // start of the second test and the port the HttpServer binds there.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HighscoreServer.java", "8092")
                .redirectErrorStream(true).start();
        InputStream out = server.getInputStream();
        StringBuilder text = new StringBuilder();
        // Reads the merged output one char at a time until the ready line appears. If the process
        // dies first, the stream ends and this returns without that line.
        for (int c; !text.toString().contains("highscore stand-in on") && (c = out.read()) >= 0;)
            text.append((char) c);
    }

    @After
    public void stop() throws Exception {
        // The MIDlet is destroyed before the server, so it no longer uses the server when the
        // server goes away.
        TestHarness.stop();
        if (server != null)
            server.destroy();
        // waitFor blocks until the process has exited, so port 8092 is free for the next test's
        // server.
        if (server != null)
            server.waitFor();
    }

    /**
     * Reads a private field by reflection. Pass null as owner for a static field.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The name in row i of the table the current view shows, and whether that row is drawn (white text). */
    private static String row(int i) {
        // Rows are 20 px tall and numbered from 1. For example, row 2 spans sz-body-y + 20 to
        // sz-body-y + 39.
        int top = AppState.getInt("sz-body-y", 0) + (i - 1) * 20;
        Image shot = TestHarness.screenshot();
        boolean drawn = false;
        // Any pure white pixel in x 30..119 of the row counts as drawn. Alpha is masked off.
        for (int x = 30; x < 120; x++)
            for (int y = top; y < top + 20; y++)
                drawn |= (TestHarness.pixel(shot, x, y) & 0xFFFFFF) == 0xFFFFFF;
        String name = DesignPanel.getString("dat:highscores/entry.name#1," + i);
        // A non-empty name must be painted and an empty one must not, so both the data and the
        // screen are checked.
        assertEquals("row " + i + " drawn", name.length() > 0, drawn);
        return name;
    }

    /** Waits until the view is shown and built (the frame loop builds it holding the input lock). */
    private static void showing(int view) {
        TestHarness.waitUntil("view " + view, () -> AppState.currentViewId() == view, 10000);
        // Taking the lock once waits until a frame that is building the view has finished.
        synchronized (AppState.midlet.inputLock) { }
    }

    private static void openHighscores() {
        // Down then Fire from the main list reaches view 7.
        showing(1);
        TestHarness.keyPress(TestHarness.DOWN);
        TestHarness.keyPress(TestHarness.FIRE);
        showing(7);
    }

    @Test
    public void submitsTheLastScoreAndShowsTheTable() throws Exception {
        startServer();
        // The server is up before the MIDlet starts, so its first fetch can reach it.
        TestHarness.start("--resizableDevice", "360", "640");
        showing(1);
        // The nickname is set before the game, so the submitted entry carries "Ann".
        AppState.setValue("hs.nickname", "Ann");
        TestHarness.keyPress(TestHarness.FIRE);
        TestHarness.waitUntil("the game", () -> AppState.currentViewId() == 2, 5000);
        // Holding the input lock keeps the frame loop out while the board is changed. The chain
        // AppState.view, items[0], board reaches the running game.
        synchronized (AppState.midlet.inputLock) { // the game scores 1234 and ends
            Object panel = field(null, AppState.class, "view");
            Object scene = ((Object[]) field(panel, panel.getClass(), "items"))[0];
            Object board = field(scene, scene.getClass(), "board");
            board.getClass().getMethod("addScore", int.class).invoke(board, 1234);
            // endGame is not public, hence getDeclaredMethod and setAccessible.
            Method end = board.getClass().getDeclaredMethod("endGame");
            end.setAccessible(true);
            end.invoke(board);
        }
        TestHarness.waitUntil("game over", () -> AppState.currentViewId() == 3, 10000);
        assertEquals("1234", AppState.getProperty("hs.score"));
        TestHarness.keyPress(TestHarness.SOFT_LEFT); // Submit
        showing(6);
        assertEquals("Ann", row(1));
        assertEquals("1234", DesignPanel.getString("dat:highscores/entry.score#1,1"));
        // The table holds the single submitted entry: row 2 is empty and not drawn.
        assertEquals("", row(2));
        // Record 1 of sys_cache_highscore holds the table as UTF-8 text. The entry must carry the
        // hash the MIDlet stored in hs.hash.
        String cached = new String(AppState.loadBytes("sys_cache_highscore", 1), "UTF-8");
        assertTrue(cached, cached.contains("name=\"Ann\" score=\"1234\" hash=\"" + AppState.getProperty("hs.hash") + "\""));
    }

    @Test
    public void showsTheCachedTableWhileTheServerIsDown() throws Exception {
        // An empty record store means no cached table exists yet.
        TestHarness.clearRecordStores();
        TestHarness.start("--resizableDevice", "360", "640");
        openHighscores(); // neither server nor cache: an empty table, the error kept, and Back still works
        assertTrue(AppState.getProperty("sys.error"), AppState.getProperty("sys.error").startsWith("download error"));
        assertEquals("", row(1));
        // y is the middle of row 1. The drag moves 60 px upwards.
        int y = AppState.getInt("sz-body-y", 0) + 10; // a drag on the empty table scrolls nothing
        TestHarness.drag(180, y + 60, 180, y);
        TestHarness.keyPress(TestHarness.SOFT_RIGHT);
        TestHarness.shows(1);
        // Nothing may have thrown on any thread during the drag or Back.
        assertTrue(TestHarness.errors.toString(), TestHarness.errors.isEmpty());
        startServer();
        // Puts Bob's entry on the server directly, so the next fetch returns a one-row table.
        new URL("http://localhost:8092/highscores?nick=Bob&score=50&hash=7").openStream().close();
        openHighscores();
        assertEquals("Bob", row(1));
        // The process must be gone before the HttpServer below binds the same port.
        server.destroy();
        server.waitFor();
        TestHarness.restart("--resizableDevice", "360", "640"); // offline after a restart: the table of the record store
        openHighscores();
        assertEquals("Bob", row(1));
        assertTrue(AppState.getProperty("sys.error").startsWith("download error"));
        // the server answers <fetch-local/>: the view is built from the cache as well
        HttpServer local = HttpServer.create(new InetSocketAddress("localhost", 8092), 0);
        // Every request to /highscores gets status 200 with the body <fetch-local/>.
        local.createContext("/highscores", exchange -> {
            byte[] body = "<fetch-local/>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        local.start();
        try {
            // Back to the main view before opening the table again.
            TestHarness.keyPress(TestHarness.SOFT_RIGHT);
            // Opening runs on its own daemon thread so a view that never leaves its loading state
            // cannot hang the test. The join is bounded to 15 s, and a stuck daemon thread does
            // not keep the JVM alive.
            Thread open = new Thread(HighscoreTest::openHighscores);
            open.setDaemon(true);
            open.start();
            open.join(15000);
            assertFalse("the view still waits for its feed", open.isAlive());
            assertEquals("Bob", row(1));
        } finally {
            // stop(0) frees port 8092 at once, also when an assertion above failed.
            local.stop(0);
        }
    }
}

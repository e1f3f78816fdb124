/*
 * JUnit tests that play the 8 by 8 match game. newGame starts the MIDlet fresh and enters game
 * view 2. arrange then overwrites every cell's cube kind under the MIDlet's input lock. Moves are
 * made with arrow keys and fire, or by taps or drags at the cell centres that cx and cy return.
 * Results come from the BoardScene that board reaches through AppState by reflection, via its
 * getters and, through field, its private fields. waitIdle and settled hold each check until the
 * board comes to rest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ads.overlay.AppState;
import app.entity.BoardScene;
import app.entity.Entity;
import app.entity.FrameTimer;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** Playing a game, on boards the tests arrange through the game's own cells. */
public class GameTest {
    @After
    public void stop() {
        TestHarness.stop();
    }

    @Test
    public void aSwapByKeysClearsAndScoresTheRun() {
        newGame();
        // With the base pattern, cell 58 is (2 + 14) % 6 = 4, so the bottom row reads 5 5 4 5.
        // Setting 29, 30 and 39 to 2 leaves a move, so the game does not end with no combos.
        arrange(56, 5, 57, 5, 59, 5, 29, 2, 30, 2, 39, 2); // bottom row 5 5 4 5; another move on the right
        // Swapping 58 and 59 makes 5 5 5 at cells 56 to 58, a run of three worth 12.
        swapByKeys(58, 59);
        TestHarness.waitUntil("the run cleared and scored", () -> score() == 12 && settled(), 5000);
        // Row 6 held the base kinds (0 + 12) % 6 = 0, then 1 and 2, and these dropped into cells
        // 56 to 58.
        assertEquals("the run of three fell away", "0 1 2 4", kinds(56, 57, 58, 59)); // row 6 fell, 4 swapped in
        TestHarness.waitUntil("the shown score counted up", () -> (Integer) get(board(), "displayedScore") == 12, 3000);
        assertTrue(TestHarness.errors.toString(), TestHarness.errors.isEmpty());
    }

    @Test
    public void aSwapWithoutARunIsRefused() throws Exception {
        newGame();
        arrange(29, 2, 30, 2, 39, 2);
        // The sound names are emptied first, so the later check finds only names stored during the
        // two taps.
        Object[] sounds = (Object[]) get(Class.forName("app.sound.SoundPlayer"), "soundNames");
        Arrays.fill(sounds, null);
        TestHarness.tap(cx(0), cy(0));                      // the framed cube, then its neighbour
        waitIdle();
        TestHarness.tap(cx(1), cy(1));
        waitIdle();
        assertTrue(Arrays.asList(sounds).contains("snd.error"));
        // Swapping cells 0 and 1 forms no run, so their kinds stay 0 and 1 and the selection is
        // cleared to -1.
        assertEquals("0 1", kinds(0, 1));
        assertEquals(0, score());
        assertEquals(-1, get(board(), "selectedTile"));
    }

    @Test
    public void runsOfFourAndFiveLeaveBombsThatBlast() {
        newGame();
        // row 3: 3 3 2 3 under a 3 at (2,2); bottom row: 5 5 4 5 5 under a 5 at (6,2)
        arrange(24, 3, 25, 3, 27, 3, 18, 3, 56, 5, 57, 5, 59, 5, 60, 5, 50, 5);
        // Moving the 3 from 18 down into 26 completes 3 3 3 3 in row 3. That run of four scores 16
        // and leaves a bomb, id 7, at 26.
        swapByKeys(18, 26);
        TestHarness.waitUntil("a bomb from the run of four", () -> cell(26).getEntityId() == 7 && settled(), 5000);
        assertEquals(16, score());
        TestHarness.drag(cx(26), cy(26), cx(25), cy(25));   // drag the bomb onto its left neighbour
        // Health 1 on cell 25 and its four neighbours 17, 24, 26 and 33 shows the bomb blasted
        // where it landed.
        TestHarness.waitUntil("the bomb and its neighbours blasted", () -> "1 1 1 1 1".equals(healths(17, 24, 25, 26, 33)), 3000);
        TestHarness.waitUntil("the board refilled", GameTest::settled, 5000);
        // The 5 at 50 drops into 58 and completes 5 5 5 5 5 from 56 to 60, a run of five.
        TestHarness.drag(cx(50), cy(50), cx(58), cy(58));   // the run of five
        TestHarness.waitUntil("a super bomb from the run of five", () -> cell(58).getEntityId() == 8 && settled(), 5000);
        // Row 6 is saved because after the bottom row is blasted every column falls one row.
        String row6 = kinds(48, 49, 50, 51, 52, 53, 54, 55);
        swapByKeys(58, 59);                                 // the super bomb blasts its row
        TestHarness.waitUntil("the row blasted", () -> "1 1 1 1 1 1 1 1".equals(healths(56, 57, 58, 59, 60, 61, 62, 63)), 3000);
        TestHarness.waitUntil("the board refilled", GameTest::settled, 5000);
        assertEquals(row6, kinds(56, 57, 58, 59, 60, 61, 62, 63));
    }

    @Test
    public void aTreasureOnTheBottomRowCompletesTheLevel() {
        newGame();
        // The treasure (kind 6) at cell 48 sits above cell 56, so clearing the run drops it onto
        // the bottom row.
        arrange(56, 5, 57, 5, 59, 5, 29, 2, 30, 2, 39, 2, 48, 6); // a treasure above the run
        swapByKeys(58, 59);
        TestHarness.waitUntil("level complete", () -> (Boolean) get(board(), "levelComplete"), 5000);
        int bonus = (Integer) get(board(), "bonusPoints");
        assertTrue("time bonus " + bonus, bonus > 28000);
        // The score is the run's 12, plus 1000, plus the time bonus.
        assertEquals(12 + 1000 + bonus, score());
        assertEquals(0x28aa32, TestHarness.pixel(180, 320) & 0xFFFFFF); // the level-complete overlay
        BoardScene level1 = board();
        // The next level replaces the BoardScene, so the old reference is kept to detect the
        // change.
        TestHarness.waitUntil("the next level's board", () -> board() != level1, 10000);
        assertEquals(2, get(board(), "level"));
        assertEquals(12 + 1000 + bonus, score());
        assertEquals(330, get(board(), "timeLimitSec"));    // 30 s more
        assertEquals(2, get(board(), "levelGoal"));
    }

    @Test
    public void theGameEndsAtTimeZeroAndWithNoCombos() {
        newGame();
        FrameTimer countdown = null;
        // The countdown is picked out of the board's animations by its simple class name.
        for (Object o : (Vector<?>) get(board(), "animations")) if (o.getClass().getSimpleName().equals("CountdownTimer")) countdown = (FrameTimer) o;
        int start = (Integer) get(board(), "secondsLeft");
        TestHarness.waitUntil("the countdown runs", () -> (Integer) get(board(), "secondsLeft") < start, 3000);
        // Moving the timer's frame forward saves waiting out the whole time limit.
        countdown.setFrame(300 - 2);                        // two seconds left
        TestHarness.waitUntil("time is up", () -> (Boolean) get(board(), "gameOver"), 4000);
        assertEquals(0xc81e1e, TestHarness.pixel(180, 320) & 0xFFFFFF); // the game-over overlay
        TestHarness.waitUntil("the game-over view", () -> AppState.currentViewId() == 3, 6000);
        // A game ending with score 0 stores "0" as the high score.
        assertEquals("0", AppState.getProperty("hs.score"));
        newGame();                 // treasures but for a run to make in column 0 and a bottom row without moves
        int[] cells = new int[2 * 56];
        // Cells 0 to 55 become treasures (kind 6), except 0, 8 and 17, which become 4. The bottom
        // row keeps its base pattern 2 3 4 5 0 1 2 3, which has no run.
        for (int i = 0; i < 56; i++) { cells[2 * i] = i; cells[2 * i + 1] = i == 0 || i == 8 || i == 17 ? 4 : 6; }
        arrange(cells);
        // Moving the 4 from 17 into 16 lines up 4s at cells 0, 8 and 16 in column 0, scoring 12.
        // After that no move is left.
        swapByKeys(16, 17);
        TestHarness.waitUntil("no combos", () -> (Boolean) get(board(), "noCombos"), 5000);
        assertEquals(12, score());
        assertEquals(0x8c28b4, TestHarness.pixel(180, 320) & 0xFFFFFF); // the no-combos overlay
        TestHarness.waitUntil("the game-over view", () -> AppState.currentViewId() == 3, 6000);
        assertEquals("12", AppState.getProperty("hs.score"));
    }

    // ---- playing ----

    static void newGame() {
        TestHarness.clearRecordStores();                    // no saved game to resume
        TestHarness.start("--resizableDevice", "360", "640");
        TestHarness.waitUntil("the main view", () -> AppState.ready && AppState.currentViewId() == 1, 10000);
        // With no saved game the first row is New game, and it is hovered.
        TestHarness.keyPress(TestHarness.FIRE);             // "New game"
        TestHarness.waitUntil("the game view", () -> AppState.currentViewId() == 2, 5000);
        waitIdle();
    }

    /** Moves the frame with the arrows onto a, fire, onto its neighbour b, fire. */
    static void swapByKeys(int a, int b) {
        // The wait between the two selections lets the first one settle before the frame moves.
        frameTo(a);
        TestHarness.keyPress(TestHarness.FIRE);
        waitIdle();
        frameTo(b);
        TestHarness.keyPress(TestHarness.FIRE);
    }

    /**
     * With nothing selected (-1), one down shows the frame at cell 0. The frame then moves a row
     * at a time until cell / 8 matches, then along the row; from 0 to 26 that is three downs and
     * two rights.
     */
    static void frameTo(int cell) {
        if (selected() == -1) TestHarness.keyPress(TestHarness.DOWN); // the frame shows at 0
        while (selected() / 8 != cell / 8) TestHarness.keyPress(selected() < cell ? TestHarness.DOWN : TestHarness.UP);
        while (selected() != cell) TestHarness.keyPress(selected() < cell ? TestHarness.RIGHT : TestHarness.LEFT);
    }

    static void waitIdle() {
        TestHarness.waitUntil("a still board", () -> !board().isDirty(), 3000);
    }

    static boolean settled() {
        // Unlike waitIdle, also requires isBusy to be false.
        return !board().isDirty() && !board().isBusy();
    }

    /**
     * For example, cell 26 is column 2, row 3, and its centre is (112, 277).
     */
    static int cx(int cell) { return (cell % 8) * 45 + 22; }          // 45 px cells from (0, 120): y.grid = szh-20
    static int cy(int cell) { return 120 + (cell / 8) * 45 + 22; }

    // ---- the game's objects: the game view's TreasureScene, its GameScreen and cells ----

    static BoardScene board() {
        synchronized (AppState.midlet.inputLock) {          // not while a view is being built
            // The current view's first item holds the board.
            Object[] items = (Object[]) get(get(AppState.class, "view"), "items");
            return (BoardScene) get(items[0], "board");
        }
    }

    static Entity cell(int i) { return board().getCell(i); }
    static int score() { return board().getScore(); }
    static int selected() { return board().getSelected(); }
    static String kinds(int... cells) { return join(cells, true); }
    static String healths(int... cells) { return join(cells, false); } // 1: being cleared

    static String join(int[] cells, boolean kinds) {
        StringBuilder sb = new StringBuilder();
        // Values are joined with single spaces, for example "0 1 2 4".
        for (int i : cells) sb.append(sb.length() > 0 ? " " : "").append(kinds ? cell(i).getEntityId() : cell(i).getHealth());
        return sb.toString();
    }

    /** Cube kinds: (column + 2 * row) % 6 (no runs, no moves), then the given cell, kind pairs. */
    static void arrange(int... cellKinds) {
        synchronized (AppState.midlet.inputLock) {
            // Writes the base kind of every cell first, then lets the pairs override it. The lock
            // keeps the game from reading a half-arranged board.
            for (int i = 0; i < 64; i++) put(i, (i % 8 + 2 * (i / 8)) % 6);
            for (int i = 0; i < cellKinds.length; i += 2) put(cellKinds[i], cellKinds[i + 1]);
        }
    }

    static void put(int i, int kind) {
        // The cube image field is set too, so the cell is drawn as its new kind.
        cell(i).setEntityId(kind);
        set(cell(i), "cubeImage", AppState.loadImage("/cube_" + kind + ".png"));
    }

    static Object get(Object o, String name) { return field(o, name, null, false); }
    static void set(Object o, String name, Object v) { field(o, name, v, true); }

    /** Reads (or sets) a field of o or its superclasses; o a Class: a static field. */
    static Object field(Object o, String name, Object v, boolean set) {
        // Walks up from the object's class, or from o itself when o is a Class, until a class
        // declares the field. A static field is read with a null target.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                if (set) f.set(o, v);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) { throw new AssertionError(e); }
        }
        // No class in the chain declares the name.
        throw new AssertionError("no field " + name);
    }
}

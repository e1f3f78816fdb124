package app.entity;

import app.ads.overlay.AppState;
import app.ads.overlay.Widget;
import app.core.xml.XmlNode;
import game.GameScreen;

import javax.microedition.lcdui.Graphics;

/** Game scene. */
public final class TreasureScene implements Widget {

	/** Default board scene. */
	private BoardScene board = new GameScreen();

	/** Default salt string. */
	private static String salt = "HASH_SALT_PLACEHOLDER";

	/** Unused counter. */
	private static int sequence = 0;

	/** Default scene x. */
	private int originX;

	/** Default scene y. */
	private int originY;

	/** Default scene width. */
	private int width;

	/** Default scene height. */
	private int height;

	/** Called when entering this world. */
	public final void init(final int w, final int h, final XmlNode node, final boolean flag) {
		// The board takes the bounds stored by setBounds; w and h are not used, so setBounds must
		// run before init.
		board.originX = originX;
		board.originY = originY;
		board.boardHeight = height;
		board.boardWidth = width;
		board.reset();
		board.refresh();
	}

	/** Set the scene position and scene bounds. */
	public final void setBounds(final int x, final int y, final int w, final int h) {
		originX = x;
		originY = y;
		width = w;
		height = h;
	}

	/** Create one scene instance. */
	public static Widget create() {
		return new TreasureScene();
	}

	/** Save current score to RMS. */
	public final void clearAll(final boolean finished) {
		AppState.setValue("hs.group", String.valueOf(0));
		// The score is stored as decimal text, and saveScore reads it back as an int.
		AppState.setValue("hs.score", String.valueOf(board.getScore()));
		board.onShow();
	}

	/** Store the hash of the saved score and nickname. */
	public static void saveScore() {
		final int score = AppState.getInt("hs.score", 0);
		final String name = AppState.getString("hs.nickname", "");
		// Score and nickname are appended to the salt as text, so score 120 with nickname "ab"
		// hashes salt + "120ab".
		final long value = computeHash(salt + score + name);

		AppState.setValue("hs.hash", String.valueOf(value));
	}

	/** Clear the saved score and its hash. */
	public static void clearScore() {
		AppState.setValue("hs.group", String.valueOf(0));
		AppState.setValue("hs.score", "");
		AppState.setValue("hs.hash", "");
	}

	/** Update the board. */
	public final void tick() {
		board.updateBoard();
	}

	/** Update scene rendering. */
	public final void paint(final Graphics g) {
		// The whole area is filled first; the board then paints inside its own clip.
		g.setColor(222, 37, 163);
		g.fillRect(originX, originY, width, height);
		board.paint(g);
	}

	/** Called when exiting this world. */
	public final void onHide() {
	}

	/** Called when key pressed. */
	public final void keyPressed(final int keyCode, final int gameAction) {
		board.onKeyPressed(keyCode, gameAction);
	}

	/** Called when key released. */
	public final void keyReleased(final int keyCode, final int gameAction) {
		board.onKeyReleased(keyCode, gameAction);
	}

	/** Translate the canvas area. */
	public final void moveBy(final int deltaX, final int deltaY) {
		originX += deltaX;
		originY += deltaY;
		// Both origins move together, keeping the board aligned with the scene.
		board.originX += deltaX;
		board.originY += deltaY;
	}

	/** Called when the world is resumed. */
	public final void onShow() {
	}

	/** Called when pointer pressed (finger down). */
	public final void pointerPressed(final int x, final int y) {
		board.onPointerPressed(x, y);
	}

	/** Called when pointer dragged (finger moved). */
	public final void pointerDragged(final int x, final int y) {
		board.onPointerMoved(x, y);
	}

	/** Called when pointer released (finger up). */
	public final void pointerReleased(final int x, final int y) {
		board.onPointerReleased(x, y);
	}

	/** Compute the score hash of a string. */
	private static long computeHash(final String text) {
		int value = 0;

		for (int index = 0; index < text.length(); index++) {
			// This equals value * 65599. int overflow wraps silently.
			value = text.charAt(index) + (value << 6) + (value << 16) - value;
		}
		// Clearing the sign bit keeps the result between 0 and Integer.MAX_VALUE.
		return value & Integer.MAX_VALUE;
	}
}

/*
 * Displays a text, either fixed in the node or fetched through its data binding, in a clipped,
 * aligned box, and scrolls it when it does not fit. In vertical mode the text is word-wrapped into
 * lines that scroll up and down; otherwise it is one line that scrolls sideways. offset is the
 * scroll position: tick advances it in auto mode and keys move it in manual mode, and paint clamps
 * it to 0..overflow(). Bound texts register with DesignPanel and reload on matching changes.
 */
package app.ui.view;

import app.core.xml.XmlNode;
import app.ads.overlay.AppState;
import app.ads.overlay.DesignParser;
import app.ads.overlay.Widget;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text design item: the node's text or its data-binding, aligned in its bounds;
 * a text longer than its box scrolls by itself (scroll-mode auto) or by keys (manuel).
 */
final class ScrollText implements Widget, DataListener {
	ScrollText(DesignPanel panel) {}

	private int originX;
	private int originY;
	private int width;
	private int height;
	private XmlNode node;
	private String text = "";
	private String[] lines;
	private Font font;
	private int color;
	private String halign;
	private String valign;
	private boolean auto;
	private boolean vertical;
	private int offset;

	public final void init(int w, int h, XmlNode n, boolean flag) {
		node = n;
		font = AppState.getFont(AppState.getAttribute(n, "font"));
		color = 0;
		try {
			// A missing or non-decimal color leaves the text black (0).
			color = Integer.parseInt(AppState.getAttribute(n, "color"));
		} catch (Exception ex) {
		}
		halign = AppState.getAttribute(n, "halign");
		valign = AppState.getAttribute(n, "valign");
		auto = !"manuel".equals(AppState.getAttribute(n, "scroll-mode"));
		vertical = "vertical".equals(AppState.getAttribute(n, "scroll-direction"));
		if (loadText())
			DesignPanel.addListener(this);
	}

	private boolean loadText() {
		String binding = AppState.getAttribute(node, "data-binding");
		text = binding != null ? DesignPanel.getString(binding) : AppState.getText(node);
		if (text == null)
			text = "";
		// Wrapping uses the width last given to setBounds, and each reload restarts scrolling from
		// 0.
		lines = vertical ? DesignParser.wrap(text, width, font) : new String[] {text};
		offset = 0;
		// init registers only bound texts as data listeners.
		return binding != null;
	}

	public final void onDataChanged(String key) {
		String binding = AppState.getAttribute(node, "data-binding");
		if (binding != null && DesignPanel.matchesFilter(binding, key))
			loadText();
	}

	/** How far the text reaches past its box, 0 when it fits. */
	private int overflow() {
		// For example, 5 lines of 12 px in a 40 px box overflow by 20.
		int size = vertical ? lines.length * font.getHeight() - height : font.stringWidth(text) - width;
		return size > 0 ? size : 0;
	}

	public final void setBounds(int x, int y, int w, int h) {
		originX = x;
		originY = y;
		width = w;
		height = h;
	}

	public final void moveBy(int dx, int dy) {
		originX += dx;
		originY += dy;
	}

	public final void paint(Graphics g) {
		AppState.pushClip(g, originX, originY, width, height);
		g.setFont(font);
		g.setColor(color);
		int textH = lines.length * font.getHeight();
		int y = originY;
		if ("center".equals(valign))
			y += (height - textH) / 2;
		else if ("bottom".equals(valign))
			y += height - textH;
		// Offsets below 0 or past overflow() are clamped here, which is what turns tick's range
		// into pauses at both ends; when the text overflows, vertical mode ignores valign.
		int shift = offset < 0 ? 0 : offset > overflow() ? overflow() : offset;
		if (overflow() > 0 && vertical)
			y = originY - shift;
		for (int i = 0; i < lines.length; i++) {
			int x = originX;
			int anchor = Graphics.TOP | Graphics.LEFT;
			// Horizontal overflow ignores halign and slides the single line left by shift.
			if (overflow() > 0 && !vertical) {
				x -= shift;
			} else if ("center".equals(halign)) {
				x += width / 2;
				anchor = Graphics.TOP | Graphics.HCENTER;
			} else if ("right".equals(halign)) {
				x += width;
				anchor = Graphics.TOP | Graphics.RIGHT;
			}
			g.drawString(lines[i], x, y + i * font.getHeight(), anchor);
		}
		AppState.popClip(g);
	}

	/** Scrolls by itself one pixel a frame, waiting at both ends. */
	public final void tick() {
		// With overflow 20, offset runs up to 50 while the text is shown at 20, then jumps to -30
		// and is shown at 0 until it passes 0, a pause of about 30 frames at each end.
		if (auto && overflow() > 0)
			offset = offset + 1 > overflow() + 30 ? -30 : offset + 1;
	}

	public final void keyPressed(int keyCode, int gameAction) {
		if (!auto && overflow() > 0) {
			// Manual scrolling moves one line height per key press and stays within 0..overflow().
			int step = font.getHeight();
			if (gameAction == Canvas.UP || gameAction == Canvas.LEFT)
				offset = offset - step < 0 ? 0 : offset - step;
			if (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT)
				offset = offset + step > overflow() ? overflow() : offset + step;
		}
	}

	public final void keyReleased(int keyCode, int gameAction) {}
	public final void pointerPressed(int x, int y) {}
	public final void pointerReleased(int x, int y) {}
	public final void pointerDragged(int x, int y) {}
	public final void clearAll(boolean flag) {}
	public final void onShow() {}
	public final void onHide() {}
}

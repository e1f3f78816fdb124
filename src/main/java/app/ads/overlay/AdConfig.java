package app.ads.overlay;

import app.core.xml.XmlNode;
import javax.microedition.lcdui.Graphics;

/*
 * AdConfig - The "pharo.ad" design item.
 *
 * Reads the ad settings of its item (custom data, fallback view, watermark,
 * background loading) into the statics AdOverlay reads, then shows an
 * AdOverlay in its own bounds and forwards every widget call to it.
 */
public final class AdConfig implements Widget {

    // ---- Static shared state, read by AdOverlay ----
    public static String customData = "";          // "cus" parameter of the ad request
    /**
     * Reset by every init, since these statics outlive a single item.
     */
    public static int fallbackView = AppState.NONE; // view shown when the ad cannot be loaded
    public static String watermark;                // text drawn over the ad, null for none
    private static boolean background;             // true if ads load in the background (AdLoaderTask)

    private AdOverlay overlay;                     // the ad shown by this item
    private int left, top, width, height;          // bounds of the item

    /**
     * @return true if ads are loaded in the background (attribute background="true")
     */
    public static boolean isBackground() {
        return background;
    }

    /**
     * Reads the item's attributes and shows the ad.
     *
     * @param w    design width (unused)
     * @param h    design height (unused)
     * @param node the item node carrying the ad attributes
     * @param flag unused
     */
    public final void init(int w, int h, XmlNode node, boolean flag) {
        String value = AppState.getAttribute(node, "custom");
        // An absent attribute gives an empty string, so readers of customData never see null.
        customData = (value != null) ? value : "";

        // Reset before parsing: a missing or non-numeric attribute must leave NONE, not the value
        // a previous item set.
        fallbackView = AppState.NONE;
        value = AppState.getAttribute(node, "fallback-view");
        try {
            if (value != null) fallbackView = Integer.parseInt(value.trim());
        } catch (Exception ex) {
        }

        // Null when the attribute is absent, which means no watermark.
        watermark = AppState.getAttribute(node, "watermark");

        value = AppState.getAttribute(node, "background");
        // Only the exact, case-sensitive text "true" enables it; "TRUE" or "yes" leave it false.
        background = value != null && value.compareTo("true") == 0;

        value = AppState.getAttribute(node, "fullscreen");
        boolean fullscreen = value != null && value.compareTo("true") == 0;

        // The overlay exists only from here on. Before init every forwarded call below does
        // nothing and only the bounds are kept; they are handed over here.
        overlay = new AdOverlay();
        overlay.setBounds(left, top, width, height);
        overlay.init(left, top, node, fullscreen);
    }

    public final void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
        if (overlay != null) overlay.setBounds(x, y, w, h);
    }

    public final void moveBy(int dx, int dy) {
        left += dx;
        top += dy;
        if (overlay != null) overlay.moveBy(dx, dy);
    }

    public final void paint(Graphics g) {
        if (overlay != null) overlay.paint(g);
    }

    public final void keyPressed(int keyCode, int gameAction) {
        if (overlay != null) overlay.keyPressed(keyCode, gameAction);
    }

    public final void keyReleased(int keyCode, int gameAction) {
        if (overlay != null) overlay.keyReleased(keyCode, gameAction);
    }

    public final void pointerPressed(int x, int y) {
        if (overlay != null) overlay.pointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        if (overlay != null) overlay.pointerReleased(x, y);
    }

    public final void pointerDragged(int x, int y) {
        if (overlay != null) overlay.pointerDragged(x, y);
    }

    /** Leaving the view (DesignPanel passes false to its items): a fullscreen ad gives back the soft-key bar. */
    public final void clearAll(boolean flag) {
        // Always passes true, whatever flag the caller gave.
        if (overlay != null) overlay.clearAll(true);
    }

    public final void onShow() {
        if (overlay != null) overlay.onShow();
    }

    public final void onHide() {
        if (overlay != null) overlay.onHide();
    }

    public final void tick() {
        if (overlay != null) overlay.tick();
    }
}

package app.ads.overlay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.core.xml.XmlNode;
import app.core.xml.XmlParser;
import app.sound.SoundPlayer;
import app.ui.view.DesignPanel;
import app.ui.view.Downloader;
import app.ui.view.ResourceCache;
import app.ui.view.Store;

/**
 * The engine: a MIDlet that shows views built from the XML designs of the app file
 * (/app.xml), with soft keys, an options menu, settings, record stores and a frame loop.
 */
public abstract class AppState extends MIDlet implements Runnable {
    /** No view: below every view id. */
    public static final int NONE = -1;
    /** Soft keys and fire of the phone. */
    public static final int leftKey = -6, rightKey = -7, KEY_FIRE = -5;

    public static AppState midlet;
    public static String appId = "", recordName = "app";
    public static int screenWidth, screenHeight, areaHeight;
    public static boolean ready, running, turned, busy;
    /** The view to switch to at the next frame, NONE when none is pending. */
    public static int pendingViewId = NONE;
    /** Milliseconds since the previous frame. */
    public static int frameDelta;
    public static Image splashImage, splashOverlay, bottomBar;
    public static int backgroundColor, bottomBarY;
    public static String leftLabel = "", rightLabel = "";
    /** 1 once an options menu has been offered or shown (setMenu, XmlMenu.show). */
    public static int menuState;
    /** The left soft key acts as fire (a "select" key). */
    public static boolean leftKeySelects;
    public static int adSlot;

    public Object repaintLock, inputLock;
    public Random random;
    /** A message popup is showing; the next tap closes it. */
    public boolean swallowPointer;
    /** A modal message is showing; input waits until it is cleared. */
    public boolean showDialog;
    /** The widget that gets the pointer events: the current view. */
    public Widget touchHandler;

    private static final Hashtable settings = new Hashtable();
    private static final Hashtable images = new Hashtable();
    private static final Hashtable views = new Hashtable();
    private static GameCanvas canvas;
    private static Thread loop;
    private static Widget view;
    private static ListMenu menu;
    private static int viewId = NONE, leftView = NONE, rightView = NONE, pressedView = NONE;
    private static String menuLabel = "", menuFile, title = "", status = "", hint = "", message = "";
    private static boolean statusSticky, paused, hidden;
    private static int pressedKey;
    private static long pauseUntil;
    private static int[] clips = new int[40];
    private static int clipCount;

    protected void startApp() {
        if (midlet != this) {
            // a new start of the MIDlet (in the same VM too): the engine starts afresh, but for
            // the feed list Downloader reads from /data.xml into sys.df.* once in a VM
            for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                // Settings under sys.df. survive the restart; everything else, the app file's sets
                // included, is read again by run.
                if (!key.startsWith("sys.df."))
                    settings.remove(key);
            }
            images.clear();
            views.clear();
            loop = null;
            view = null;
            menu = null;
            viewId = pendingViewId = NONE;
            ready = running = false;
            midlet = this;
            canvas = new GameCanvas(this);
        }
        // Runs on every start, the first one and each resume after pauseApp, so the views tick
        // again.
        paused = false;
        Display.getDisplay(this).setCurrent(canvas);
    }

    /** The system pauses the MIDlet (MicroEmulator: its window iconified): the views hold until startApp. */
    protected void pauseApp() {
        pauseApp(this);
        // pauseApp(this) only marks the canvas hidden and stops sounds; paused is what holds the
        // ticks in run.
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        SoundPlayer.stopAll();
    }

    /** The started frame loop, null before. */
    static Thread getStarted(AppState app) {
        return loop;
    }

    static void launch(AppState app) {
        loop = new Thread(app);
        loop.start();
    }

    /** The canvas is hidden: sounds stop and stay blocked until it shows again. */
    static void pauseApp(AppState app) {
        hidden = true;
        SoundPlayer.stopAll();
    }

    public final Displayable getCanvas() {
        return canvas;
    }

    /** The frame loop: splash, app file, settings, first view, then one frame each 40 ms. */
    public final void run() {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        splashImage = loadImage("/splash.png", false);
        // Paints once so the splash shows while the app file and the record store load.
        GameCanvas.refresh(canvas);
        loadApp("/app.xml");
        // Record 1 holds what commitSettings wrote: a count, then that many key and value UTF
        // pairs. It is read after the app file, so saved values replace its sets. If the record is
        // truncated, the pairs read before the failure are kept.
        byte[] data = loadBytes(recordName, 1);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int n = in.readInt(); n > 0; n--)
                    settings.put(in.readUTF(), in.readUTF());
            } catch (Exception e) {
            }
        }
        bottomBar = loadImage("/bottom_bar.png");
        // Without the image the bar is one default-font line plus 8 pixels high. A 16-pixel font
        // gives 24, so areaHeight on a 320-pixel screen is 296.
        if (bottomBar == null)
            bottomBar = Image.createImage(screenWidth, getFont("").getHeight() + 8);
        areaHeight = screenHeight - bottomBar.getHeight();
        bottomBarY = areaHeight;
        initConfig();
        ready = true;
        running = true;
        // Only marks the view pending; the first frame below builds it. An unset or non-numeric
        // view.main shows nothing.
        showView(getInt("view.main", NONE), false);
        long last = System.currentTimeMillis();
        // Ends when running is cleared or when launch or a fresh startApp has replaced the thread
        // in loop, so an old loop stops once it is replaced.
        while (running && loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            frameDelta = (int) (now - last);
            last = now;
            if (hidden && canvas.isShown())
                hidden = false;
            // A non-sticky status is cleared at the start of each frame, so only the frame in
            // which it was set draws it.
            if (!statusSticky)
                status = "";
            synchronized (inputLock) {
                // The view switch and the ticks both run while this loop holds inputLock.
                if (pendingViewId != NONE)
                    applyView();
                // pause(ms) and a system pause hold only the ticks; the refresh below still paints
                // every frame.
                if (now >= pauseUntil && !paused) {
                    if (view != null)
                        view.tick();
                    if (menu != null && menu.isShowing())
                        menu.getHandler().tick();
                }
            }
            GameCanvas.refresh(canvas);
            long spent = System.currentTimeMillis() - now;
            // Paces frames to 40 ms, at most 25 a second. A frame that took 15 ms sleeps 25; one
            // that took over 40 ms does not sleep.
            if (spent < 40)
                sleep(40 - spent);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /** Reads the settings, language strings and views of the app file. */
    private static void loadApp(String file) {
        XmlNode root = loadXml(file);
        if (root == null)
            return;
        // Position counters start at 1: the first app element, then pos[1] walks its set and view
        // children.
        XmlNode app = root.getChild("app", new int[] {1});
        appId = getAttribute(app, "id");
        if (getAttribute(app, "record") != null)
            recordName = getAttribute(app, "record");
        XmlNode node;
        int[] pos = {1, 1};
        // A later set with the same name replaces an earlier one. A set without name or value
        // makes Hashtable throw, which ends the loading.
        for (; (node = root.getChild("app/set", pos)) != null; pos[1]++)
            settings.put(getAttribute(node, "name"), getAttribute(node, "value"));
        // Each view id must be an integer, or parseInt throws out of loadApp. A repeated id keeps
        // the last node.
        for (pos[1] = 1; (node = root.getChild("app/view", pos)) != null; pos[1]++)
            views.put(new Integer(Integer.parseInt(getAttribute(node, "id"))), node);
    }

    /** Leaves the current view and shows the pending one with its soft keys and design. */
    private void applyView() {
        int id = pendingViewId;
        // Cleared before the switch, so a showView called from onViewEvent or from the new
        // design's init stays pending for the next frame.
        pendingViewId = NONE;
        XmlNode node = (XmlNode) views.get(new Integer(id));
        // An unknown id is dropped and the current view stays.
        if (node == null)
            return;
        if (menu != null && menu.isShowing())
            menu.hide();
        if (view != null) {
            // The old view is taken down before the exit check, so an exit view also hides it and
            // sends its event 0.
            view.clearAll(true);
            view.onHide();
            onViewEvent(viewId, 0);
        }
        if ("true".equals(getAttribute(node, "exit"))) {
            running = false;
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        viewId = id;
        title = status = hint = message = menuLabel = "";
        statusSticky = swallowPointer = showDialog = false;
        menuFile = getAttribute(node, "menu");
        setLeftText(value(getAttribute(node, "left")), false);
        setRightText(value(getAttribute(node, "right")));
        // A missing or non-numeric left-view gives NONE, and showView(NONE) changes nothing.
        setCommand(getInt(node, "left-view"));
        setRightCommand(getInt(node, "right-view"));
        // With a menu file, the left key opens the options menu under its own left label.
        if (menuFile != null)
            showMenu(leftLabel);
        menu = new ListMenu();
        onViewEvent(id, 1);
        // the view's feed: downloaded now, else restored from its cache (DesignPanel.init finds its store)
        String alias = getAttribute(node.getChild("data", new int[] {1}), "alias");
        if (alias != null) {
            Downloader.loadFeeds(alias, null);
            if (!Downloader.isSystemLoaded())
                Downloader.loadFeed(alias, null);
        }
        DesignPanel panel = new DesignPanel();
        panel.setBounds(0, 0, screenWidth, areaHeight);
        view = panel;
        touchHandler = panel;
        panel.init(getDesignWidth(), -1, node, false);
        // a part that went fullscreen in init (setBusy: a fullscreen ad) draws over the soft-key bar's area too
        if (busy)
            panel.setBounds(0, 0, screenWidth, screenHeight);
        panel.onShow();
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    private static int getInt(XmlNode node, String name) {
        try {
            return Integer.parseInt(getAttribute(node, name));
        } catch (Exception e) {
            return NONE;
        }
    }

    // ---- hooks ----

    /** Called once the app file and settings are loaded, before the first view. */
    public void initConfig() {
    }

    /** Creates the widget of a design item class the engine does not know. */
    public Widget createView(String name) {
        return null;
    }

    /** Called when a view is shown (event 1) and hidden (event 0). */
    protected void onViewEvent(int view, int event) {
    }

    /**
     * Called by setSetting(key, value, true): stores the value; a setting listed in sys.persist is
     * committed, after the overriding caller's own changes (MIDletEntry sets *.item-select after its save).
     */
    protected void onSettingChanged(String name, String value) {
        setSetting(name, value, false);
        // Wrapping both in ';' matches whole entries only. With sys.persist "a;bc", "b" is not
        // committed, since ";a;bc;" holds no ";b;".
        if ((";" + getString("sys.persist", "") + ";").indexOf(";" + name + ";") >= 0)
            commitSettings();
    }

    protected Image loadStyleImage(String file) {
        try {
            return Image.createImage(file);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- input ----

    /** A key: to the showing menu, else the soft keys, else the current view. */
    public final void onKey(boolean pressed, int key) {
        int action = 0;
        try {
            // getGameAction can throw for keys with no game meaning; action then stays 0.
            action = canvas.getGameAction(key);
        } catch (Exception e) {
        }
        if (key == leftKey && leftKeySelects) {
            // Remapped before the menu check, so a showing menu also gets the left key as fire.
            key = KEY_FIRE;
            action = Canvas.FIRE;
        }
        if (menu != null && menu.isShowing() && !menu.active) {
            if (pressed)
                menu.getHandler().keyPressed(key, action);
            else
                menu.getHandler().keyReleased(key, action);
            // cancelled: the view's list highlights its own row again (the menu's list set sys.menu.hover)
            if (!menu.isShowing())
                setSetting("sys.menu.hover", menuHover, false);
            return;
        }
        // A soft key with an empty label is not handled here and falls through to the view.
        if (pressed && key == leftKey && leftLabel.length() > 0) {
            playFeedback();
            // The left key opens the menu only while its label still equals the one showMenu set;
            // otherwise it goes to leftView.
            if (menuLabel.length() > 0 && menuLabel.equals(leftLabel))
                openMenu();
            else
                showView(leftView, false);
            return;
        }
        if (pressed && key == rightKey && rightLabel.length() > 0) {
            playFeedback();
            showView(rightView, false);
            return;
        }
        // Releases reach the view only for the key last recorded here. Soft-key presses return
        // before being recorded, and clearPointer or clearKey reset it to 0.
        if (pressed)
            pressedKey = key;
        else if (pressedKey != key)
            return;
        if (view != null) {
            if (pressed)
                view.keyPressed(key, action);
            else
                view.keyReleased(key, action);
        }
    }

    /** The view list's hovered row while the options menu shows. */
    private static String menuHover;

    /** Opens the options menu of the current view (its menu file, else /sys.menu.xml). */
    private static void openMenu() {
        // Saved so a cancelled menu can put the view list's hover back.
        menuHover = getString("sys.menu.hover", "");
        menu = new ListMenu();
        if (menuFile != null && menuFile.length() > 0)
            menu.loadMenu(menuFile);
        else
            menu.loadDefaultMenu();
        menu.show();
        // ListMenu lays the menu out on the screen's bottom: it sits on the soft-key bar, not under it
        menu.getHandler().moveBy(0, bottomBarY - screenHeight);
        // the left key selects in the menu (ListWidget shows "$select" when it is empty)
        leftLabel = "";
        leftKeySelects = false;
    }

    /** A new pointer action ends any key press in progress. */
    public final void clearPointer() {
        pressedKey = 0;
    }

    public static void clearKey() {
        pressedKey = 0;
    }

    public static boolean isBusy() {
        return midlet.showDialog;
    }

    /** A modal part (text input, fullscreen ad) owns the screen: no soft-key bar. */
    public static void setBusy(boolean value) {
        busy = value;
    }

    static int pressedViewOf(AppState app) {
        return pressedView;
    }

    static void setPressedView(AppState app, int id) {
        pressedView = id;
    }

    /** The current view's id. */
    public static int currentViewId() {
        return viewId;
    }

    public static XmlMenu currentMenu() {
        return menu;
    }

    // ---- views and soft keys ----

    /** Switches to the view at the next frame; NONE is no change. flag: unused here. */
    public static void showView(int id, boolean flag) {
        if (id != NONE)
            pendingViewId = id;
    }

    /** Switches to the view whose id is the text; an empty text is no change. */
    public static void showView(String id) {
        // A non-numeric text makes parseInt throw to the caller.
        if (id != null && id.length() > 0)
            showView(Integer.parseInt(id), false);
    }

    public static String getLeftText() {
        return leftLabel;
    }

    public static String getRightText() {
        return rightLabel;
    }

    /** selectFlag: the left key acts as fire on the view. */
    public static void setLeftText(String label, boolean selectFlag) {
        // The label is expanded first. Null becomes an empty label, which onKey treats as no soft
        // key.
        leftLabel = value(text(label));
        leftKeySelects = selectFlag;
    }

    public static void setRightText(String label) {
        rightLabel = value(text(label));
    }

    public static int getLeftView() {
        return leftView;
    }

    public static int getRightView() {
        return rightView;
    }

    public static void setCommand(int view) {
        leftView = view;
    }

    public static void setRightCommand(int view) {
        rightView = view;
    }

    /** The left soft key shows the label and opens the options menu. */
    public static void showMenu(String label) {
        setLeftText(label, false);
        // Stored expanded, since onKey compares it with the expanded leftLabel.
        menuLabel = leftLabel;
        menuState = 1;
    }

    public static void setMenu(int state) {
        menuState = state;
    }

    /** What a list item without a view selects: 1 the left view, 2 the right view, 0 nothing. */
    public static int getDefaultSelect() {
        return getInt("sys.default-select", 0);
    }

    /** Back to the main view. */
    public static void restart() {
        showView(getInt("view.main", NONE), false);
    }

    public static void setAdSlot(int slot) {
        adSlot = slot;
    }

    /** The ad image of a slot: this build draws ads through AdOverlay only. */
    public static void setAdImage(int slot) {
        adSlot = slot;
    }

    // ---- drawing ----

    public static void drawBackdrop(Graphics g) {
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /** The current view. */
    public final void drawWorld(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (view != null)
            view.paint(g);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void drawPopup(Graphics g) {
        drawMessage(g);
    }

    public final void drawDialog(Graphics g) {
        drawMessage(g);
    }

    private static void drawMessage(Graphics g) {
        Font f = getFont("");
        String[] lines = DesignParser.wrap(text(message), screenWidth - 40, f);
        // The lines plus 8 pixels above and below, centred in the view area. Three lines of a
        // 16-pixel font give 64, placed at y 116 on a 296-pixel area.
        int h = lines.length * f.getHeight() + 16;
        int y = (areaHeight - h) / 2;
        g.setColor(0x202020);
        g.fillRect(10, y, screenWidth - 20, h);
        g.setColor(0xFFFFFF);
        // drawRect covers w + 1 by h + 1 pixels, so these sizes put the border on the filled box's
        // edge pixels.
        g.drawRect(10, y, screenWidth - 21, h - 1);
        g.setFont(f);
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], screenWidth / 2, y + 8 + i * f.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    /** The soft-key bar with its labels and the status or hint, and the title. */
    protected void drawOverlay(Graphics g) {
        // A modal part owns the whole screen: no title, bar, labels or status.
        if (busy)
            return;
        g.setClip(0, 0, screenWidth, screenHeight);
        Font f = getFont("$bold");
        g.setFont(f);
        g.setColor(0xFFFFFF);
        if (title.length() > 0)
            g.drawString(text(title), screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(bottomBar, 0, bottomBarY, Graphics.TOP | Graphics.LEFT);
        // Labels are centred in the bar: a 24-pixel bar and a 16-pixel font give bottomBarY + 4.
        int y = bottomBarY + (bottomBar.getHeight() - f.getHeight()) / 2;
        g.drawString(leftLabel, 4, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(rightLabel, screenWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
        g.setFont(getFont(""));
        // A status, sticky or for this frame only, hides the hint.
        g.drawString(text(status.length() > 0 ? status : hint), screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    public static void pushClip(Graphics g, int x, int y, int w, int h) {
        // Room for 10 nested clips; past that the clip is still narrowed but not saved.
        if (clipCount + 4 <= clips.length) {
            clips[clipCount++] = g.getClipX();
            clips[clipCount++] = g.getClipY();
            clips[clipCount++] = g.getClipWidth();
            clips[clipCount++] = g.getClipHeight();
        }
        // clipRect intersects, so a pushed clip never reaches outside the current one.
        g.clipRect(x, y, w, h);
    }

    public static void popClip(Graphics g) {
        // An empty stack leaves the clip unchanged.
        if (clipCount >= 4) {
            clipCount -= 4;
            g.setClip(clips[clipCount], clips[clipCount + 1], clips[clipCount + 2], clips[clipCount + 3]);
        }
    }

    public static int getArrowSize() {
        return 5;
    }

    public static boolean arrowsEnabled() {
        return true;
    }

    public static void drawUpArrow(Graphics g, int x, int y, int anchor) {
        drawArrow(g, x, y, 0, -1);
    }

    public static void drawDownArrow(Graphics g, int x, int y, int anchor) {
        drawArrow(g, x, y, 0, 1);
    }

    public static void drawLeftArrow(Graphics g, int x, int y, int anchor) {
        drawArrow(g, x, y, -1, 0);
    }

    public static void drawRightArrow(Graphics g, int x, int y, int anchor) {
        drawArrow(g, x, y, 1, 0);
    }

    /** A triangle of getArrowSize() pointing along (dx, dy), centred on x, y. */
    private static void drawArrow(Graphics g, int x, int y, int dx, int dy) {
        int s = getArrowSize();
        g.setColor(0xFFFFFF);
        // For up (0, -1) and size 5: the tip is at (x, y-5), and the base runs from (x-5, y+5) to
        // (x+5, y+5).
        g.fillTriangle(x + dx * s, y + dy * s, x - dx * s + dy * s, y - dy * s + dx * s, x - dx * s - dy * s, y - dy * s - dx * s);
    }

    /** Blinks: true half of each second. */
    public static boolean isFlashVisible() {
        return System.currentTimeMillis() / 500 % 2 == 0;
    }

    public static int getDesignWidth() {
        return screenWidth;
    }

    public static int getMenuOffset() {
        return 4;
    }

    public static int getTouchMargin() {
        return 10;
    }

    public static Font getFont(String name) {
        if (name == null || name.length() == 0)
            return Font.getDefaultFont();
        // Matched by substring, so "$bold" and "small-bold" both count as bold; "small" wins over
        // "large".
        int style = name.indexOf("bold") >= 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
        int size = name.indexOf("small") >= 0 ? Font.SIZE_SMALL : name.indexOf("large") >= 0 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
        return Font.getFont(Font.FACE_SYSTEM, style, size);
    }

    public static void setTitle(String text) {
        title = value(text);
    }

    public static void setStatus(String text) {
        setStatusText(text, true);
    }

    /** sticky false: the text shows for this frame only. */
    public static void setStatusText(String text, boolean sticky) {
        status = value(text);
        statusSticky = sticky;
    }

    public static String getStatusText() {
        return status;
    }

    public static void setHint(String text) {
        hint = value(text);
    }

    /** modal: input waits until the message is cleared; else the next tap closes it. */
    public static void setMessage(String text, boolean modal) {
        message = value(text);
        // A non-empty message sets exactly one of the two flags; an empty one clears both.
        midlet.showDialog = modal && message.length() > 0;
        midlet.swallowPointer = !modal && message.length() > 0;
    }

    // ---- settings ----

    public static String getString(String key, String def) {
        String v = getProperty(key);
        return v == null ? def : v;
    }

    /** The setting, null when unset; a value "$name" is the setting it names. */
    public static String getProperty(String key) {
        String v = key == null ? null : (String) settings.get(key);
        // Only a value starting with "$" is expanded; its names may resolve through further
        // settings.
        return v != null && v.startsWith("$") ? expand(v, false) : v;
    }

    public static int getInt(String key, int def) {
        try {
            // An unset key gives null, and the exception then returns def, as a non-number does.
            return Integer.parseInt(getProperty(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static void setValue(String key, String value) {
        setSetting(key, value, true);
    }

    /** notify: through onSettingChanged; else stored directly. */
    public static void setSetting(String key, String value, boolean notify) {
        // Null keys and values are ignored, since Hashtable accepts neither.
        if (key == null || value == null)
            return;
        if (notify)
            midlet.onSettingChanged(key, value);
        else
            settings.put(key, value);
    }

    /** The value of the setting a condition term names (a leading ! is not part of the name). */
    public static String resolveValue(String term) {
        return getProperty(term.startsWith("!") ? term.substring(1) : term);
    }

    /** Stores the user's settings (those listed in sys.persist) in the record store recordName. */
    public static void commitSettings() {
        String[] keys = splitString(getString("sys.persist", ""), ';');
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(keys.length);
            for (int i = 0; i < keys.length; i++) {
                out.writeUTF(keys[i]);
                // Unset keys are saved as empty strings, so after a restart they read as "" rather
                // than as unset.
                out.writeUTF(getString(keys[i], ""));
            }
            // saveBytes starts a fresh store, so this lands in record 1, where run reads it back.
            saveBytes(recordName, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** Reads "key:value" lines into the settings. */
    public static String decode(String text) {
        String[] lines = splitString(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            // c > 0 skips lines without ':' and lines with an empty key. The value keeps later
            // colons: "a:b:c" sets a to "b:c".
            if (c > 0)
                setSetting(lines[i].substring(0, c).trim(), lines[i].substring(c + 1).trim(), false);
        }
        return text;
    }

    /** URL-encodes the UTF-8 bytes of the text. */
    public static String encode(String text) {
        StringBuffer sb = new StringBuffer();
        byte[] b;
        try {
            b = text.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform encoding if UTF-8 is unsupported.
            b = text.getBytes();
        }
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            // Unreserved characters stay; every other byte becomes %XX. A space gives "%20", "é"
            // gives "%C3%A9".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
                sb.append((char) c);
            else
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
        }
        return sb.toString();
    }

    /** A label: "$name" is the language string sys.str.name. */
    private static String text(String label) {
        return expand(label, false);
    }

    /**
     * Replaces each "$name" by the language string sys.str.name, else the setting name;
     * an unknown name stays. urlValues: the values are URL-encoded.
     */
    private static String expand(String s, boolean urlValues) {
        if (s == null || s.indexOf('$') < 0)
            return s;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int j = i + 1;
            // A name runs over letters, digits, '.', '_' and '-'.
            while (c == '$' && j < s.length() && (Character.isDigit(s.charAt(j)) || Character.isLowerCase(s.charAt(j))
                    || Character.isUpperCase(s.charAt(j)) || "._-".indexOf(s.charAt(j)) >= 0))
                j++;
            String name = s.substring(i + 1, j), v = null;
            if (c == '$' && j > i + 1) {
                // Language strings win over settings of the same name.
                v = (String) settings.get("sys.str." + name);
                if (v == null)
                    v = getProperty(name);
            }
            // For an unknown or empty name only the '$' is copied and the scan goes on after it,
            // so "$none.x" stays as written. With sys.str.ok set to "OK", "$ok!" gives "OK!".
            if (v == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(urlValues ? encode(v) : v);
                i = j;
            }
        }
        return sb.toString();
    }

    public static String[] splitString(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Runs to s.length() to close the last part. Parts are trimmed and empty ones dropped:
        // "a;;b ;" gives a and b. s must not be null.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                String part = s.substring(start, i).trim();
                if (part.length() > 0)
                    parts.addElement(part);
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static void logError(String key, String text) {
        setSetting(key, text, false);
    }

    // ---- record stores ----

    /** The record, null when the store or the record is missing. */
    public static byte[] loadBytes(String name, int recordId) {
        RecordStore rs = null;
        try {
            // false: a missing store is not created, and the call returns null.
            rs = RecordStore.openRecordStore(name, false);
            return rs.getRecord(recordId);
        } catch (Exception e) {
            return null;
        } finally {
            // Closed on every path, the return included.
            close(rs);
        }
    }

    /** Replaces the store with one record. */
    public static void saveBytes(String name, byte[] data) {
        // Deleting first makes the new record the first of a fresh store, with id 1.
        deleteRecord(name);
        writeBytes(name, data, true);
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** Appends a record; returns its id, -1 on failure. */
    public static int writeBytes(String name, byte[] data, boolean append) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            return rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
            return -1;
        } finally {
            close(rs);
        }
    }

    /** Sets the record recordId, adding empty records up to it. */
    public static void writeBytes(String name, byte[] data, int recordId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // Pads with empty records so setRecord finds the id. On a new store, id 3 adds records
            // 1 to 3, then sets 3.
            while (rs.getNextRecordID() <= recordId)
                rs.addRecord(null, 0, 0);
            rs.setRecord(recordId, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- resources ----

    public static byte[] readFile(String path) {
        try {
            InputStream in = AppState.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read returns -1 at the end. A missing resource gives a null stream, and the
            // resulting exception returns null.
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static XmlNode loadXml(String path) {
        byte[] data = readFile(path);
        try {
            // A failed read leaves data null, and the exception makes the result null.
            return new XmlParser().parse(new String(data, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** The attribute, with its "$name" parts expanded (URL-encoded in an http address). */
    public static String getAttribute(XmlNode node, String name) {
        String v = node == null ? null : node.getAttribute(name);
        // In attributes starting with "http" the substituted values are URL-encoded: a setting q
        // of "a b" turns "$q" into "a%20b".
        return expand(v, v != null && v.startsWith("http"));
    }

    public static String getText(XmlNode node) {
        return node == null ? null : expand(node.getText(), false);
    }

    public static Image loadImage(String path) {
        return loadImage(path, true);
    }

    /** Through loadStyleImage; cache: keep it for the next call. */
    public static Image loadImage(String path, boolean cache) {
        // The cache is read even when cache is false; only storing is skipped.
        Image img = (Image) images.get(path);
        if (img == null) {
            img = midlet.loadStyleImage(path);
            if (img != null && cache)
                images.put(path, img);
        }
        return img;
    }

    public static Image decodeImage(String name, byte[] data) {
        try {
            Image img = Image.createImage(data, 0, data.length);
            // Always cached under name, replacing any image already kept under that key.
            images.put(name, img);
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    /** The data handler of a feed: "pharo.data" is a ResourceCache. */
    public static Store loadStore(String handler) {
        return "pharo.data".equals(handler) ? new ResourceCache() : null;
    }

    // ---- sound, vibration, platform ----

    public static boolean isSoundEnabled() {
        return "on".equals(getString("sys.sound", "on"));
    }

    /** Sounds are blocked while the MIDlet is paused or its canvas hidden. */
    public static boolean isBlocked() {
        return paused || hidden;
    }

    /** A sound: a file ("/x.mid") or the setting that names one ("snd.pop"); null when missing. */
    public static String resolvePath(String name) {
        String path = name.startsWith("/") ? name : getProperty(name);
        // Opened only to test that the resource exists.
        InputStream in = path != null ? AppState.class.getResourceAsStream(path) : null;
        try {
            if (in != null)
                in.close();
        } catch (Exception e) {
        }
        return in != null ? path : null;
    }

    public static void playSfx(String key) {
        SoundPlayer.playSound(key, false);
    }

    /** The item-select feedback: sound.item-select and vibration.item-select "1" are on. */
    public static void playFeedback() {
        if ("1".equals(getProperty("sound.item-select")))
            playSfx("snd.select");
        if ("1".equals(getProperty("vibration.item-select")))
            vibrate(100);
    }

    public static void vibrate(int ms) {
        // Unlike sound, which is on while sys.sound is unset, vibration needs sys.vibration set to
        // "on".
        if ("on".equals(getProperty("sys.vibration")))
            Display.getDisplay(midlet).vibrate(ms);
    }

    public static void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            logError("sys.error", "url error: " + e.getMessage());
        }
    }

    /** Holds the game: the views are not ticked for ms (they are still painted). */
    public static void pause(int ms) {
        // An absolute end time: a later call replaces the hold, and pause(0) ends it.
        pauseUntil = System.currentTimeMillis() + ms;
    }

    public static int randomInt(int n) {
        // n must be positive, or Random.nextInt throws.
        return midlet.random.nextInt(n);
    }
}

package app.ads.overlay;

import java.io.ByteArrayInputStream;

import app.ui.view.Actionable;
import app.ui.view.DesignPanel;
import app.ui.view.Downloader;
import app.core.xml.XmlNode;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * AdOverlay - Fetches and displays an ad image or text from the ad server.
 *
 * Responsibilities:
 *   - Builds the ad request URL from system identifiers and fetches the ad settings
 *   - Downloads ad images (static or animated) and fires the impression beacon
 *   - Renders text ads, a loading indicator and the download progress
 *   - Runs a countdown for fullscreen ads and draws the two stacked buttons
 *   - Handles key and pointer input to open the ad link or continue
 */
public final class AdOverlay implements Widget, Actionable, Runnable {

    // ---- Static shared state ----
    protected static int hitCount = 1;          // current ad request counter, increments per ad
    protected static boolean rendering = false; // true while an ad is being shown
    protected static boolean adLoaded = false;  // true if the last ad load did not fail

    // ---- Instance display state ----
    private boolean background;      // true if the ad loads in the background (AdConfig)
    protected boolean inlineMode;    // true if the ad is loaded in the background by AdLoaderTask
    private boolean startPending;    // true until the background AdLoaderTask has been fired
    protected boolean loadFailed;    // true if ad content could not be loaded
    private boolean loading;         // true until ad content (image or text) is available
    private boolean fullscreen;      // true if displayed as fullscreen modal overlay
    private boolean finished;        // true once the ad has been left
    private boolean exitOnly;        // true in force-click mode
    protected int elapsed;           // ms elapsed since ad displayed (-1 after auto-completing)
    private String[] textLines;      // word-wrapped lines for text-only ads
    private int left, top, width, height; // bounding rectangle of the ad view
    Image image;                     // current ad image to draw
    boolean loadingImage;            // true while image bytes are being downloaded
    int progress;                    // download progress percentage (0-100)
    private Thread worker;           // background thread for image download
    private String adType = "";      // ad format sent to the ad server
    private boolean drawEnabled;     // false if drawing is suppressed
    private Widget subView;          // optional child widget (for text ads)
    private String fontName;         // preferred font name for text rendering
    private String loadingText;      // "Loading ad..." string from language file
    private String textAd;           // plain text ad content from server
    private String imageUrl;         // URL of the ad image to download
    private String beaconUrl;        // impression tracking beacon URL
    private String clickUrl;         // landing page URL when ad is clicked
    private int adDuration;          // total ad display duration in milliseconds
    private String waitLabel;        // label shown with the countdown
    private String leftLabel;        // label for the left softkey after ad starts
    private String rightLabel;       // label for the right softkey after ad starts
    private int leftView;            // view to switch to on left softkey press
    private int rightView;           // view to switch to on right softkey press
    int bgColor, boxColor, fontColor; // background, box, and text colors in RGB integers

    private int defaultRightView = AppState.NONE; // fallback right softkey view from app state
    private int defaultLeftView = AppState.NONE;  // fallback left softkey view from app state

    private DesignParser frames;   // animation frame parser
    private int frameIndex;        // current frame index for animation
    private long frameTime;        // timestamp of last animation frame advance

    private boolean animated;      // true if current image is animated
    private boolean noAd = false;  // true if ad is explicitly skipped via the force-skip attribute
    protected static Image placeholderImage; // unused
    protected static Image fallbackImage;    // unused

    private String actionText;     // label of the upper button (e.g. "Open Ad")

    private String leftText;       // label of the lower button
    private boolean focused;       // true if the upper (open ad) button has focus

    private int buttonX = -1;      // horizontal inset that determines the button width
    private int pressedArea = -1;  // which region was pressed (0=upper button, 1=lower button, 2=body)

    // Shared instance reference; only ever cleared here.
    private static AdOverlay current = null;
    private AdLoadResult loadResult = null; // pre-loaded ad result (never set here)

    /**
     * Sets the label of the lower button and clears the status text.
     *
     * @param text The new label text to set
     */
    private void setLeftText(String text) {
        leftText = text;
        // The status text is cleared on every call, and tick calls this on every countdown frame.
        AppState.setStatus("");
    }

    /**
     * Computes the pixel bounds of one of the two buttons stacked at the
     * bottom of the fullscreen ad.
     *
     * @param upperButton true = the upper button (action text);
     *                     false = the lower button (left text)
     * @return int[4] = { x, y, w, h } of the button in display coordinates
     */
    private int[] buttonBounds(boolean upperButton) {
        Font boldFont = AppState.getFont("$bold");
        // The inset is computed once, from the width at that moment, and then kept across calls.
        // After that, labels can only make it smaller, which makes the buttons wider.
        if (buttonX == -1) buttonX = width >> 1;

        int buttonW = width - buttonX;

        // Widen the buttons if a label (with "-" markers added) is wider
        if (leftText != null) {
            int labelW = boldFont.stringWidth("-" + leftText + "-");
            if (labelW > buttonW) { buttonW = labelW; buttonX = width - labelW; }
        }

        if (actionText != null) {
            int labelW = boldFont.stringWidth("-" + actionText + "-");
            // This compares against buttonW, which already includes any widening from the lower
            // label, so the wider of the two labels sets the common button width.
            if (labelW > buttonW) buttonX = width - labelW;
        }

        int buttonY = (top + height) - 2;
        int buttonH = (int) (boldFont.getHeight() * 2.7);

        // The upper button's bottom edge sits buttonH + 2 above the lower button's bottom edge,
        // leaving a 2 px gap. With buttonH 37 and top + height = 320, the lower button spans y
        // 281..318 and the upper one spans 242..279.
        if (upperButton) {
            // The upper button sits above the lower one
            buttonY -= buttonH;
            buttonY -= 2;
        }

        // The returned x is left plus half the inset, so each button is centred with width "width
        // - buttonX", and the y is the top edge (buttonY is the bottom edge). Example: width 240
        // with no wide labels gives buttonX 120, so the button is 120 wide at x = left + 60; a
        // bold font 14 high gives buttonH (int) 37.8 = 37.
        return new int[]{ left + buttonX / 2, buttonY - buttonH, width - buttonX, buttonH };
    }

    /**
     * Shows the buttons of the fullscreen ad.
     * <p>
     * Sets the upper button label and the left command, then sets the lower
     * button label and right command depending on mode (force-click = exit label).
     */
    protected final void showCloseButton() {
        if (!fullscreen) return; // buttons only apply to fullscreen ads

        String label = leftLabel;
        // The label falls back from the configured label to "open ad", and then to the generic
        // "select" string.
        if (label == null || label.length() == 0) label = AppState.getProperty("sys.str.open-ad");
        if (label == null || label.length() == 0) label = AppState.getProperty("sys.str.select");

        AppState.setCommand(leftView);         // set command for left softkey navigation
        actionText = label;                    // store display text for the upper button
        AppState.setMessage("", false);        // clear any system message
        AppState.setMenu(1);

        // In force-click mode the right command is removed, so the lower button only shows the
        // exit label.
        if (exitOnly) {
            // Force-click mode: clear the right command and show the exit label
            AppState.setRightCommand(AppState.NONE);
            label = rightLabel;
            if (label == null || label.length() == 0) label = AppState.getProperty("sys.str.exit");
            setLeftText(label);
            return;
        }

        // Normal mode: lower button = continue to the right view
        label = rightLabel;
        // Without a right view, the lower button's label and command are left as they were.
        if (rightView != AppState.NONE) {
            if (label == null || label.length() == 0) label = AppState.getProperty("sys.str.continue");
            AppState.setRightCommand(rightView);
            setLeftText(label);
        }
    }

    /**
     * Resets all ad-related system settings to empty strings.
     * Then, if inlineMode is set, loads defaults for softkey labels, views, and colors.
     */
    private void loadAdSettings() {
        // Clear all ad-related system properties before loading new ad data
        AppState.setValue("ad.beacon", "");
        AppState.setValue("ad.img", "");
        AppState.setValue("ad.text", "");
        AppState.setValue("ad.url", "");
        AppState.setValue("ad.madi", "");
        AppState.setValue("ad.time", "");
        AppState.setValue("ad.lsk-label", "");
        AppState.setValue("ad.rsk-label", "");
        AppState.setValue("ad.lsk-view", "");
        AppState.setValue("ad.rsk-view", "");
        AppState.setValue("ad.bg-color", "");
        AppState.setValue("ad.box-color", "");
        AppState.setValue("ad.font-color", "");
        AppState.setValue("ad.force-click", "");

        if (inlineMode) {
            leftLabel = AppState.getString("ad.lsk-label", AppState.getLeftText());
            rightLabel = AppState.getString("ad.rsk-label", AppState.getRightText());
            leftView = AppState.getInt("ad.lsk-view", defaultLeftView);
            rightView = AppState.getInt("ad.rsk-view", defaultRightView);
            // Graphics.setColor(int) uses only the low 24 bits, so -1 paints as 0xFFFFFF.
            bgColor = AppState.getInt("ad.bg-color", -1);    // default: white bg
            boxColor = AppState.getInt("ad.box-color", -1);
            fontColor = AppState.getInt("ad.font-color", 0x677696);
            adDuration = 5000; // 5 second countdown
            waitLabel = AppState.getRightText();
            if (waitLabel == null || waitLabel.length() == 0) waitLabel = AppState.getProperty("sys.str.continue");

        }
    }

    /**
     * Builds an HTTP string parameter from a system property key.
     * Encodes the value for URL transmission using AppState.encode().
     *
     * @param paramName    The parameter name in the HTTP request
     * @param systemKey    The system property key to read the value from
     * @return URL query string fragment like "&uid=abc123"
     */
    private static String buildParam(String paramName, String systemKey) {
        String value = AppState.getProperty(systemKey);
        if (value == null) value = "";
        value = AppState.encode(value);
        // A missing property becomes an empty value, so every parameter always appears in the
        // query string.
        return "&" + paramName + "=" + value;
    }

    /**
     * Builds the full ad server request URL.
     * Includes app ID, hit counter, ad mode, screen dimensions,
     * device identifiers, locale and custom data.
     * <p>
     * URL format (simplified):
     *   SERVER?app=ID&hit=N&adm=e/f
     *     &uid=...&aid=...&mid=...&v=...&bld=...&l=...
     *     &adt=TYPE&w=W&h=H&cus=CUSTOM[&noad=true]
     * <p>
     * For fullscreen ads, height is reduced to exclude the button strip.
     */
    protected final String buildAdUrl() {
        int adHeight = height;
        if (fullscreen) {
            // Reduce ad height to leave room for the buttons at the bottom
            int[] buttons = buttonBounds(true);
            int buttonTop = buttons[1]; // Y position of button top
            // This equals adHeight = buttonTop. Because top is 0 in fullscreen, that is the free
            // height above the upper button, so the server is asked for an ad that fits above the
            // buttons.
            adHeight -= height - buttonTop;
        }

        // Configurable ad server base URL
        String adServerUrl = AppState.getString("url.ad-server", "http://adserver.example/clientad/");
        // Example: "<server>?app=ID&hit=3&adm=f&uid=...&adt=a&w=240&h=242&cus=...". The mode flag
        // is "f" for fullscreen and "e" otherwise.
        String url = adServerUrl
                + "?app=" + AppState.appId
                + "&hit=" + hitCount
                + "&adm=" + (fullscreen ? "f" : "e");

        // Append device and app identifiers
        url += buildParam("uid", "sys.uid");
        url += buildParam("aid", "sys.aid");
        url += buildParam("mid", "sys.mid");
        url += buildParam("v", "sys.version");
        url += buildParam("bld", "sys.build");
        url += buildParam("l", "sys.lang");

        // Ad type
        url += "&adt=" + adType;

        // Ad placement dimensions (full width, computed height)
        url += "&w=" + width;
        url += "&h=" + adHeight;

        // Custom data from AdConfig
        url += "&cus=" + AppState.encode(AdConfig.customData);

        // Skip ad if flagged
        if (noAd) url += "&noad=true";
        return url;
    }

    /**
     * Loads the ad settings, either from a pre-loaded result or by
     * requesting them from the ad server. Sets loadFailed when the request fails.
     */
    protected final void loadAd() {
        boolean preloaded = false;

        // Wait for a pre-loaded ad result (none is set here)
        AdLoadResult result = null;
        if (result != null) {
            boolean ready = result.getStatus() > 1;
            while (!ready) {
                try { Thread.sleep(500); } catch (Exception ex) { }
                ready = result.getStatus() > 1;
            }
            preloaded = result.getStatus() != 4;
        }

        if (preloaded) {
            // Pre-loaded result: use the data directly
            loadingImage = true;
            loadFailed = false;
            hitCount++;
            imageUrl = AppState.getProperty("ad.img");
            beaconUrl = AppState.getProperty("ad.beacon");
            textAd = AppState.getProperty("ad.text");
            clickUrl = AppState.getProperty("ad.url");
            adDuration = AppState.getInt("ad.time", 0);
            waitLabel = AppState.getString("ad.wait-label", "");
            leftLabel = AppState.getString("ad.lsk-label", AppState.getLeftText());
            rightLabel = AppState.getString("ad.rsk-label", AppState.getRightText());
            leftView = AppState.getInt("ad.lsk-view", defaultLeftView);
            rightView = AppState.getInt("ad.rsk-view", defaultRightView);
            bgColor = AppState.getInt("ad.bg-color", -1);
            boxColor = AppState.getInt("ad.box-color", 0xFECC81);
            fontColor = AppState.getInt("ad.font-color", 0x677696);

            // Store colors back as system properties
            String bgStr = new StringBuffer().append(bgColor).toString();
            String boxStr = new StringBuffer().append(boxColor).toString();
            String fontStr = new StringBuffer().append(fontColor).toString();
            AppState.setSetting("ad.bg-color", bgStr, false);
            AppState.setSetting("ad.box-color", boxStr, false);
            AppState.setSetting("ad.font-color", fontStr, false);

            // Check for forced-click mode
            String forceClick = AppState.getString("ad.force-click", "");
            if (forceClick.indexOf("on") != -1) exitOnly = true;
        } else {
            // Fallback: blocking HTTP fetch of ad settings
            loadFailed = false;
            loadAdSettings(); // reset ad properties

            String adUrl = buildAdUrl();
            if (adUrl != null && adUrl.length() > 0) {
                try {
                    byte[] data = Downloader.download(adUrl);
                    if (data == null) {
                        // No response: mark the load as failed
                        loadFailed = true;
                    } else {
                        // The counter advances on any non-null response, before its content is
                        // checked, so the next request carries a new hit number even if this
                        // response holds no settings.
                        hitCount++; // increment for next ad
                        String adString = new String(data, "UTF-8");

                        // Only a response containing ':' is treated as settings. Any other body
                        // leaves the ad fields untouched and loadFailed false.
                        if (adString.indexOf(":") != -1) {
                            // Parse the returned ad settings
                            AppState.decode(adString);

                            imageUrl = AppState.getProperty("ad.img");
                            beaconUrl = AppState.getProperty("ad.beacon");
                            textAd = AppState.getProperty("ad.text");
                            clickUrl = AppState.getProperty("ad.url");
                            adDuration = AppState.getInt("ad.time", 0);
                            waitLabel = AppState.getString("ad.wait-label", "");
                            leftLabel = AppState.getString("ad.lsk-label", AppState.getLeftText());
                            rightLabel = AppState.getString("ad.rsk-label", AppState.getRightText());
                            leftView = AppState.getInt("ad.lsk-view", defaultLeftView);
                            rightView = AppState.getInt("ad.rsk-view", defaultRightView);
                            bgColor = AppState.getInt("ad.bg-color", -1);
                            // A box color missing from the response defaults to 0xFECC81.
                            boxColor = AppState.getInt("ad.box-color", 0xFECC81);
                            fontColor = AppState.getInt("ad.font-color", 0x677696);

                            // Colors are written back as decimal strings. For example, 0xFECC81 is
                            // stored as "16698497" and -1 as "-1".
                            String bgStr = new StringBuffer().append(bgColor).toString();
                            String boxStr = new StringBuffer().append(boxColor).toString();
                            String fontStr = new StringBuffer().append(fontColor).toString();
                            AppState.setSetting("ad.bg-color", bgStr, false);
                            AppState.setSetting("ad.box-color", boxStr, false);
                            AppState.setSetting("ad.font-color", fontStr, false);

                            String forceClick = AppState.getString("ad.force-click", "");
                            // Any value that contains "on" enables force-click mode.
                            if (forceClick.indexOf("on") != -1) exitOnly = true;
                        }
                    }
                } catch (Exception e) {
                    // On any error: mark the load as failed
                    loadFailed = true;
                }
            }

        }
    }

    /**
     * Loads ad content (image or text).
     * <p>
     * For image ads, starts the download of the image (on a worker thread if
     * drawing is enabled). For text-only ads in non-fullscreen mode, creates a
     * DesignPanel text display. Leaves loading set if neither is available.
     */
    protected final void loadAdContent() {
        boolean done = false;
        AdLoadResult result = null;

        if (result != null) {
            // Wait for pre-loaded ad result
            done = result.getStatus() > 2;
            while (!done) {
                try { Thread.sleep(500); } catch (Exception ex) { }
                done = result.getStatus() > 2;
            }
            done = result.getStatus() == 3;
        }

        if (done) {
            // ---- Pre-loaded content available ----
            loading = true;
            progress = 0;
            subView = null;

            if (result.source != null && result.source.length() > 0) {
                if (result.imageName != null && result.imageName.length() > 0) {
                    // Image ad available
                    loadingImage = true;
                    loading = false;
                    try {
                        byte[] data = result.data;
                        if (data != null) {
                            animated = false;
                            frames = new DesignParser(this);
                            ByteArrayInputStream bais = new ByteArrayInputStream(data);
                            int parseCode = frames.load(bais);

                            if (parseCode == 0) {
                                // Animation parsed successfully: start at the first frame
                                synchronized (this) {
                                    image = frames.firstFrame();
                                    frameIndex = 0;
                                    frameTime = System.currentTimeMillis();
                                    animated = true;
                                }
                            } else {
                                // Static image
                                synchronized (this) {
                                    image = AppState.decodeImage(result.imageName, data);
                                    frames = null;
                                }
                            }
                            if (image == null) boxColor = 0xFEFFB8; // error color
                        }
                    } catch (Exception e) {
                        boxColor = 0xFEFFB8; // error color
                    }
                    synchronized (this) {
                        progress = 100;
                        loadingImage = false;
                    }
                } else if (result.text != null && result.text.length() > 0) {
                    // Text ad available (no image)
                    loadingImage = false;
                    loading = false;

                    if (!fullscreen) {
                        // Use DesignPanel for text rendering (only in non-fullscreen mode)
                        String font = fontName != null ? fontName : "";
                        subView = DesignPanel.createText(
                                result.text, left, top, width, height,
                                true, false, font, fontColor,
                                "center", "center"
                        );
                    }
                }
            }
            current = null;
        } else {
            // ---- No pre-loaded content: use the settings from the ad server ----
            loading = true;
            loadingImage = false;
            progress = 0;
            subView = null;
            // Content is only picked up when a click URL exists. Without one, loading stays true
            // and init moves on to the right view without showing anything.
            if (clickUrl != null && clickUrl.length() > 0) {
                if (imageUrl != null && imageUrl.length() > 0) {
                    // Image ad: download it on a worker thread
                    loadingImage = true;
                    loading = false;
                    worker = new Thread(this);
                    // When drawing is disabled, the download runs on the calling thread, so init
                    // blocks until the image and beacon requests have finished.
                    if (drawEnabled) worker.start(); else worker.run();
                } else if (textAd != null && textAd.length() > 0) {
                    // Text ad
                    loading = false;
                    if (!fullscreen) {
                        String font = fontName != null ? fontName : "";
                        subView = DesignPanel.createText(
                                textAd, left, top, width, height,
                                true, false, font, fontColor,
                                "center", "center"
                        );
                    }
                }
            }
        }
    }

    /**
     * Shows the ad.
     *
     * @param x          unused
     * @param y          unused
     * @param info       XML element carrying the ad configuration attributes
     * @param fullscreen true = display fullscreen modal, false = inside the given bounds
     */
    public final void init(int x, int y, XmlNode info, boolean fullscreen)
    {
        if (fullscreen) {
            // Fullscreen: display at origin covering the entire screen
            AppState.setBusy(true);
            // Both the setter and the field are set, so code that reads either one sees the
            // overlay as busy.
            AppState.busy = true;
            left = 0;
            top = 0;
            width = AppState.screenWidth;
            height = AppState.screenHeight;
        }

        // The upper (open ad) button starts with focus.
        focused = true;

        // Mark the ad as active
        synchronized (this) {
            rendering = true;
        }

        // Pre-loaded ad result (none is set here)
        AdLoadResult loadTask = null;
        boolean preloaded = false;

        if (loadTask != null) {
            preloaded = loadTask.getStatus() != 4;
            if (!preloaded) current = null;
        }

        // Get localized "Loading ad..." text from the language file
        loadingText = AppState.getProperty("sys.str.loading-ad");
        if (loadingText == null || loadingText.length() == 0)
            loadingText = AppState.getProperty("sys.str.loading");

        // Save current app state for fallback use
        defaultLeftView = AppState.getLeftView();
        defaultRightView = AppState.getRightView();
        noAd = false;

        // Check the force-skip attribute (skips the ad without displaying)
        String forceSkip = AppState.getAttribute(info, "force-skip");
        // The same case-insensitive substring rule applies here: any value containing "true" skips
        // the ad.
        if (forceSkip != null && forceSkip.toLowerCase().indexOf("true") >= 0) {
            noAd = true;
        }

        startPending = false;
        inlineMode = false;
        background = AdConfig.isBackground();
        // Force-skip cancels background loading, so the skip is handled right away in the blocking
        // branch below.
        if (noAd) background = false;

        // Reset display state
        image = null;
        loading = true;
        this.fullscreen = fullscreen;
        finished = false;
        exitOnly = false;
        animated = false;
        frames = null;
        textLines = null;
        worker = null;
        loadingImage = false;

        // Parse ad-type attribute (default: "a" for fullscreen, "t" otherwise)
        adType = AppState.getAttribute(info, "ad-type");
        // Fullscreen ads default to type "a" and inline ads to type "t".
        if (adType == null || adType.length() == 0) adType = fullscreen ? "a" : "t";

        // Parse draw attribute (whether to draw the ad view or suppress it)
        String drawAttr = AppState.getAttribute(info, "draw");
        drawEnabled = true;
        // The match ignores case and looks for a substring, so any value containing "false" turns
        // drawing off.
        if (drawAttr != null && drawAttr.toLowerCase().indexOf("false") >= 0) drawEnabled = false;

        // Parse font attribute (used for text ad rendering)
        fontName = AppState.getAttribute(info, "font");
        // An empty font attribute is treated as unset, so paint falls back to the system bold
        // medium font.
        if (fontName != null && fontName.length() == 0) fontName = null;



        if (background) {
            // ---- background mode: the ad is loaded by AdLoaderTask ----
            inlineMode = true;

            if (preloaded) {
                // Use pre-loaded ad data
                int status = loadTask.getStatus();

                if (status <= 1) {
                    // Default colors
                    bgColor = -1;
                    boxColor = 0xFCFF00;
                    fontColor = 0x677696;
                }

                leftLabel = AppState.getString("ad.lsk-label", AppState.getLeftText());
                rightLabel = AppState.getString("ad.rsk-label", AppState.getRightText());
                leftView = AppState.getInt("ad.lsk-view", defaultLeftView);
                rightView = AppState.getInt("ad.rsk-view", defaultRightView);
                adDuration = 5000; // 5 second countdown
                waitLabel = AppState.getRightText();
                if (waitLabel == null || waitLabel.length() == 0)
                    waitLabel = AppState.getProperty("sys.str.continue");

            } else {
                // Reset ad properties and load the default labels and colors
                loadAdSettings();
            }

            loading = false;
            // The background loader is not started here; paint starts it on the first frame drawn.
            startPending = true; // will kick off AdLoaderTask on next render
        } else {
            // ---- fetch ad settings and content now ----
            loadAd();        // fetch ad settings (blocking HTTP)
            loadAdContent(); // start image download

            // This static flag records the outcome of the most recent blocking load.
            adLoaded = !loadFailed;

            if (noAd) {
                // A skipped ad goes straight to the app's current right view and is marked
                // finished, so tick, paint and input ignore it from then on.
                AppState.showView(AppState.getRightView(), false);
                finished = true;
            } else {
                // This returns before showCloseButton and the countdown start, so a failed ad
                // never shows buttons.
                if (loadFailed) {
                    if (!finished) {
                        // Navigate to fallback view if configured, then finish
                        int fallback = AdConfig.fallbackView;
                        if (fallback != AppState.NONE) AppState.showView(fallback, false);
                        finished = true;
                    }
                    return;
                }
                // A loading flag that is still set means the server returned neither an image nor
                // text for a clickable ad.
                if (loading) {
                    // No ad content available: continue to the right view
                    if (!finished) {
                        int nextView = rightView;
                        if (nextView != AppState.NONE) {
                            AppState.showView(nextView, false);
                        }
                        finished = true;
                    }
                    return;
                }
            }

            // Show the buttons and start the countdown
            showCloseButton();
            // Setting elapsed to 0 starts the countdown, but tick only advances it for fullscreen
            // ads.
            elapsed = 0;
        }
    }

    @Override
    public final void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }

    @Override
    public final void moveBy(int deltaX, int deltaY) {
        left += deltaX;
        top += deltaY;
        // The child text view moves together with the ad so that it stays aligned.
        if (subView != null) subView.moveBy(deltaX, deltaY);
    }

    public final void clearAll(boolean clearBusy) {
        if (clearBusy) AppState.setBusy(false);
        synchronized (this) {
            rendering = false;
        }
    }

    /**
     * Frame-by-frame update.
     * <p>
     * Handles three concerns:
     * 1. Advancing the countdown of fullscreen ads; when it ends, shows the buttons
     * 2. Updating the child sub-view, if any
     * 3. Advancing animated ad frames, wrapping back to 0
     */
    public final void tick() {
        if (finished) return;

        if (fullscreen) {
            if (elapsed != -1) {
                if (elapsed < adDuration) {
                    // Still counting down: show the remaining seconds on the lower button
                    long remaining = (adDuration - elapsed) / 1000 + 1;
                    setLeftText(new StringBuffer().append(waitLabel).append(" [ ").append(remaining).append(" ]").toString());
                    // The right command stays cleared while the countdown runs, so the right
                    // softkey cannot skip the ad early.
                    AppState.setRightCommand(AppState.NONE);
                    // The frame time is added after the label is built, so each label shows the
                    // time that was left at the start of the frame.
                    elapsed += AppState.frameDelta;
                } else {
                    // Countdown finished: show the buttons
                    showCloseButton();
                    // -1 is a sentinel that stops the countdown branch from running again.
                    // keyPressed tests elapsed == -1 to recognise that the countdown is over in
                    // exit-only mode.
                    elapsed = -1; // mark countdown as consumed (prevent re-entry)
                    // This matches the condition paint uses to draw the upper button. When that
                    // button is not drawn, focus moves to the lower one, so select takes the
                    // continue path.
                    boolean upperShown = !inlineMode && !loading && actionText != null && actionText.length() > 0;
                    if (!upperShown) focused = false;
                }
            }
        }

        // Update child sub-view if present (for text ads)
        if (subView != null) subView.tick();

        // Animate ad frames
        if (animated && frames != null) {
            int delay = frames.frameDelay(frameIndex);
            // At most one frame is advanced per tick, even if several frame delays have passed.
            // After the last frame the animation wraps back to frame 0.
            if (System.currentTimeMillis() > frameTime + delay) {
                frameIndex++;
                if (frameIndex >= frames.frameCount()) frameIndex = 0; // loop back to first frame
                frameTime = System.currentTimeMillis();
                image = frames.frame(frameIndex);
            }
        }
    }

    /**
     * Key press handler.
     * <p>
     * Handles:
     * - Exit-only mode: fire key after the countdown restarts the app
     * - Select with the lower button focused: continues to the right view
     * - Select otherwise: opens the ad landing URL, then navigates to the right view
     * - Up/down switch the focus between the two buttons
     */
    public final void keyPressed(int key, int gameAction) {
        if (finished) return;


        // Fire key in exit-only mode after the countdown: restart the app
        if (fullscreen && exitOnly && elapsed == -1 && key == AppState.KEY_FIRE) {
            AppState.restart();
        }

        // Select with the lower button focused: continue
        if (fullscreen && (key == AppState.leftKey || gameAction == Canvas.FIRE) && !focused) {
            int skipView = AppState.getRightView();
            if (skipView != AppState.NONE) AppState.showView(skipView, false);
            return;
        }

        if (!loadFailed && !loading) {
            // Select: open the ad link, then continue to the right view
            String adUrl;
            // The link comes from the "ad.url" property rather than the clickUrl field.
            if ((key == AppState.leftKey || gameAction == Canvas.FIRE)
                    && (adUrl = AppState.getProperty("ad.url")) != null && adUrl.length() > 0) {
                AppState.openUrl(adUrl);
                int skipView = rightView;
                if (skipView != AppState.NONE) AppState.showView(skipView, false);
                // Marking the ad finished makes tick, paint and all input handlers return early
                // from now on.
                finished = true;
            }

            // Up/down switch the focused button
            if (gameAction == Canvas.UP) focused = true;
            if (gameAction == Canvas.DOWN) focused = false;
        }
    }

    public final void keyReleased(int key, int gameAction) {
    }

    /**
     * Paint handler — renders the ad view.
     * <p>
     * Draws background color, content (image/text/loading), the optional
     * watermark at the top center (with an outline effect) and the buttons.
     * In fullscreen mode the content area excludes the button strip.
     */
    public final void paint(Graphics g) {
        if (finished) return;


        // Nothing is drawn while content is loading or after a load failure.
        if (!loadFailed && !loading) {
            if (!drawEnabled) return;

            // Fill background
            if (fullscreen) {
                // Fullscreen ads fill with the background color; inline ads fill with the box
                // color.
                g.setColor(bgColor);
            } else {
                g.setColor(boxColor);
            }
            g.fillRect(left, top, width, height);

            // Set font color
            g.setColor(fontColor);

            // Get drawing font
            Font font = (fontName == null) ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) : AppState.getFont(fontName);
            g.setFont(font);

            // The usable text width is 75% of the view, raised to 120 when the view is wider than
            // 120. For example, width 150 gives 112, which becomes 120, while width 100 keeps 75.
            int maxTextWidth = width - (width >> 2); // 75% of width
            if (maxTextWidth < 120 && width > 120) maxTextWidth = 120;

            // Reduce height for button strip in fullscreen
            int origHeight = height;
            if (fullscreen) {
                int[] buttons = buttonBounds(true);
                int buttonTop = buttons[1];
                // The height is shortened only while this method paints. Every path below must
                // reach the restore near the end; an early return here would leave the layout
                // shortened.
                height -= height - buttonTop;
            }

            if (inlineMode) {
                // Anchor 17 is Graphics.HCENTER | TOP. The text's top is raised by half a line so
                // the line is centred vertically.
                g.drawString(loadingText, left + (width >> 1), top + (height >> 1) - (g.getFont().getHeight() >> 1), 17);
                // The flag is cleared before the thread starts, so each init starts at most one
                // loader. It runs at minimum priority so it competes less with drawing.
                if (startPending) {
                    startPending = false;
                    AdLoaderTask loader = new AdLoaderTask(this);
                    loader.hitCount = hitCount;
                    Thread loaderThread = new Thread(loader);
                    loaderThread.setPriority(Thread.MIN_PRIORITY);
                    loaderThread.start();
                    if (fullscreen) {
                        // In fullscreen this holds the painting thread for two seconds after the
                        // loader starts.
                        try { Thread.sleep(2000L); } catch (Exception ignored) { }
                    }
                }
            } else if (!loadingImage && image == null) {
                // Text ad: render text content with border box
                if (textAd != null && textAd.length() > 0) {
                    if (subView != null) {
                        subView.paint(g);
                    } else {
                        if (textLines == null) {
                            String adProp = AppState.getProperty("ad.text");
                            // The text is wrapped once and cached, so later frames reuse the same
                            // lines.
                            textLines = DesignParser.wrap(adProp, maxTextWidth, font);
                        }

                        int textY = ((height - top) / 2) - ((textLines.length * (font.getHeight() + 1)) / 2);

                        // Draw box
                        g.setColor(boxColor);
                        int boxX = (width - maxTextWidth) / 2 - 2;
                        int boxY = textY - 4;
                        int boxW = maxTextWidth + 4;
                        // Each line is one font height plus 1 px, with 4 px of padding above and
                        // below. For example, 3 lines with a 14 px font give 45 + 8 = 53.
                        int boxH = ((font.getHeight() + 1) * textLines.length) + (4 << 1);
                        g.fillRect(boxX, boxY, boxW, boxH);

                        g.setColor(fontColor);
                        g.drawRect(boxX, boxY, boxW, boxH);

                        for (int i = 0; i < textLines.length; i++) {
                            // A null line is skipped but still advances y, which keeps the spacing
                            // of the lines around it.
                            if (textLines[i] != null) {
                                g.setColor(fontColor);
                                g.drawString(textLines[i], left + (width >> 1), textY, 17);
                            }
                            textY += font.getHeight() + 1;
                        }
                    }
                }
            } else if (loadingImage) {
                if (progress <= 0) {
                    g.drawString(loadingText, left + (width >> 1), top + (height >> 1) - (g.getFont().getHeight() >> 1), 17);
                } else {
                    g.drawString(new StringBuffer().append(progress).append("%").toString(), left + (width >> 1), top + (height >> 1) - (g.getFont().getHeight() >> 1), 17);
                }
            } else {
                int imgY = top + (height >> 1);
                // With a watermark the image moves down by half a font height, making room for the
                // watermark at the top.
                if (AdConfig.watermark != null) imgY += g.getFont().getHeight() >> 1;
                // Anchor 3 is Graphics.HCENTER | VCENTER, so the image is centred on this point.
                g.drawImage(image, left + (width >> 1), imgY, 3);
            }

            // Draw watermark overlay
            if (AdConfig.watermark != null) {
                // Four black copies offset by one pixel, with the light copy drawn last on top,
                // give the watermark a one-pixel outline. The light copy must stay last.
                g.setColor(0x000000);
                g.drawString(AdConfig.watermark, left + (width >> 1) - 1, 0, 17);
                g.drawString(AdConfig.watermark, left + (width >> 1) - 1, 2, 17);
                g.drawString(AdConfig.watermark, left + (width >> 1) + 1, 0, 17);
                g.drawString(AdConfig.watermark, left + (width >> 1) + 1, 2, 17);
                g.setColor(0xE0E0E0);
                g.drawString(AdConfig.watermark, left + (width >> 1), 1, 17);
            }

            // Restore height
            if (fullscreen) height = origHeight;

            // Draw the buttons

            int oldColor = g.getColor();
            Font boldFont = AppState.getFont("$bold");
            g.setFont(boldFont);

            String lowerLabel = leftText; // lower button
            String upperLabel = actionText; // upper button (open ad)
            int centerX = left + (width / 2);

            // Draw the lower button only if it has text
            if (lowerLabel != null && lowerLabel.length() > 0) {
                // The lower label is drawn in grey when no right view exists, because continuing
                // would go nowhere.
                boolean hasRightView = AppState.getRightView() != AppState.NONE;
                g.setColor(216, 216, 216); // light grey background
                int[] bounds = buttonBounds(false);
                g.fillRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 10, 10);

                // Gray text if there is no right view
                if (hasRightView) {
                    g.setColor(16, 16, 16);
                } else {
                    g.setColor(128, 128, 128);
                }
                g.drawString(lowerLabel, centerX, bounds[1] + (bounds[3] / 2) - (boldFont.getHeight() / 2), 17);

                // Draw border if the focus is on this button
                if (!focused) {
                    g.drawRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 10, 10);
                    g.drawRoundRect(bounds[0] + 1, bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, 10, 10);
                }

                // Set a blank hint when there is no left label
                if (hasRightView && (AppState.getLeftText() == null || AppState.getLeftText().length() == 0)) {
                    AppState.setHint(" ");
                }
            }

            // Draw the upper button only if content is available and it has text
            if (!inlineMode && !loading && upperLabel != null && upperLabel.length() > 0) {
                g.setColor(216, 216, 216); // grey background
                int[] bounds = buttonBounds(true);
                g.fillRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 10, 10);

                g.setColor(16, 16, 16); // dark text
                g.drawString(upperLabel, centerX, bounds[1] + (bounds[3] / 2) - (boldFont.getHeight() / 2), 17);

                // Border when this button is focused
                if (focused) {
                    g.drawRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 10, 10);
                    g.drawRoundRect(bounds[0] + 1, bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, 10, 10);
                }

                // Set a blank hint when there is no left label
                if (AppState.getLeftText() == null || AppState.getLeftText().length() == 0) {
                    AppState.setHint(" ");
                }
            }

            // Restore color and return
            g.setColor(oldColor);
            return;
        }

    }

    /**
     * Called when the ad becomes hidden.
     */
    public final void onHide() {
    }

    /**
     * Pointer drag handler.
     */
    public final void pointerDragged(int x, int y) {
    }

    /**
     * Pointer press handler.
     * <p>
     * Determines which region (if any) was pressed and records it.
     * Pressing a button also moves the focus to it.
     */
    public final void pointerPressed(int x, int y) {
        if (finished) return;
        if (loadFailed || loading) return;
        // The region is reset on every press, so a release can never match a region recorded by an
        // earlier press.
        pressedArea = -1;

        if (fullscreen) {
            // Check upper button hit area
            int[] upperButton = buttonBounds(true);
            // The comparisons are strict, so the outermost pixel rows and columns of a button do
            // not count as hits.
            if (x > upperButton[0] && y > upperButton[1] && x < upperButton[0] + upperButton[2] && y < upperButton[1] + upperButton[3]) {
                focused = true;
                pressedArea = 0; // upper button was pressed
                return;
            }
            // Check lower button hit area
            int[] lowerButton = buttonBounds(false);
            if (x > lowerButton[0] && y > lowerButton[1] && x < lowerButton[0] + lowerButton[2] && y < lowerButton[1] + lowerButton[3]) {
                focused = false; // lower button selected
                pressedArea = 1;
                return;
            }
        }

        // Check ad body area hit
        int origHeight = height;
        if (fullscreen) {
            int[] btn = buttonBounds(true);
            int buttonTop = btn[1];
            height -= height - buttonTop;
        }

        if (x > left && y > top && x < left + width && y < top + height) {
            pressedArea = 2; // body was pressed
        }

        if (fullscreen) height = origHeight;
    }

    /**
     * Pointer release handler.
     * <p>
     * If the release is within the same region as the press, acts like a
     * select key press (game action FIRE for the buttons, key 5 for the body).
     */
    public final void pointerReleased(int x, int y) {
        if (finished) return;
        if (loadFailed || loading) return;


        if (fullscreen) {
            // Upper button release: same as select with the upper button focused
            int[] upperButton = buttonBounds(true);
            if (x > upperButton[0] && y > upperButton[1] && x < upperButton[0] + upperButton[2] && y < upperButton[1] + upperButton[3]) {
                focused = true;
                // A release counts only if the press landed on the same button. Focus still moves
                // to this button even when the press started elsewhere.
                if (pressedArea == 0) {
                    AppState.clearKey();
                    keyPressed(AppState.leftKey, Canvas.FIRE);
                    return;
                }
            }
            // Lower button release: same as select with the lower button focused
            int[] lowerButton = buttonBounds(false);
            if (x > lowerButton[0] && y > lowerButton[1] && x < lowerButton[0] + lowerButton[2] && y < lowerButton[1] + lowerButton[3]) {
                focused = false;
                if (pressedArea == 1) {
                    AppState.clearKey();
                    keyPressed(AppState.leftKey, Canvas.FIRE);
                    return;
                }
            }
        }

        // Body release
        int origHeight = height;
        if (fullscreen) {
            int[] btn = buttonBounds(true);
            int buttonTop = btn[1];
            height -= height - buttonTop;
        }

        if (x > left && y > top && x < left + width && y < top + height && pressedArea == 2) {
            AppState.clearKey();
            // The body sends KEY_NUM5 as the game action, which matches neither FIRE, UP nor DOWN,
            // so only the key == leftKey tests react. If the lower button has focus, a body tap
            // continues to the right view instead of opening the link.
            keyPressed(AppState.leftKey, Canvas.KEY_NUM5);
        }

        if (fullscreen) height = origHeight;
    }

    public final void onShow() {
    }

    /**
     * Called when image loading completes; clears the loading flag.
     */
    public final void onError(int code) {
        // Clearing the flag makes paint stop showing the loading or progress text.
        loadingImage = false;
    }

    /**
     * Sets download progress (0-100%).
     */
    public final void setProgress(int pct) {
        progress = pct;
    }

    /**
     * Downloads and processes the ad image from the imageUrl.
     * Also fires the beacon URL (impression tracking) first.
     * <p>
     * After download, tries to parse the data as an animation; on success,
     * starts at the first frame and sets animated=true. Otherwise decodes it
     * as a static image.
     * <p>
     * At the end, sets progress to 100% and clears loadingImage.
     */
    public final void run() {
        // Fire beacon (impression tracking) first
        try {
            // The impression beacon fires before the image download, and any failure is ignored so
            // that it cannot stop the image from loading.
            if (beaconUrl != null) {
                if (beaconUrl.length() > 0) {
                    Downloader.download(beaconUrl);
                }
            }
        } catch (Exception ignored) {
        }

        try {
            byte[] data = Downloader.download(imageUrl, this);
            if (data != null) {
                animated = false;
                frames = new DesignParser(this);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                int parseCode = frames.load(bais);

                // Parse code 0 means the data loaded as an animation; any other code falls back to
                // decoding a static image.
                if (parseCode == 0) {
                    // Animated ad image
                    synchronized (this) {
                        image = frames.firstFrame();
                        frameIndex = 0;
                        frameTime = System.currentTimeMillis();
                        animated = true;
                    }
                } else {
                    // Static image
                    synchronized (this) {
                        image = AppState.decodeImage(imageUrl, data);
                        frames = null;
                    }
                }
                // The box color is switched to the error tint when no image could be produced.
                if (image == null) boxColor = 0xFEFFB8; // error color
            }
        } catch (Exception e) {
            boxColor = 0xFEFFB8; // error color
        }
        // Signal that image loading is complete
        synchronized (this) {
            progress = 100;
            loadingImage = false;
        }
    }

    /**
     * Passes the given text to AppState.decode().
     *
     * @param text The text to decode
     * @return The decoded string
     */
    static String decodeText(AdOverlay ad, String text) {
        return AppState.decode(text);
    }
}

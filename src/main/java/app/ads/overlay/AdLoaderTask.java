package app.ads.overlay;

/*
 * AdLoaderTask - Loads an ad in the background (AdConfig background="true").
 *
 * Started by AdOverlay.paint while the overlay is in inline mode: fetches the
 * ad settings and content, then leaves inline mode and shows the buttons as
 * AdOverlay.init does, or the fallback view when the load failed.
 */
final class AdLoaderTask implements Runnable {

    int hitCount;                  // hit counter of the request this task was started for
    private final AdOverlay overlay; // the ad being loaded

    AdLoaderTask(AdOverlay overlay) {
        this.overlay = overlay;
    }

    public final void run() {
        overlay.loadAd();        // fetch ad settings (blocking HTTP)
        overlay.loadAdContent(); // start image download
        AdOverlay.adLoaded = !overlay.loadFailed;
        overlay.inlineMode = false;

        if (overlay.loadFailed) {
            // Navigate to the fallback view if configured
            int fallback = AdConfig.fallbackView;
            if (fallback != AppState.NONE) AppState.showView(fallback, false);
            return;
        }

        // Show the buttons and start the countdown
        overlay.showCloseButton();
        overlay.elapsed = 0;
    }
}

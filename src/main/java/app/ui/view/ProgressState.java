package app.ui.view;

/**
 * The overall progress of loading 'done' of 'total' feeds, forwarded to a listener.
 * An error or the last feed's 100 ends 'running'.
 */
public final class ProgressState implements Actionable {
    Actionable listener;
    boolean running;
    boolean success;
    int total;
    int done;

    final void reset() {
        running = true;
        success = false;
        total = 1;
        done = 0;
    }

    public final void setProgress(int percent) {
        if (percent >= 100 && done + 1 >= total) {
            success = true;
            running = false;
        }
        if (listener != null)
            listener.setProgress(percent < 0 ? percent : (done * 100 + percent) / total);
    }

    public final void onError(int code) {
        success = false;
        running = false;
        if (listener != null)
            listener.onError(code);
    }
}

package app.ui.view;

/**
 * Receives the progress of a download or a feed.
 */
public interface Actionable {
    /** Progress in percent, -1 when unknown. */
    void setProgress(int percent);

    void onError(int code);
}

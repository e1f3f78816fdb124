package app.ui.view;

/**
 * Told when a value of the data layer changes.
 */
public interface DataListener {
    void onDataChanged(String key);
}

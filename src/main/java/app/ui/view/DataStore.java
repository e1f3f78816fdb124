package app.ui.view;

import app.core.xml.XmlNode;

/**
 * The data of one feed, as its Store hands it out.
 */
public final class DataStore {
    private Store store;

    public final void load(Store store) {
        this.store = store;
    }

    public final int getType(String name) {
        return store.getType(name);
    }

    public final Object getItem(String name) {
        return store.getItem(name);
    }

    /** The feed's document node, null before it is fetched or restored. */
    public final XmlNode getRoot() {
        return store.getDocument();
    }
}

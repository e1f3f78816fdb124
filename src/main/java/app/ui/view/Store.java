package app.ui.view;

import app.core.xml.XmlNode;

/**
 * A data handler that fetches a feed, caches it and hands out its document and items.
 */
public interface Store {
    void start(String name, XmlNode node, Actionable listener);

    void restore(String name, Actionable listener);

    void clearCache(String name);

    XmlNode getDocument();

    int getType(String name);

    Object getItem(String name);
}

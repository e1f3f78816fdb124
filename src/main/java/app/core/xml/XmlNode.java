package app.core.xml;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An element (or the document) of a parsed XML tree.
 */
public final class XmlNode {
    private final String name;
    private final Hashtable attributes = new Hashtable();
    private final Vector children = new Vector();
    private String text = "";

    /** Creates a node; the document node has the name "#document". */
    XmlNode(String name) {
        this.name = name;
    }

    void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    void addChild(XmlNode child) {
        children.addElement(child);
    }

    /** Appends a text segment, trimmed; whitespace-only segments are ignored. */
    void addText(String s) {
        s = s.trim();
        if (s.length() > 0) text = text.length() == 0 ? s : text + " " + s;
    }

    public String getName() {
        return name;
    }

    /** Returns the attribute value, or null when missing. */
    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    /** Returns the trimmed text content, "" when none. */
    public String getText() {
        return text;
    }

    /**
     * Follows a '/'-separated path; indices[i] is the 1-based position of
     * segment i among the same-named children. Returns null when a step is missing.
     */
    public XmlNode getChild(String path, int[] indices) {
        XmlNode node = this;
        int start = 0, seg = 0, len = path.length();
        while (node != null && start <= len) {
            int slash = path.indexOf('/', start);
            if (slash < 0) slash = len;
            if (indices == null || seg >= indices.length) return null;
            node = node.nth(path.substring(start, slash), indices[seg++]);
            start = slash + 1;
        }
        return node;
    }

    /** Returns the index-th (1-based) child called key, or null. */
    private XmlNode nth(String key, int index) {
        if (index < 1) return null;
        for (int i = 0; i < children.size(); i++) {
            XmlNode c = (XmlNode) children.elementAt(i);
            if (c.name.equals(key) && --index == 0) return c;
        }
        return null;
    }
}

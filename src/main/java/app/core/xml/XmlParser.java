/*
 * Turns an XML string into an XmlNode tree in one forward pass. parse finds each '<', hands the
 * text before it to the current node, then acts on the markup that follows. It keeps the open
 * elements on a stack whose bottom is the document node. Start tags go through readName and
 * readAttributes, which move the shared pos over src. decode resolves entities in text and
 * attribute values, and encode does the reverse for output. Because src, pos and len are fields,
 * one instance must not run two parses at once.
 */
package app.core.xml;

import java.util.Vector;

/**
 * A small non-validating XML parser: elements, attributes, text, comments,
 * CDATA and the predefined and numeric entities.
 */
public final class XmlParser {
    private String src;
    private int pos, len;

    public XmlParser() {
    }

    /** Parses text and returns the document node whose child is the top element. */
    public XmlNode parse(String text) {
        // Resets the cursor, so the same instance can parse again.
        src = text; pos = 0; len = text.length();
        XmlNode doc = new XmlNode("#document");
        Vector stack = new Vector();
        stack.addElement(doc);
        while (pos < len) {
            XmlNode cur = (XmlNode) stack.lastElement();
            int lt = src.indexOf('<', pos);
            if (lt < 0) lt = len;
            // The text is decoded before addText trims it, so whitespace between tags is dropped.
            // Text that follows a child element is joined to the parent's text with a space.
            if (lt > pos) cur.addText(decode(src.substring(pos, lt)));
            if (lt >= len) break;
            if (src.startsWith("<!--", lt)) {
                // For an unterminated comment skipPast returns len, which swallows the rest of the
                // input.
                pos = skipPast("-->", lt + 4);
            } else if (src.startsWith("<![CDATA[", lt)) {
                int end = src.indexOf("]]>", lt + 9);
                // CDATA content is added without entity decoding; without "]]>" it runs to the end
                // of the input.
                cur.addText(src.substring(lt + 9, end < 0 ? len : end));
                pos = end < 0 ? len : end + 3;
            } else if (src.startsWith("<?", lt)) {
                pos = skipPast("?>", lt + 2);
            } else if (src.startsWith("<!", lt)) {
                // Declarations such as DOCTYPE are skipped up to the first '>'.
                pos = skipPast(">", lt + 2);
            } else if (src.startsWith("</", lt)) {
                int end = src.indexOf('>', lt);
                if (end < 0) end = len;
                String name = src.substring(lt + 2, end).trim();
                // With no '>' pos becomes len + 1, which still ends the main loop.
                pos = end + 1;
                // pop up to the matching open element; ignore a stray end tag
                for (int i = stack.size() - 1; i > 0; i--) {
                    if (((XmlNode) stack.elementAt(i)).getName().equals(name)) {
                        // setSize(i) drops the matched element and every element opened above it,
                        // so unclosed inner elements close implicitly. The loop stops before index
                        // 0, so the document node always stays.
                        stack.setSize(i);
                        break;
                    }
                }
            } else {
                pos = lt + 1;
                XmlNode node = new XmlNode(readName());
                cur.addChild(node);
                // Only a tag that is not self-closing is pushed, so the content that follows
                // becomes its children.
                if (!readAttributes(node)) stack.addElement(node);
            }
        }
        src = null;
        return doc;
    }

    /** Reads attributes up to the end of a start tag; returns true when self-closing. */
    private boolean readAttributes(XmlNode node) {
        while (true) {
            skipSpace();
            // Input that ends inside a tag counts as self-closing, so the node is not pushed.
            if (pos >= len) return true;
            char c = src.charAt(pos);
            if (c == '>') { pos++; return false; }
            if (c == '/') {
                pos++;
                skipSpace();
                // A '/' closes the tag even when no '>' follows it.
                if (pos < len && src.charAt(pos) == '>') pos++;
                return true;
            }
            String key = readName();
            // A character that cannot start a name, such as a stray '=', is skipped one at a time.
            if (key.length() == 0) { pos++; continue; }
            // An attribute without '=' is stored with the value "". A repeated key replaces the
            // earlier value.
            String value = "";
            skipSpace();
            if (pos < len && src.charAt(pos) == '=') {
                pos++;
                skipSpace();
                if (pos < len && (src.charAt(pos) == '"' || src.charAt(pos) == '\'')) {
                    // The closing quote must match the opening one, so the other quote kind may
                    // appear inside the value.
                    int end = src.indexOf(src.charAt(pos), pos + 1);
                    if (end < 0) end = len;
                    value = decode(src.substring(pos + 1, end));
                    pos = end + 1;
                } else {
                    // An unquoted value ends at whitespace, '=', '/' or '>'.
                    value = decode(readName());
                }
            }
            node.setAttribute(key, value);
        }
    }

    /** Reads a name up to whitespace, '=', '/' or '>'. */
    private String readName() {
        int start = pos;
        while (pos < len) {
            char c = src.charAt(pos);
            if (c <= ' ' || c == '=' || c == '/' || c == '>') break;
            pos++;
        }
        return src.substring(start, pos);
    }

    private void skipSpace() {
        while (pos < len && src.charAt(pos) <= ' ') pos++;
    }

    private int skipPast(String end, int from) {
        int i = src.indexOf(end, from);
        return i < 0 ? len : i + end.length();
    }

    /** Replaces the characters that markup reserves by their entities (text for an element or attribute). */
    public static String encode(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else sb.append(c);
        }
        return sb.toString();
    }

    /** Replaces the predefined and numeric entities. */
    static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) return s;
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (amp >= 0) {
            sb.append(s.substring(i, amp));
            int semi = s.indexOf(';', amp);
            // Without a following ';' the entity name is empty and is treated as unknown.
            String e = semi < 0 ? "" : s.substring(amp + 1, semi);
            char c = 0;
            if (e.equals("lt")) c = '<';
            else if (e.equals("gt")) c = '>';
            else if (e.equals("amp")) c = '&';
            else if (e.equals("quot")) c = '"';
            else if (e.equals("apos")) c = '\'';
            else if (e.startsWith("#")) {
                try {
                    c = (char) (e.startsWith("#x") || e.startsWith("#X")
                            ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1)));
                } catch (NumberFormatException ex) {
                    c = 0;
                }
            }
            // An unknown name, or a number that fails to parse, leaves c at 0. The '&' is then
            // copied literally and scanning resumes right after it, so "&foo;" stays "&foo;" and
            // "a&b" stays "a&b".
            if (c != 0) {
                sb.append(c);
                i = semi + 1;
            } else {
                sb.append('&');
                i = amp + 1;
            }
            amp = s.indexOf('&', i);
        }
        sb.append(s.substring(i));
        return sb.toString();
    }
}

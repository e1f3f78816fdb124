/*
 * Builds and runs a scrollable list whose entries are DesignPanel children made from the list-item
 * elements of an XML node. A static list gets one entry per item that passes its condition; a
 * data-bound list gets one entry per row, taking the non-hover templates in turn. init reads the
 * layout attributes and places the panels from the current bounds, so setBounds has to come first.
 * Hover list-items are not entries: they are overlay templates that layoutOverlays rebuilds over
 * the selected entry. Keys and pointer events change the selection and add pixel distances to
 * scrollOffset, which paint then slides off step by step while drawing the window of entries and
 * the scroll arrows. Selection results go out through AppState values, an optional bookmark,
 * global bindings and view switches.
 */
package app.ui.view;

import app.ads.overlay.AppState;
import app.ads.overlay.Widget;
import app.core.xml.XmlNode;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A Widget that owns its entry panels and up to two overlay panels. It forwards lifecycle and
 * pointer calls to every entry, and key calls to the selected entry and the overlays, besides
 * doing its own handling.
 */
final class ListWidget
implements Widget {
    /**
     * Top-left corner and size of the list area; entry panels are laid out from this origin and
     * move with it.
     */
    private int originX;
    private int originY;
    private int width;
    private int height;
    /**
     * Design dimensions handed unchanged to the init of every child panel.
     */
    private int designWidth;
    private int designHeight;
    private XmlNode rootNode;
    /**
     * Entry panels in display order; the entry at index i is list position i + 1.
     */
    private Vector items;
    /**
     * View id from each static entry's select-view attribute, AppState.NONE when it is absent or
     * unparseable; stays empty for data-bound lists.
     */
    private Vector selectViews;
    /**
     * One-based child position of the list-item each static entry came from, so hidden items cause
     * no shift. For example, if item 1 fails its condition, entry 0 maps to 2. Stays empty for
     * data-bound lists.
     */
    private Vector itemIndexes;
    private boolean vertical;
    /**
     * List-level view shown on selection when the selected entry has no view of its own.
     */
    private int selectView;
    /**
     * 0 means keys only move the window, 1 ("auto") selects on every selection move, 2 ("manuel")
     * selects only on fire or a tap.
     */
    private int selectMode;
    /**
     * Lower-cased variable name notified with the one-based selected position; an empty string
     * turns it off.
     */
    private String bookmark;
    /**
     * XML templates of the hover list-items; when several share a layer, the last one found wins.
     */
    private XmlNode hoverUnder;
    private XmlNode hoverOver;
    /**
     * Panels built from those templates, painted behind and in front of the selected entry.
     */
    private Widget hoverBack;
    private Widget hoverFront;
    /**
     * Set when data-binding is present; dataIterate names the variable that holds the selected row
     * while the overlays are built.
     */
    private boolean dataBound;
    private String dataIterate;
    /**
     * Gap in pixels between a list edge and the scroll arrow drawn beyond it.
     */
    private int arrowMargin;
    /**
     * Size of one entry slot; entry i is placed i slots from the origin along the list axis.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Zero-based index of the highlighted entry.
     */
    private int selected;
    /**
     * Pixels the entries still have to slide. Positive moves them toward the start (up or left)
     * and negative toward the end; paint uses it up.
     */
    private int scrollOffset;
    /**
     * Pixels moved per frame, or -1 to have paint work out a speed from the remaining offset.
     */
    private int scrollSpeed;
    /**
     * Index of the last entry in the visible window; paint takes the first as firstVisible + 1 -
     * visibleCount().
     */
    private int firstVisible;
    /**
     * One of Graphics.TOP, VCENTER or BOTTOM, used only to offset a list shorter than its area.
     */
    private int valign;
    /**
     * Drag tracking: the start point is -1,-1 when the press fell outside the list, and dragged
     * turns true once the pointer moves more than 22 pixels along the list axis.
     */
    private boolean dragged;
    private int dragStartX;
    private int dragStartY;
    /**
     * -1 after a press inside the list, 0 once a single-slot list has turned the drag into a key
     * step, so one drag gives at most one step.
     */
    private int dragState;
    /**
     * Total pixels the entries were moved by dragging; resetDrag moves them back by these amounts.
     */
    private int dragOffsetY;
    private int dragOffsetX;
    /**
     * Entry hit by the last press inside the list, or -1.
     */
    private int hoveredIndex;

    /**
     * Starts with no entries and selected at -1; init later sets the working defaults.
     */
    ListWidget(DesignPanel owner) {
        this.originX = 0;
        this.originY = 0;
        this.width = 0;
        this.height = 0;
        this.items = new Vector();
        this.selectViews = new Vector();
        this.itemIndexes = new Vector();
        this.bookmark = "";
        this.dragged = false;
        this.dragOffsetX = 0;
        this.dragOffsetY = 0;
        this.hoveredIndex = -1;
        this.scrollOffset = 0;
        this.scrollSpeed = 0;
        this.dragState = 0;
        this.firstVisible = 0;
        this.dataBound = false;
        this.selected = -1;
        this.vertical = false;
    }

    /**
     * Shifts the origin and every entry and overlay by the same amount, so the relative layout and
     * any drag offset are kept.
     */
    public final void moveBy(int dx, int dy) {
        this.originX = this.originX + dx;
        this.originY = this.originY + dy;
        this.moveItems(dx, dy);
    }

    /**
     * Creates one entry per non-hover list-item whose if condition holds. Placed entries are
     * numbered one after another, so hidden items leave no gap in the layout; hover items only
     * record the overlay templates.
     */
    private void buildStaticItems() {
        XmlNode xmlNode = this.rootNode;
        // Counts list-item children by probing one-based positions until getChild returns null;
        // with three items the probe stops at 4 and itemCount is 3.
        int[] path = new int[1];
        path[0] = 1;
        while (xmlNode.getChild("list-item", path) != null) {
            path[0] = path[0] + 1;
        }
        int itemCount = path[0] - 1;
        path[0] = 1;
        int added = 0;
        int index = 0;
        while (index < itemCount) {
            XmlNode itemNode = xmlNode.getChild("list-item", path);
            if (itemNode != null) {
                String display = AppState.getAttribute(itemNode, "display");
                boolean hover = false;
                // The layer attribute of a hover item picks its slot: "under" paints behind the
                // selected entry, anything else or no layer paints in front.
                if (display != null && display.toLowerCase().compareTo("hover") == 0) {
                    hover = true;
                    String layer = AppState.getAttribute(itemNode, "layer");
                    boolean under = false;
                    if (layer != null) {
                        under = layer.toLowerCase().compareTo("under") == 0;
                    }
                    if (under) {
                        this.hoverUnder = itemNode;
                    } else {
                        this.hoverOver = itemNode;
                    }
                }
                if (!hover) {
                    String condition = AppState.getAttribute(itemNode, "if");
                    boolean visible = true;
                    // ';'-separated terms; a leading '!' requires the resolved value to be empty
                    if (condition != null && condition.length() > 0) {
                        String expression = condition;
                        String resolved = null;
                        if (expression != null && expression.length() > 0) {
                            // With a ';' after position 0, every term must pass and the first
                            // failing term hides the item. For example, "a;!b" stays visible only
                            // when resolveValue("a") is non-empty and resolveValue("!b") is empty
                            // or null.
                            if (expression.indexOf(";") > 0) {
                                String[] terms = AppState.splitString(expression, ';');
                                int term = 0;
                                while (term < terms.length) {
                                    boolean expectSet = true;
                                    String text;
                                    if ((text = terms[term]) != null && text.length() > 0 && text.charAt(0) == '!') {
                                        expectSet = false;
                                    }
                                    if (expectSet) {
                                        if ((resolved = AppState.resolveValue(text)) == null || resolved.length() == 0) {
                                            visible = false;
                                            break;
                                        }
                                    } else if ((resolved = AppState.resolveValue(text)) != null && resolved.length() > 0) {
                                        visible = false;
                                        break;
                                    }
                                    ++term;
                                }
                            } else {
                                // A single expression follows the same rule, and the '!' stays
                                // part of the text passed to resolveValue.
                                boolean expectSet = true;
                                if (expression != null && expression.length() > 0 && expression.charAt(0) == '!') {
                                    expectSet = false;
                                }
                                if (expectSet) {
                                    if ((resolved = AppState.resolveValue(expression)) == null || resolved.length() == 0) {
                                        visible = false;
                                    }
                                } else if ((resolved = AppState.resolveValue(expression)) != null && resolved.length() > 0) {
                                    visible = false;
                                }
                            }
                        }
                    }
                    if (visible) {
                        // Exposes the zero-based number of the entry being built through
                        // sys.list.init while its panel inits; the value is cleared after the
                        // loop.
                        AppState.setValue("sys.list.init", "" + added);
                        DesignPanel designPanel = new DesignPanel();
                        // Entries are stacked from the current origin: with itemHeight 30, the
                        // third placed entry (added = 2) starts 60 pixels below originY.
                        if (this.vertical) {
                            designPanel.setBounds(this.originX, this.originY + this.itemHeight * added, this.itemWidth, this.itemHeight);
                        } else {
                            designPanel.setBounds(this.originX + this.itemWidth * added, this.originY, this.itemWidth, this.itemHeight);
                        }
                        designPanel.init(this.designWidth, this.designHeight, itemNode, false);
                        this.items.addElement(designPanel);
                        // An unparseable select-view falls back to AppState.NONE instead of
                        // failing the build.
                        String view = AppState.getAttribute(itemNode, "select-view");
                        int viewId = AppState.NONE;
                        if (view != null) {
                            try {
                                viewId = Integer.parseInt(view);
                            } catch (Exception exception) {
                                viewId = AppState.NONE;
                            }
                        }
                        // A NONE value is still stored, so this vector stays index-aligned with
                        // items.
                        this.selectViews.addElement(new Integer(viewId));
                        // The one-based child position lets applyItemBindings find this item's
                        // select/global elements even when earlier items were hidden.
                        this.itemIndexes.addElement(new Integer(index + 1));
                        ++added;
                    }
                }
            }
            path[0] = path[0] + 1;
            ++index;
        }
        AppState.setValue("sys.list.init", "");
    }

    /**
     * Rebuilds the hover overlays at the selected entry's origin. For data-bound lists, the
     * iterate variable holds the one-based selected position during the rebuild so the templates
     * bind to that row, and it is removed afterwards.
     */
    private void layoutOverlays() {
        if (this.dataBound) {
            int position = this.selected + 1;
            DesignPanel.setInt(this.dataIterate, position);
        }
        int x = 0;
        int y = 0;
        DesignPanel designPanel;
        // A selection past the end, as on an empty list where selected is 0, leaves the overlays
        // at 0,0.
        if (this.selected < this.items.size() && (designPanel = (DesignPanel) this.items.elementAt(this.selected)) != null) {
            x = designPanel.originX;
            y = designPanel.originY;
        }
        if (this.hoverUnder != null) {
            // Each overlay panel is created once, then cleared and re-initialised on later calls
            // rather than replaced.
            if (this.hoverBack == null) {
                this.hoverBack = new DesignPanel();
            } else {
                this.hoverBack.clearAll(false);
            }
            this.hoverBack.setBounds(x, y, this.itemWidth, this.itemHeight);
            this.hoverBack.init(this.designWidth, this.designHeight, this.hoverUnder, false);
        }
        if (this.hoverOver != null) {
            if (this.hoverFront == null) {
                this.hoverFront = new DesignPanel();
            } else {
                this.hoverFront.clearAll(false);
            }
            this.hoverFront.setBounds(x, y, this.itemWidth, this.itemHeight);
            this.hoverFront.init(this.designWidth, this.designHeight, this.hoverOver, false);
        }
        if (this.dataBound) {
            DesignPanel.remove(this.dataIterate);
        }
    }

    /**
     * Resets every setting to its default, reads the list attributes, rebuilds the entries and
     * overlays, applies vertical alignment and publishes the first hover values. itemWidth
     * defaults to the current width and entries are placed from the current origin, so setBounds
     * must already have run.
     */
    public final void init(int designWidth, int designHeight, XmlNode xmlNode, boolean flag) {
        this.designWidth = designWidth;
        this.designHeight = designHeight;
        this.rootNode = xmlNode;
        this.dataBound = false;
        // Defaults: a vertical list, mode 0, first entry selected, 30-pixel slots, automatic
        // scroll speed and a 1-pixel arrow margin.
        this.vertical = true;
        this.selectView = AppState.NONE;
        this.bookmark = "";
        this.selectMode = 0;
        this.firstVisible = 0;
        this.selected = 0;
        this.hoverUnder = null;
        this.hoverOver = null;
        this.hoverBack = null;
        this.hoverFront = null;
        this.arrowMargin = 1;
        this.itemWidth = this.width;
        this.itemHeight = 30;
        this.scrollSpeed = -1;
        String value;
        if ((value = AppState.getAttribute(xmlNode, "item-width")) != null) {
            try {
                this.itemWidth = Integer.parseInt(value);
            } catch (Exception exception) {
                // keep the default
            }
        }
        if ((value = AppState.getAttribute(xmlNode, "item-height")) != null) {
            try {
                this.itemHeight = Integer.parseInt(value);
            } catch (Exception exception) {
                // keep the default
            }
        }
        if ((value = AppState.getAttribute(xmlNode, "scroll-speed")) != null) {
            try {
                this.scrollSpeed = Integer.parseInt(value);
            } catch (Exception exception) {
                // keep the default
            }
        }
        if ((value = AppState.getAttribute(xmlNode, "arrow-margin")) != null) {
            try {
                this.arrowMargin = Integer.parseInt(value);
            } catch (Exception exception) {
                // keep the default
            }
        }
        if ((value = AppState.getAttribute(xmlNode, "item-select")) != null) {
            try {
                // item-select is one-based in the XML, so "3" selects index 2.
                this.selected = Integer.parseInt(value) - 1;
            } catch (Exception exception) {
                // keep the default
            }
        }
        if ((value = AppState.getAttribute(xmlNode, "orientation")) != null) {
            value = value.toLowerCase();
            if (value.compareTo("horizontal") == 0) {
                this.vertical = false;
            }
        }
        if ((value = AppState.getAttribute(xmlNode, "select-mode")) != null) {
            value = value.toLowerCase();
            // Only these two lower-cased values change the mode; any other value keeps mode 0.
            if (value.compareTo("manuel") == 0) {
                this.selectMode = 2;
            } else if (value.compareTo("auto") == 0) {
                this.selectMode = 1;
            }
        }
        if ((value = AppState.getAttribute(xmlNode, "select-bookmark")) != null) {
            this.bookmark = value.toLowerCase();
        }
        if ((value = AppState.getAttribute(xmlNode, "select-view")) != null) {
            try {
                this.selectView = Integer.parseInt(value);
            } catch (Exception exception) {
                // keep the default
            }
        }
        value = AppState.getAttribute(xmlNode, "valign");
        this.valign = Graphics.TOP;
        if (value != null) {
            value = value.toLowerCase();
            if (value.compareTo("center") == 0) {
                this.valign = Graphics.VCENTER;
            } else if (value.compareTo("bottom") == 0) {
                this.valign = Graphics.BOTTOM;
            }
        }
        // The three vectors are emptied together so their positions stay aligned when rebuilt.
        this.items.removeAllElements();
        this.selectViews.removeAllElements();
        this.itemIndexes.removeAllElements();
        String binding;
        // A non-empty data-binding switches to row-driven building; otherwise buildStaticItems
        // applies the if conditions and per-item views.
        if ((binding = AppState.getAttribute(this.rootNode, "data-binding")) != null && binding.length() > 0) {
            this.dataBound = true;
            this.dataIterate = AppState.getAttribute(this.rootNode, "data-iterate");
            int[] path = new int[1];
            path[0] = 1;
            while (this.rootNode.getChild("list-item", path) != null) {
                path[0] = path[0] + 1;
            }
            int itemCount = path[0] - 1;
            path[0] = 1;
            // child position of each template item, -1 for hover layers
            int[] templates = new int[itemCount];
            int templateCount = 0;
            int index = 0;
            while (index < itemCount) {
                XmlNode itemNode = this.rootNode.getChild("list-item", path);
                if (itemNode != null) {
                    String display = AppState.getAttribute(itemNode, "display");
                    boolean hover = false;
                    if (display != null && display.toLowerCase().compareTo("hover") == 0) {
                        hover = true;
                        String layer = AppState.getAttribute(itemNode, "layer");
                        boolean under = false;
                        if (layer != null) {
                            under = layer.toLowerCase().compareTo("under") == 0;
                        }
                        if (under) {
                            this.hoverUnder = itemNode;
                        } else {
                            this.hoverOver = itemNode;
                        }
                    }
                    if (hover) {
                        templates[index] = -1;
                    } else {
                        templates[index] = path[0];
                        ++templateCount;
                    }
                }
                path[0] = path[0] + 1;
                ++index;
            }
            // When every list-item is a hover item, no entries are built and no rows are read.
            if (templateCount != 0) {
                int slot = 0;
                int added = 0;
                // Rows come from DesignPanel.open and DesignPanel.advance until null. Each row
                // takes the next non-hover template, skipping -1 slots and wrapping: with
                // list-items [A, hover, B], templates is {1, -1, 3} and rows use A, B, A, B.
                XmlNode row = DesignPanel.open(binding, this.dataIterate);
                while (row != null) {
                    int position = templates[slot];
                    while (position == -1) {
                        if (++slot >= templates.length) {
                            slot = 0;
                        }
                        position = templates[slot];
                    }
                    path[0] = position;
                    if (++slot >= templates.length) {
                        slot = 0;
                    }
                    XmlNode template = this.rootNode.getChild("list-item", path);
                    AppState.setValue("sys.list.init", "" + added);
                    DesignPanel designPanel = new DesignPanel();
                    if (this.vertical) {
                        designPanel.setBounds(this.originX, this.originY + this.itemHeight * added, this.itemWidth, this.itemHeight);
                    } else {
                        designPanel.setBounds(this.originX + this.itemWidth * added, this.originY, this.itemWidth, this.itemHeight);
                    }
                    designPanel.init(this.designWidth, this.designHeight, template, false);
                    this.items.addElement(designPanel);
                    ++added;
                    row = DesignPanel.advance();
                }
                // In auto mode, a list with at least one row notifies the bookmark with position
                // 1.
                if (this.selectMode == 1 && this.bookmark.length() > 0 && added > 0) {
                    DesignPanel.setIntNotify(this.bookmark, 1);
                }
                AppState.setValue("sys.list.init", "");
            }
        } else {
            this.buildStaticItems();
        }
        // Alignment applies only when the entries don't fill the height. With height 100 and two
        // 30-pixel entries, used is 60, so bottom moves them down 40 and center moves them down
        // 20. The total uses itemHeight even for horizontal lists.
        int available = this.height;
        int used;
        if ((used = this.items.size() * this.itemHeight) < available && this.valign != Graphics.TOP) {
            int offset = available - used;
            if (this.valign == Graphics.VCENTER) {
                offset >>= 1;
            }
            this.moveItems(0, offset);
        }
        this.layoutOverlays();
        // Hover is published zero-based under sys.menu and one-based under sys.data; both select
        // values start empty.
        AppState.setValue("sys.menu.hover", "" + this.selected);
        AppState.setValue("sys.menu.select", "");
        AppState.setValue("sys.data.hover", "" + (this.selected + 1));
        AppState.setValue("sys.data.select", "");
    }

    /**
     * Only records the area; entries already built stay where they are, and moveBy is what shifts
     * a built list.
     */
    public final void setBounds(int x, int y, int width, int height) {
        this.originX = x;
        this.originY = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Moves every entry and both overlays together, so overlays stay over the selected entry
     * during scrolling and dragging.
     */
    private void moveItems(int dx, int dy) {
        for (int i = 0; i < this.items.size(); ++i) {
            Widget widget;
            if ((widget = (DesignPanel) this.items.elementAt(i)) == null) continue;
            widget.moveBy(dx, dy);
        }
        if (this.hoverFront != null) {
            this.hoverFront.moveBy(dx, dy);
        }
        if (this.hoverBack != null) {
            this.hoverBack.moveBy(dx, dy);
        }
    }

    /**
     * Edges are inclusive: a point exactly at originX + width still counts as inside.
     */
    private boolean containsPoint(int x, int y) {
        if (x >= this.originX && x <= this.originX + this.width && y >= this.originY && y <= this.originY + this.height) {
            return true;
        }
        return false;
    }

    /**
     * Requires all four corners of the entry inside the list area. A 30-pixel entry at originY +
     * 80 in a 100-pixel-high list fails because its bottom edge is at originY + 110.
     */
    private boolean isItemFullyVisible(int index) {
        boolean visible = false;
        DesignPanel designPanel;
        if (this.items.isEmpty()) return true; // an empty list has nothing to scroll
        if ((designPanel = (DesignPanel) this.items.elementAt(index)) != null && this.containsPoint(designPanel.originX, designPanel.originY) && this.containsPoint(designPanel.originX + designPanel.width, designPanel.originY) && this.containsPoint(designPanel.originX, designPanel.originY + designPanel.height) && this.containsPoint(designPanel.originX + designPanel.width, designPanel.originY + designPanel.height)) {
            visible = true;
        }
        return visible;
    }

    /**
     * Advances the scroll animation one step and moves the entries by it. Then paints the entries
     * in the current window, with the overlays around the selected one, and draws the scroll
     * arrows outside the clip.
     */
    public final void paint(Graphics graphics) {
        AppState.pushClip(graphics, this.originX, this.originY, this.width, this.height);
        int dx = 0;
        int dy = 0;
        boolean autoSpeed = false;
        // With scrollSpeed -1 the step is a third of the remaining distance, at least 1. An offset
        // of 30 moves 10, then 20 moves 6, then 14 moves 4, so the slide eases to a stop; -1 is
        // restored after the step.
        if (this.scrollSpeed == -1) {
            int distance;
            if ((distance = this.scrollOffset) < 0) {
                distance = -distance;
            }
            this.scrollSpeed = distance / 3;
            if (distance > 0 && this.scrollSpeed <= 0) {
                this.scrollSpeed = 1;
            }
            autoSpeed = true;
        }
        // A step never overshoots: when less than a full step remains, the entries move exactly
        // the remainder and the offset is clamped to 0.
        if (this.scrollOffset > 0) {
            if (this.vertical) {
                dy = -this.scrollSpeed;
                if (this.scrollOffset < this.scrollSpeed) {
                    dy = -this.scrollOffset;
                }
            } else {
                dx = -this.scrollSpeed;
                if (this.scrollOffset < this.scrollSpeed) {
                    dx = -this.scrollOffset;
                }
            }
            this.scrollOffset = this.scrollOffset - this.scrollSpeed;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
        if (this.scrollOffset < 0) {
            if (this.vertical) {
                dy = this.scrollSpeed;
                if (-this.scrollOffset < this.scrollSpeed) {
                    dy = -this.scrollOffset;
                }
            } else {
                dx = this.scrollSpeed;
                if (-this.scrollOffset < this.scrollSpeed) {
                    dx = -this.scrollOffset;
                }
            }
            this.scrollOffset = this.scrollOffset + this.scrollSpeed;
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }
        }
        if (autoSpeed) {
            this.scrollSpeed = -1;
        }
        this.moveItems(dx, dy);
        int first;
        // The window ends at firstVisible: with visibleCount 3 and firstVisible 4, first is 2 and
        // the exclusive end is 5.
        if ((first = this.firstVisible + 1 - this.visibleCount()) < 0) {
            first = 0;
        }
        int shown;
        if ((shown = this.items.size()) > this.visibleCount()) {
            shown = this.visibleCount();
        }
        int last = shown + first;
        // While sliding, one extra entry before and two after are painted so entries moving into
        // view are drawn; both ends are clamped to the list.
        if (this.scrollOffset != 0) {
            --first;
            last += 2;
            if (first < 0) {
                first = 0;
            }
            if (last > this.items.size()) {
                last = this.items.size();
            }
        }
        // atStart and atEnd begin as guesses from the window and are replaced by a corner check
        // whenever the first or last entry is painted.
        boolean atStart = first == 0;
        boolean atEnd = last == this.items.size();
        // At rest, the entry just past the window is painted too, so a partly visible next entry
        // shows.
        if (this.scrollOffset == 0 && last < this.items.size()) {
            ++last;
        }
        // During a vertical drag the entries no longer match the window bookkeeping, so all of
        // them are painted and the clip hides the rest.
        if (this.dragOffsetY != 0) {
            first = 0;
            last = this.items.size();
        }
        int index = first;
        while (index < last) {
            DesignPanel designPanel;
            // hoverBack is painted just before the selected entry and hoverFront just after, so
            // they sit under and over it.
            if (this.selected == index && this.hoverBack != null) {
                this.hoverBack.paint(graphics);
            }
            if ((designPanel = (DesignPanel) this.items.elementAt(index)) != null) {
                designPanel.paint(graphics);
                if (index == 0) {
                    atStart = this.isItemFullyVisible(index);
                } else if (index == this.items.size() - 1) {
                    atEnd = this.isItemFullyVisible(index);
                }
            }
            if (this.selected == index && this.hoverFront != null) {
                this.hoverFront.paint(graphics);
            }
            ++index;
        }
        graphics.setColor(0xFFFFFF);
        // The clip is widened to the whole screen because the arrows sit beyond the list edges by
        // the arrow size plus arrowMargin.
        graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        if (this.vertical) {
            int upY = this.originY - AppState.getArrowSize() - this.arrowMargin;
            if (!atStart && AppState.arrowsEnabled()) {
                AppState.drawUpArrow(graphics, this.originX + this.width / 2, upY, 17);
            }
            int downY = this.originY + this.height + AppState.getArrowSize() + this.arrowMargin;
            if (!atEnd && AppState.arrowsEnabled()) {
                AppState.drawDownArrow(graphics, this.originX + this.width / 2, downY, 33);
            }
        } else {
            int leftX = this.originX - AppState.getArrowSize() - this.arrowMargin;
            if (!atStart && AppState.arrowsEnabled()) {
                AppState.drawLeftArrow(graphics, leftX, this.originY + this.height / 2, 6);
            }
            int rightX = this.originX + this.width + AppState.getArrowSize() + this.arrowMargin;
            if (!atEnd && AppState.arrowsEnabled()) {
                AppState.drawRightArrow(graphics, rightX, this.originY + this.height / 2, 10);
            }
        }
        // In mode 2, a non-empty list sets the left label to "$select" whenever no left text is
        // set.
        if (this.items.size() > 0 && this.selectMode == 2 && AppState.getLeftText().length() == 0) {
            AppState.setLeftText("$select", true);
        }
        AppState.popClip(graphics);
    }

    /**
     * Forwards a key press or release to the selected entry, then to the under overlay and the
     * over overlay.
     */
    private void dispatchKey(int keyCode, int gameAction, boolean pressed) {
        if (this.selected < this.items.size()) {
            if (pressed) {
                ((Widget) this.items.elementAt(this.selected)).keyPressed(keyCode, gameAction);
            } else {
                ((Widget) this.items.elementAt(this.selected)).keyReleased(keyCode, gameAction);
            }
        }
        if (this.hoverBack != null) {
            if (pressed) {
                this.hoverBack.keyPressed(keyCode, gameAction);
            } else {
                this.hoverBack.keyReleased(keyCode, gameAction);
            }
        }
        if (this.hoverFront != null) {
            if (pressed) {
                this.hoverFront.keyPressed(keyCode, gameAction);
            } else {
                this.hoverFront.keyReleased(keyCode, gameAction);
            }
        }
    }

    /**
     * Whole slots that fit along the list axis, at least 1: a height of 100 with itemHeight 30
     * gives 3, and a height of 20 gives 1.
     */
    private int visibleCount() {
        if (this.vertical) {
            int count;
            if ((count = this.height / this.itemHeight) == 0) {
                count = 1;
            }
            return count;
        }
        int count;
        if ((count = this.width / this.itemWidth) == 0) {
            count = 1;
        }
        return count;
    }

    /**
     * Undoes any drag displacement so key navigation starts from the positions that the window
     * bookkeeping assumes.
     */
    private void resetDrag() {
        this.moveItems(-this.dragOffsetX, -this.dragOffsetY);
        this.dragOffsetX = 0;
        this.dragOffsetY = 0;
    }

    /**
     * Up or left, and down or right, act only when they match the orientation. Mode 0 moves the
     * window end; the other modes move the selection and move the window once the selection leaves
     * it. Each window move queues one slot of scrollOffset for paint to animate.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        if (gameAction == Canvas.UP && this.vertical || gameAction == Canvas.LEFT && !this.vertical) {
            this.resetDrag();
            if (this.selectMode == 0) {
                // Mode 0 up, with visibleCount 3: firstVisible 4 goes to 3 and scrolls, 3 goes to
                // 2 and scrolls, and 2 goes to 1 without scrolling because the window already
                // starts at 0.
                if (this.firstVisible > 0) {
                    --this.firstVisible;
                    if (this.firstVisible >= this.visibleCount() - 1) {
                        this.scrollOffset += this.vertical ? -this.itemHeight : -this.itemWidth;
                    }
                }
            } else if (this.selected > 0) {
                --this.selected;
                if (this.selected + (this.visibleCount() - 1) < this.firstVisible) {
                    --this.firstVisible;
                    this.scrollOffset += this.vertical ? -this.itemHeight : -this.itemWidth;
                    if (this.firstVisible < 0) {
                        this.firstVisible = 0;
                    }
                }
                // Auto mode selects on every move; selectItem takes the one-based position.
                if (this.selectMode == 1) {
                    this.selectItem(this.selected + 1);
                }
                this.layoutOverlays();
            }
        }
        if (gameAction == Canvas.DOWN && this.vertical || gameAction == Canvas.RIGHT && !this.vertical) {
            this.resetDrag();
            if (this.selectMode == 0) {
                // The first press from the start jumps firstVisible to visibleCount. With
                // visibleCount 3 and five entries, 0 becomes 3 and scrolls one slot, 4 scrolls
                // again, and 5 clamps to 4 with no scroll.
                if (this.firstVisible < this.visibleCount() - 1) {
                    this.firstVisible += this.visibleCount() - this.firstVisible;
                } else {
                    ++this.firstVisible;
                }
                if (this.firstVisible >= this.items.size()) {
                    this.firstVisible = this.items.size() - 1;
                } else if (this.firstVisible > this.visibleCount() - 1) {
                    this.scrollOffset += this.vertical ? this.itemHeight : this.itemWidth;
                }
            } else if (this.selected < this.items.size() - 1) {
                ++this.selected;
                // The window end follows the selection once the selection passes it. With
                // visibleCount 3 and firstVisible 2, moving to index 3 sets firstVisible to 3 and
                // queues one slot; moves among the first visibleCount entries never scroll.
                int newFirst = this.firstVisible;
                if (this.firstVisible < this.selected) {
                    newFirst = this.selected;
                }
                if (this.firstVisible < this.items.size() - 1 && newFirst > this.visibleCount() - 1 && newFirst != this.firstVisible) {
                    this.scrollOffset += this.vertical ? this.itemHeight : this.itemWidth;
                }
                this.firstVisible = newFirst;
                if (this.selectMode == 1) {
                    this.selectItem(this.selected + 1);
                }
                this.layoutOverlays();
            }
        }
        // Fire selects only in mode 2; in mode 1 moving has already selected.
        if ((gameAction == Canvas.FIRE || keyCode == AppState.KEY_FIRE) && this.selectMode == 2) {
            this.selectItem(this.selected + 1);
        }
        // Hover values are updated before the key reaches the children, so they see the new
        // selection.
        AppState.setValue("sys.menu.hover", "" + this.selected);
        AppState.setValue("sys.data.hover", "" + (this.selected + 1));
        this.dispatchKey(keyCode, gameAction, true);
    }

    /**
     * Copies each global element under the entry's list-item/select into AppState. The name takes
     * value if present, otherwise the string DesignPanel.getString returns for bind; an element
     * without a name, or without both value and bind, is skipped.
     */
    private void applyItemBindings(int position) {
        int itemPosition = position;
        // Static lists map the position through itemIndexes; data-bound lists leave that vector
        // empty and use the position itself as the list-item index.
        if (this.itemIndexes.size() > 0) {
            Integer stored = (Integer) this.itemIndexes.elementAt(position - 1);
            itemPosition = stored.intValue();
        }
        // The path holds one-based indexes for list-item, select and global; only the last one
        // advances, so the walk stops at the first missing global.
        int[] path = new int[]{itemPosition, 1, 1};
        XmlNode globalNode;
        while ((globalNode = this.rootNode.getChild("list-item/select/global", path)) != null) {
            String name = AppState.getAttribute(globalNode, "name");
            boolean valid = true;
            if (name == null) {
                valid = false;
            }
            String value;
            if ((value = AppState.getAttribute(globalNode, "value")) == null) {
                if ((value = AppState.getAttribute(globalNode, "bind")) != null) {
                    value = DesignPanel.getString(value);
                } else {
                    valid = false;
                }
            }
            if (valid) {
                AppState.setValue(name, value);
            }
            path[2] = path[2] + 1;
        }
    }

    /**
     * Publishes the position one-based under sys.data.select and zero-based under sys.menu.select,
     * notifies the bookmark and applies the bindings. It then shows the entry's own select-view if
     * set, otherwise the list's view.
     */
    private void selectItem(int position) {
        int slot;
        AppState.setValue("sys.menu.select", "" + (position - 1));
        AppState.setValue("sys.data.select", "" + position);
        if (this.bookmark.length() > 0) {
            DesignPanel.setIntNotify(this.bookmark, position);
        }
        this.applyItemBindings(position);
        int view = this.selectView;
        if (this.selectView > AppState.NONE || this.selectViews.size() > 0) {
            Integer itemView;
            if ((slot = position - 1) < this.selectViews.size() && (itemView = (Integer) this.selectViews.elementAt(slot)).intValue() != AppState.NONE) {
                view = itemView.intValue();
            }
            if (view > AppState.NONE) {
                AppState.showView(view, false);
            }
        }
        int fallback;
        // When no view was found in mode 2, AppState.getDefaultSelect picks a fallback: 1 uses the
        // left view and 2 the right view; other positive values show nothing.
        if (view == AppState.NONE && (fallback = AppState.getDefaultSelect()) > 0 && this.selectMode == 2) {
            if (fallback == 1) {
                view = AppState.getLeftView();
            }
            if (fallback == 2) {
                view = AppState.getRightView();
            }
            if (view > AppState.NONE) {
                AppState.showView(view, false);
            }
        }
    }

    /**
     * Only forwards the release; the list itself acts on presses.
     */
    public final void keyReleased(int keyCode, int gameAction) {
        this.dispatchKey(keyCode, gameAction, false);
    }

    /**
     * Passes the hide on to every entry and both overlays.
     */
    public final void onHide() {
        for (int i = 0; i < this.items.size(); ++i) {
            ((Widget) this.items.elementAt(i)).onHide();
        }
        if (this.hoverFront != null) {
            this.hoverFront.onHide();
        }
        if (this.hoverBack != null) {
            this.hoverBack.onHide();
        }
    }

    /**
     * Passes the show on, then republishes the hover values for the current selection.
     */
    public final void onShow() {
        for (int i = 0; i < this.items.size(); ++i) {
            ((Widget) this.items.elementAt(i)).onShow();
        }
        if (this.hoverFront != null) {
            this.hoverFront.onShow();
        }
        if (this.hoverBack != null) {
            this.hoverBack.onShow();
        }
        AppState.setValue("sys.menu.hover", "" + this.selected);
        AppState.setValue("sys.data.hover", "" + (this.selected + 1));
    }

    /**
     * Clears the children, which always receive false, but keeps the entry vectors and settings.
     */
    public final void clearAll(boolean flag) {
        for (int i = 0; i < this.items.size(); ++i) {
            ((Widget) this.items.elementAt(i)).clearAll(false);
        }
        if (this.hoverFront != null) {
            this.hoverFront.clearAll(false);
        }
        if (this.hoverBack != null) {
            this.hoverBack.clearAll(false);
        }
    }

    /**
     * Ticks every entry and both overlays once per call.
     */
    public final void tick() {
        for (int i = 0; i < this.items.size(); ++i) {
            ((Widget) this.items.elementAt(i)).tick();
        }
        if (this.hoverFront != null) {
            this.hoverFront.tick();
        }
        if (this.hoverBack != null) {
            this.hoverBack.tick();
        }
    }

    /**
     * Children always get the drag. The list itself scrolls only for drags that began inside it,
     * after the threshold, and stops at the ends; with one slot, the drag becomes a single key
     * step.
     */
    public final void pointerDragged(int x, int y) {
        for (int i = 0; i < this.items.size(); ++i) {
            ((Widget) this.items.elementAt(i)).pointerDragged(x, y);
        }
        // A drag that began outside the list only reaches the children.
        if (this.dragStartX == -1 && this.dragStartY == -1) {
            return;
        }
        // The threshold is measured from the press point along the list axis only, so sideways
        // movement on a vertical list never starts a drag.
        if (!this.dragged) {
            if (this.vertical) {
                int distance = y - this.dragStartY;
                if (distance < 0) {
                    distance = -distance;
                }
                if (distance > 22) {
                    this.dragged = true;
                }
            } else {
                int distance = x - this.dragStartX;
                if (distance < 0) {
                    distance = -distance;
                }
                if (distance > 22) {
                    this.dragged = true;
                }
            }
        }
        // with a single visible item a drag acts like the matching key press (key code, game action)
        if (this.dragged && this.vertical) {
            // dragStartY moves to the current point, so each call handles only the distance since
            // the last one. A press at 100, then moves to 90 and 75, trips the threshold at 75 and
            // slides the entries up 25.
            int delta = y - this.dragStartY;
            this.dragStartY = y;
            int towardEnd = delta < 0 ? -delta : 0;
            int towardStart = delta > 0 ? delta : 0;
            // A finger moving up pulls the content toward the end only while the last entry is not
            // fully visible; moving down stops once the first entry is fully visible.
            if (towardEnd > 0) {
                if (this.visibleCount() == 1) {
                    if (this.dragState == -1) {
                        this.keyPressed(Canvas.KEY_NUM8, Canvas.DOWN);
                        this.keyReleased(Canvas.KEY_NUM8, Canvas.DOWN);
                        this.dragState = 0;
                    }
                } else if (!this.isItemFullyVisible(this.items.size() - 1)) {
                    this.moveItems(0, -towardEnd);
                    this.dragOffsetY = this.dragOffsetY - towardEnd;
                }
            }
            if (towardStart > 0) {
                if (this.visibleCount() == 1) {
                    if (this.dragState == -1) {
                        this.keyPressed(Canvas.KEY_NUM2, Canvas.UP);
                        this.keyReleased(Canvas.KEY_NUM2, Canvas.UP);
                        this.dragState = 0;
                    }
                } else if (!this.isItemFullyVisible(0)) {
                    this.moveItems(0, towardStart);
                    this.dragOffsetY = this.dragOffsetY + towardStart;
                }
            }
        } else if (this.dragged && !this.vertical) {
            // The same handling along x, with the displacement kept in dragOffsetX.
            int delta = x - this.dragStartX;
            this.dragStartX = x;
            int towardEnd = delta < 0 ? -delta : 0;
            int towardStart = delta > 0 ? delta : 0;
            if (towardEnd > 0) {
                if (this.visibleCount() == 1) {
                    if (this.dragState == -1) {
                        this.keyPressed(Canvas.KEY_NUM6, Canvas.RIGHT);
                        this.keyReleased(Canvas.KEY_NUM6, Canvas.RIGHT);
                        this.dragState = 0;
                    }
                } else if (!this.isItemFullyVisible(this.items.size() - 1)) {
                    this.moveItems(-towardEnd, 0);
                    this.dragOffsetX = this.dragOffsetX - towardEnd;
                }
            }
            if (towardStart > 0) {
                if (this.visibleCount() == 1) {
                    if (this.dragState == -1) {
                        this.keyPressed(Canvas.KEY_NUM4, Canvas.LEFT);
                        this.keyReleased(Canvas.KEY_NUM4, Canvas.LEFT);
                        this.dragState = 0;
                    }
                } else if (!this.isItemFullyVisible(0)) {
                    this.moveItems(towardStart, 0);
                    this.dragOffsetX = this.dragOffsetX + towardStart;
                }
            }
        }
    }

    /**
     * Forwards the press, then resets drag state. A press strictly inside the list arms dragging
     * and moves the selection to the entry under it, hit-tested by slot size rather than panel
     * size.
     */
    public final void pointerPressed(int x, int y) {
        for (int i = 0; i < this.items.size(); ++i) {
            ((Widget) this.items.elementAt(i)).pointerPressed(x, y);
        }
        this.dragStartX = -1;
        this.dragStartY = -1;
        this.dragged = false;
        this.hoveredIndex = -1;
        // Points on the border count as outside here, unlike containsPoint.
        if (x <= this.originX || x >= this.originX + this.width || y <= this.originY || y >= this.originY + this.height) {
            return;
        }
        this.dragStartX = x;
        this.dragStartY = y;
        this.dragState = -1;
        int hit = -1;
        if (x >= this.originX && x <= this.originX + this.width && y >= this.originY && y <= this.originY + this.height) {
            for (int i = 0; i < this.items.size(); ++i) {
                DesignPanel designPanel;
                // The first entry whose slot contains the point wins.
                if ((designPanel = (DesignPanel) this.items.elementAt(i)) == null || x < designPanel.originX || y < designPanel.originY || x > designPanel.originX + this.itemWidth || y > designPanel.originY + this.itemHeight) continue;
                hit = i;
                break;
            }
        }
        this.hoveredIndex = hit;
        // A press on empty space inside the list arms a drag but keeps the current selection.
        if (this.hoveredIndex != -1) {
            this.selected = this.hoveredIndex;
            this.layoutOverlays();
            AppState.setValue("sys.menu.hover", "" + this.selected);
            AppState.setValue("sys.data.hover", "" + (this.selected + 1));
        }
    }

    /**
     * Forwards the release, then completes a tap. In mode 2, a press and release on an entry
     * without dragging selects it.
     */
    public final void pointerReleased(int x, int y) {
        for (int i = 0; i < this.items.size(); ++i) {
            ((Widget) this.items.elementAt(i)).pointerReleased(x, y);
        }
        if (this.selectMode == 2 && !this.dragged && this.hoveredIndex != -1) {
            AppState.playFeedback();
            this.selectItem(this.hoveredIndex + 1);
        }
        // A horizontal list with one slot also treats a tap in its row, widened by the arrow size
        // on each side, as a left or right key press. With originX 0 and width 200, x 50 steps
        // left and x 150 steps right; only keyPressed is sent.
        if (!this.dragged && !this.vertical && this.visibleCount() <= 1 && y >= this.originY && y <= this.originY + this.height && x >= this.originX - AppState.getArrowSize() && x <= this.originX + this.width + AppState.getArrowSize()) {
            if (x < this.originX + (this.width >> 1)) {
                AppState.playFeedback();
                this.keyPressed(Canvas.KEY_NUM4, Canvas.LEFT);
            } else {
                AppState.playFeedback();
                this.keyPressed(Canvas.KEY_NUM6, Canvas.RIGHT);
            }
        }
    }
}

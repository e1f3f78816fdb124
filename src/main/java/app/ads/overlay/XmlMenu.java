package app.ads.overlay;

import java.util.Vector;

import app.core.xml.XmlNode;

/**
 * Represents a ui-menu from the xml source.  
 * Generic handler for all menu behaviour.
 */
public abstract class XmlMenu {
	/**
	 * Reference on the root xml node.
	 */
    private XmlNode menuDoc;
    
    /**
     * Menu title.
     */
    String title;
    
    /**
     * Labels of menu items.
     */
    Vector labels = new Vector();
    
    /**
     * Values.  Denote on which page/screen to change.
     */
    Vector values = new Vector();
    
    /**
     * Types of menu items.
     */
    Vector types = new Vector();
    
    /** 
     * 1-based xml positions of the items, -1 for the built-in ones.
     */
    Vector parentIds = new Vector();
    
    /**
     * State flag, set while a text input is displayed over the screen owning this menu.
     */
    boolean active;
    
    public XmlMenu() {
    }
    
    /**
     * Returns true if the menu is currently showing.
     */
    public abstract boolean isShowing();
    
    /**
     * True if the menu has an action.
     */
    public abstract boolean hasAction();
    
    abstract Widget getHandler();
    
    /**
     * Shows the menu.
     */
    public void show() {
        AppState.menuState = 1;
    }
    
    /**
     * Loads a menu from the given source and parses its items.
     */
    final void loadMenu(String menuId) {
        // When nothing loads, no items are parsed and the item lists keep their contents.
        this.menuDoc = AppState.loadXml(menuId);
        if (this.menuDoc == null)
            return;
        parseItems();
    }
    
    /**
     * Loads the default menu, or the two soft key items if it is missing.
     */
    final void loadDefaultMenu() {
        this.menuDoc = AppState.loadXml("/sys.menu.xml");
        if (this.menuDoc == null) {
            // Fallback: two soft key items with empty labels and no view; ListMenu shows them with
            // the current soft key texts.
            addItemNoParent("", 2, AppState.NONE);
            addItemNoParent("", 3, AppState.NONE);
            return;
        }
        parseItems();
    }
    
    /**
     * Gets an item type.
     */
    final int getType(int itemId)
    {
        // Type codes: 0 item, 1 separator, 2 left soft key, 3 right soft key.
        return ((Integer)types.elementAt(itemId)).intValue();
    }
    
    /**
     * Gets an item label.
     */
    final String getLabel(int itemId)
    {
        return (String)labels.elementAt(itemId);
    }

    /**
     * Adds a menu item
     */
    private void addItem(String label, int type, int val, int parentId)
    {
        // Four parallel vectors, always appended together so one index addresses one item in each.
        labels.addElement(label);
        types.addElement(new Integer(type));
        values.addElement(new Integer(val));
        parentIds.addElement(new Integer(parentId));
    }
    private void addItemNoParent(String label, int type, int val)
    {
        addItem(label, type, val, -1);
    }
    
    /**
     * Parses all items
     */
    private void parseItems()
    { 
        XmlNode menu;
        String ats;
        
        // pos[0] is the 1-based position handed to getChild. Counting stops at the first empty
        // position, e.g. three items end with pos[0] = 4, so n = 3.
        int[] pos = {1}; 
        if ((menu = menuDoc.getChild("menu", pos)) == null) return;

        // count the items
        while (menu.getChild("item", pos) != null) pos[0]++; 
        
        int n = pos[0] - 1;
        pos[0] = 1;
        
        XmlNode item;
        String label, value, lower;
        int val, type;
        
        // menu title.
        title = AppState.getAttribute(menu, "label"); 
        // An empty or unresolved menu condition adds no items; the title is still set.
        if ((ats = AppState.getAttribute(menu,"if")) != null && ats.length() > 0)
        {
            if ((value = AppState.resolveValue(ats)) == null || value.length() == 0)
                return; // nothing to show.
        }

        // read attributes of menu items
        for (int i = 0; i < n; i++, pos[0]++)
        {
            if ((item = menu.getChild("item", pos)) == null)
                continue;

            if ((ats = AppState.getAttribute(item,"if")) != null && ats.length() > 0)
            {
                value = AppState.resolveValue(ats);
                if (value == null || value.length() == 0)
                    continue; 
            }
                
            if ((label = AppState.getAttribute(item, "title")) == null)
                label = "";

            val = AppState.NONE;
            type = 0; // menu item

            if ((value = AppState.getAttribute(item,"type")) != null && value.length() > 0)
            {
                lower = value.toLowerCase();

                // Matched by substring and later checks win, e.g. "sk1 sk2" gives 3.
                if (lower.indexOf("separator") >= 0)
                    type = 1;

                if (lower.indexOf("sk1") >= 0)
                    type = 2;

                if (lower.indexOf("sk2") >= 0)
                    type = 3;
            }
            // A non-numeric select-view keeps NONE.
            if ((ats = AppState.getAttribute(item,"select-view")) != null && ats.length() > 0)
            {
                try {
                    val = Integer.parseInt(ats);
                } catch (Exception e1) { } 
            }

            // i + 1 is the item's own xml position even when earlier items were skipped;
            // activateItem uses it to find this item's select globals.
            addItem(label, type, val, i + 1);
        }
    }
    
    /**
     * Activates the item at the given position.
     */    
    final void activateItem(int itemId)
    {
        int type, val;

        type = getType(itemId);

        // Soft key items replay the key press under the input lock instead of switching view.
        if (type == 2) // left soft key
            synchronized(AppState.midlet.inputLock) 
            {
                AppState.midlet.onKey(true,AppState.leftKey);
            }

        if (type == 3) // right soft key
            synchronized(AppState.midlet.inputLock) 
            {
                AppState.midlet.onKey(true,AppState.rightKey);
            }        

        if (type != 0)
            return; // do not handle it.

        if (this.parentIds.size() > 0)
        {
            int p = ((Integer) this.parentIds.elementAt(itemId)).intValue();

            try
            {
                if (p != -1) 
                {
                    String n, v;
                    XmlNode varsRoot;
                    // Cursor over menu 1, item p, select 1 and global k; k advances until no
                    // global remains. Any exception stops the walk silently.
                    int[] pos = {1, p, 1, 1};
                    // apply the global variables selected by the item
                    while ((varsRoot = this.menuDoc.getChild("menu/item/select/global", pos)) != null)
                    {
                        if ((n = AppState.getAttribute(varsRoot, "name")) != null &&
                         (v = AppState.getAttribute(varsRoot, "value")) != null) AppState.setValue(n,v);
                        pos[3]++;
                    }
                }    
            }
            catch (Exception nse) { }
        }

        // The view switch comes after the globals, so the new view sees them.
        if (this.values.size() > 0 && (val = ((Integer) this.values.elementAt(itemId)).intValue()) != AppState.NONE)
            AppState.showView(val, false);
    }
}

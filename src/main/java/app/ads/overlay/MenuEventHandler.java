/*
 * Adapts a ListMenu to the Widget interface: init saves the soft key labels, builds the menu
 * design, puts the cancel text on the right soft key and only then sets the owner's rendered flag.
 * Until that flag is set, paint, tick, clearAll and every input callback return at once;
 * afterwards they are forwarded to the owner's canvas. tick also polls the sys.menu.select value
 * to turn a list selection into an item activation.
 */
package app.ads.overlay;

import javax.microedition.lcdui.Graphics;

import app.core.xml.XmlNode;

/**
 * Handles menu behaviour.
 * Event handler of a ListMenu.
 */
final class MenuEventHandler implements Widget {
    private final ListMenu owner;
        
    MenuEventHandler(ListMenu parent) {
        this.owner = parent;
    }
        
    /**
     * Paints the menu design.
     */
    public final void paint(Graphics g) {
        
        if (owner.rendered == false) return;
        
        if (this.owner.canvas != null) 
        {
            this.owner.canvas.paint(g);
        }
    }
        
    public final void clearAll(boolean repaint) {
        if (this.owner.rendered == false) return;
            
        if (this.owner.canvas != null) 
            this.owner.canvas.clearAll(false);
        this.owner.restoreState();
    }

    public final void tick() {
        if (this.owner.rendered == false) return;
        
        if (this.owner.canvas != null) 
            this.owner.canvas.tick();
        
        int idx;
        
        // A non-negative value is a list position; the menu is hidden first, restoring the soft
        // key labels, then itemIndexes turns the position into the menu item index, e.g. position
        // 1 with a separator at item 1 gives item 2.
        if ((idx = AppState.getInt("sys.menu.select",-1)) >= 0)
        {
            this.owner.hide();
            Integer itemIndex = (Integer) this.owner.itemIndexes.elementAt(idx);
            // adjust index, mapping with itemIndexes/list-items
            this.owner.activateItem(itemIndex.intValue());
        }
    }

    public final void init(int screenId, int zIndex, XmlNode descr, boolean transition) {
        // save softkeys labels/command, display menu commands in softkeys
        this.owner.saveState();
        AppState.setTitle("");
        this.owner.buildDesign(); // populate menu items
        // The right soft key is relabelled only after saveState has captured the old label, so
        // hide can restore it.
        AppState.setRightText(AppState.resolveValue("sys.str.cancel"));
        // wait OK/CANCEL
        this.owner.rendered = true;
    }

    public final void setBounds(int x, int y, int w, int h) {
    }

    public final void keyPressed(int keyCode, int gameAction) {
        if (this.owner.rendered == false) return;
        
        // The right key closes the menu, yet the key is still passed on to the canvas, which hide
        // leaves in place.
        if (AppState.rightKey == keyCode) {
            this.owner.hide();
        }
            
        if (this.owner.canvas != null)
            this.owner.canvas.keyPressed(keyCode, gameAction);
    }

    public final void keyReleased(int keyCode, int gameAction) {
        if (this.owner.rendered == false) 
            return;
        
        if (this.owner.canvas != null)
            this.owner.canvas.keyReleased(keyCode, gameAction);
    }

    public final void pointerPressed(int x, int y) {
        if (this.owner.rendered == false) 
            return;
        
        if (this.owner.canvas != null) 
            this.owner.canvas.pointerPressed(x,y);
    }
        
    public final void pointerDragged(int x, int y) {
        if (this.owner.rendered == false) 
            return;
        
        if (this.owner.canvas != null) 
            this.owner.canvas.pointerDragged(x, y);
    }
        
    public final void pointerReleased(int x, int y) {
        if (this.owner.rendered == false) 
            return;
        
        if (this.owner.canvas != null) 
            this.owner.canvas.pointerReleased(x, y);
    }
        
    public final void moveBy(int x, int y) {
        if (this.owner.rendered == false) 
            return;

        if (this.owner.canvas != null)
            this.owner.canvas.moveBy(x, y);
    }
        
    public final void onHide() {
        this.owner.hide();
    }
        
    public final void onShow() {
    }
}

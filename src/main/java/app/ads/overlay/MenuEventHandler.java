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
        
    public final void onHide(boolean repaint) {
        if (this.owner.rendered == false) return;
            
        if (this.owner.canvas != null) 
            this.owner.canvas.clearAll(false);
        this.owner.restoreState();
    }

    public final void update() {
        if (this.owner.rendered == false) return;
        
        if (this.owner.canvas != null) 
            this.owner.canvas.showNotify();
        
        int idx;
        
        if ((idx = AppState.getInt("sys.menu.select",-1)) >= 0)
        {
            this.owner.hide();
            Integer itemIndex = (Integer) this.owner.itemIndexes.elementAt(idx);
            // adjust index, mapping with itemIndexes/list-items
            this.owner.activateItem(itemIndex.intValue());
        }
    }

    public final void show(int screenId, int zIndex, XmlNode descr, boolean transition) {
        // save softkeys labels/command, display menu commands in softkeys
        this.owner.saveState();
        AppState.setTitle("");
        AppState.setLeftText(AppState.resolve("sys.str.cancel"));
        this.owner.buildDesign(); // populate menu items
        // wait OK/CANCEL
        this.owner.rendered = true;
    }

    public final void setBounds(int x, int y, int w, int h) {
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        if (this.owner.rendered == false) return;
        
        if (AppState.rightKey == keyCode) {
            this.owner.hide();
        }
            
        if (this.owner.canvas != null)
            this.owner.canvas.pointerPressed(keyCode, gameAction);
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
        if (this.owner.rendered == false) 
            return;
        
        if (this.owner.canvas != null)
            this.owner.canvas.pointerReleased(keyCode, gameAction);
    }

    public final void onPointerPressed(int x, int y) {
        if (this.owner.rendered == false) 
            return;
        
        if (this.owner.canvas != null) 
            this.owner.canvas.translate(x,y);
    }
        
    public final void onPointerDragged(int x, int y) {
        if (this.owner.rendered == false) 
            return;
        
        if (this.owner.canvas != null) 
            this.owner.canvas.keyPressed(x, y);
    }
        
    public final void onPointerReleased(int x, int y) {
        if (this.owner.rendered == false) 
            return;
        
        if (this.owner.canvas != null) 
            this.owner.canvas.keyReleased(x, y);
    }
        
    public final void onPointerMoved(int x, int y) {
        if (this.owner.rendered == false) 
            return;

        if (this.owner.canvas != null)
            this.owner.canvas.keyRepeated(x, y);
    }
        
    public final void dismiss() {
        this.owner.hide();
    }
        
    public final void onClose() {
    }
}

/*
 * Builds and runs a pop-up menu drawn as an XML list design over the whole screen. show() clears
 * rendered and initialises the MenuEventHandler, whose init saves the soft key labels, calls
 * buildDesign and then sets rendered; hide() lets that handler clear the canvas and restore the
 * labels before both flags drop. buildDesign sizes the box with computeLayout, emits one list-item
 * per item with a non-empty label and records in itemIndexes which menu item each list position
 * stands for. The static padY is written by computeLayout and read by buildDesign to pad the
 * background box.
 */
package app.ads.overlay;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import app.ui.view.DesignPanel;
import app.core.xml.XmlNode;
import app.core.xml.XmlParser;

/**
 * Represents a ui-menu for the ui spec, rendered as a list design over the screen.
 */
public final class ListMenu extends XmlMenu {
    DesignPanel canvas;

    private boolean shown = false;

    /**
     * MenuEventHandler ignores paint, tick, input and clearAll while this is false.
     */
    boolean rendered = false; // set once the menu design is built

    private Widget handler = new MenuEventHandler(this);

    private String leftLabel, rightLabel;

    private boolean leftKeySelects;

    /**
     * Entry k holds the menu index of list position k; empty-label items such as separators get no
     * entry, so for items [plain, separator, plain] positions 0 and 1 map to 0 and 2.
     */
    Vector itemIndexes = new Vector(); // translate logic indexes vs ui indexes

    /**
     * computeLayout sets padY to 4 when the rows fit above the bottom edge and to 14 when they do
     * not.
     */
    private static int padX = 4, padY = 4;

    /**
     * Evaluates the current menu size/layout: x, y, width, height and item height.
     */
    private int[] computeLayout() {
        int[] layout = new int[5];

        // Counts rows: plain items always, soft key items only when their current soft key text is
        // non-empty, separators never.
        int count = 0;
        int totalH, itemH, itemW = 0; 

        for (int i = 0; i < this.types.size(); i++) 
        {
            if (this.getType(i) != 1) 
            {
                if (this.getType(i) == 0) 
                    count++;
                else
                if (this.getType(i) == 2) 
                {
                    String s; 
                    if ((s = AppState.getLeftText()) != null && s.length() > 0)
                        count++;
                }
                else
                if (this.getType(i) == 3)
                {
                    String s; 
                    if ((s = AppState.getRightText()) != null && s.length() > 0)
                        count++;    
                }
            }
        }
            
        Font f = AppState.getFont("");

        // Row height is twice one and a half font heights, e.g. a 12 pixel font gives 2 * (12 + 6)
        // = 36.
        itemH = 2 * (f.getHeight() + f.getHeight() / 2);
        totalH = itemH * count;
        // Width starts at a third of the screen, grows to the widest label, gains 20 pixels of
        // margin and is finally capped at the usable width.
        itemW = AppState.screenWidth / 3;
        f = AppState.getFont("");

        for (int i = 0; i < this.types.size(); i++) 
        {
            String s = "";
            if (this.getType(i) == 0) 
                s = this.getLabel(i);

            if (this.getType(i) == 2) 
                s = AppState.getLeftText();

            if (this.getType(i) == 3) 
                s = AppState.getRightText();

            int w = 0;
            if (s != null && (w = f.stringWidth(s)) > itemW) 
                itemW = w;
        }

        itemW += 20;
        
        // try bottom aligned
        padY = 4;
        layout[0] = 0 + padX;
        layout[1] = 0 + padY;
        layout[2] = AppState.screenWidth - 2 * padX;
        layout[3] = AppState.screenHeight - 2 * padY;
        
        // Fitting rows are pushed down so the list ends padY above the bottom: screen height 320
        // with three 36 pixel rows gives available 312, y = (312 - 108) + 4 = 208, height 108,
        // bottom 316.
        if (totalH <= layout[3]) 
        {
            layout[1] = (layout[3] - totalH) + padY;
            layout[3] = totalH;
        } 
        else // offset vertically
        if (totalH > layout[3]) 
        {
            // Rows that do not fit start near the top, and the list gets all the remaining height,
            // which is less than totalH.
            padY = 14;
            layout[0] = 0 + padX;
            layout[1] = 0 + padY;
            layout[2] = AppState.screenWidth - 2 * padX;
            layout[3] = AppState.screenHeight - 2 * padY;
        }
        
        if (itemW < layout[2])
            layout[2] = itemW;

        layout[4] = itemH;

        return layout;
    }
    
    /**
     * Builds the menu list as a xml design and loads it into the canvas.
     */
    final void buildDesign() {
        try {
            // fit menu to screen: bottom aligned if it fits, from the top otherwise
            int[] box = computeLayout();
            // apply paddings.
            box[0] -= padX;
            // The background box reaches one padX/padY beyond the list on each side, using the
            // padY computeLayout just chose; a list at (4, 208, 120, 108) gives a box at (0, 204,
            // 128, 116).
            box[1] -= padY;
            box[2] += 2 * padX;
            box[3] += 2 * padY;
            // A second call gives the unpadded list geometry; it equals the first while font,
            // screen size and soft key texts stay the same.
            int[] list = computeLayout();
            int totalH = list[3], itemW = list[2], itemH = list[4];
            this.canvas = new DesignPanel();

            // A second rectangle of the same colour over the lower half of the box squares off its
            // bottom corners, so only the top ones look rounded.
            StringBuffer sb = 
                new StringBuffer(
                 "<design>" 
                    + "<item class=\"rect\" round=\"10\" color=\"0\"" 
                    + " x=\"" + box[0]
                    + "\" y=\"" + box[1]
                    + "\" width=\"" + box[2]
                    + "\" height=\"" + box[3]
                    + "\"></item>" 
                    + "<item class=\"rect\" color=\"0\"" 
                    + " x=\"" + box[0]
                    + "\" y=\"" + (box[1] + box[3] / 2)
                    + "\" width=\"" + box[2]
                    + "\" height=\"" + (box[3] / 2 + 1)
                    + "\"></item>"
                    + "<item class=\"list\"" 
                    + " select-mode=\"manuel\"" 
                    + " valign=\"bottom\"" 
                    + " x=\"" + list[0]
                    + "\" y=\"" + list[1]
                    + "\"  width=\"" + itemW
                    + "\" height=\"" + totalH
                    + "\" item-width=\"" + itemW
                    + "\" item-height=\"" + itemH + "\">"
                );

            itemIndexes.removeAllElements();

            for (int i = 0; i < this.types.size(); i++) 
            {
                String s = "";

                if (this.getType(i) == 0) 
                    s = this.getLabel(i);

                if (this.getType(i) == 2) 
                    s = AppState.getLeftText();

                if (this.getType(i) == 3) 
                    s = AppState.getRightText();

                // no menu "separator" displayed as an empty line in the list.
                if (s != null && s.length() > 0) 
                {
                    // The position just appended is recorded against menu index i, which the
                    // handler's tick later uses to map a selection back.
                    sb.append("<list-item><design>" 
                                + "<item class=\"rect\"" + " fill=\"false\"" 
                                + " color=\"6316128\"" + // grey
                                " round=\"10\"" + " x=\"0\"" 
                                + " y=\"0\"" + " width=\"" + itemW
                                + "\" height=\"" + (itemH - 1) + "\"/>"
                                // label text.
                                + "<item class=\"text\"" 
                                + " scroll-mode=\"auto\"" 
                                + " scroll-direction=\"horizontal\"" 
                                + " color=\"-1\"" 
                                + " x=\"1\"" 
                                + " y=\"1\"" 
                                + " width=\"" + (itemW - 2)
                                + "\" height=\"" + (itemH - 2) + "\"" 
                                + " halign=\"center\"" + " valign=\"center\">"
                                + XmlParser.encode(s) + "</item>" + "</design></list-item>"
                    );
                    // mapping item-index vs choiceID.
                    this.itemIndexes.addElement(new Integer(i));
                }
            }

            // hover 
            sb.append("<list-item" 
                    + " display=\"hover\"" 
                    + " layer=\"top\"" + ">" + "<design>" + "<item class=\"rect\""
                    + " fill=\"false\"" + " color=\"-1\"" + " round=\"10\""
                    + " x=\"0\"" + " y=\"0\"" + " width=\"" + itemW
                    + "\" height=\"" + (itemH - 1) + "\"/>" + "</design>"
                    + "</list-item>").append("</item></design>");

            XmlParser p = new XmlParser();
            XmlNode root = p.parse(sb.toString());
            this.canvas.setBounds(0, 0, AppState.screenWidth,
                    AppState.screenHeight);

            this.canvas.init(AppState.getDesignWidth(), -1, root,
                    false);
        } catch (Exception e) {
            // a broken design is ignored
        }
    }
    
    /**
     * Returns true if a plain menu item comes before any soft key item that has a target.
     */
    public final boolean hasAction() {
        // The first plain item returns true; a soft key item with a label and a target view other
        // than NONE stops the scan with false; separators and unset soft keys are skipped, and an
        // empty menu gives false.
        for (int i = 0; i < this.types.size(); i++) 
        {
            int t = this.getType(i);
            String label;

            if (t == 0)
                return true;

            if (t == 3 && ((label = AppState.getRightText()) != null && label.length() > 0) && AppState.getRightView() != AppState.NONE)
                break;

            if (t == 2 && ((label = AppState.getLeftText()) != null && label.length() > 0) && AppState.getLeftView() != AppState.NONE)
                break;
        }
        return false;
    }
    
    /**
     * Override the getHandler in XmlMenu.
     */
    final Widget getHandler() 
    {
        return this.handler;
    }

    /**
     * Override the show() method in XmlMenu.
     */
    public final void show() 
    {
        super.show();
        // the handler marks the menu as rendered once its design is built.
        this.rendered = false;
        this.shown = true;
        // setBounds is a no-op in MenuEventHandler; the canvas gets its full-screen bounds inside
        // buildDesign.
        this.handler.setBounds(0, 0, AppState.screenWidth, AppState.screenHeight);
        this.handler.init(AppState.getDesignWidth(), -1, null, false);
    }
    
    /**
     * Returns true if the menu is currently displayed.
     */
    public final boolean isShowing() {
        return this.shown;
    }
    
    /**
     * Hides the menu.
     */
    public final void hide() {
        // clearAll must run while rendered is still true, since it returns early otherwise and the
        // saved soft key labels would not come back.
        if (this.handler != null)
            this.handler.clearAll(false);
        this.shown = false;
        this.rendered = false;
    }
    
    /**
     * Saves the current leftkey, right key labels.
     */
    final void saveState() {
        // Runs before the menu writes the cancel text into the right soft key, so the original
        // label is what gets saved.
        this.leftKeySelects = AppState.leftKeySelects;
        this.leftLabel = AppState.getLeftText();
        this.rightLabel = AppState.getRightText();
    }
    
    /**
     * Restore label softkeys.
     */
    final void restoreState() {
        // Saved labels that are null or empty are not written back, so the right key then stays
        // blank and the left key keeps its current text.
        AppState.setTitle("");
        AppState.setRightText("");
        if (this.leftLabel != null && this.leftLabel.length() > 0)
            AppState.setLeftText(this.leftLabel, this.leftKeySelects);
        if (this.rightLabel != null && this.rightLabel.length() > 0)
            AppState.setRightText(this.rightLabel);
    }
}

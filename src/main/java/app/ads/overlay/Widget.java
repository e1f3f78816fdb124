package app.ads.overlay;

import javax.microedition.lcdui.Graphics;

import app.core.xml.XmlNode;

/**
 * A part of a view: a design item, a list, a game scene, an ad or a menu handler.
 */
public interface Widget {
    void init(int w, int h, XmlNode node, boolean flag);
    void setBounds(int x, int y, int w, int h);
    void moveBy(int dx, int dy);
    void paint(Graphics g);
    void keyPressed(int keyCode, int gameAction);
    void keyReleased(int keyCode, int gameAction);
    void pointerPressed(int x, int y);
    void pointerReleased(int x, int y);
    void pointerDragged(int x, int y);
    /** Called when the widget is left: release, save. */
    void clearAll(boolean flag);
    void onShow();
    void onHide();
    /** Called once a frame. */
    void tick();
}

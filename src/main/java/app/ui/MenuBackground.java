/*
 * Paints a fixed background image at the widget's position. While this widget is the hovered item
 * and the flash phase is visible, it overlays the highlighted version, which makes it blink. init
 * must run before paint so both images and the hover id exist. The size passed to setBounds is
 * ignored.
 */
package app.ui;

import app.ads.overlay.AppState;
import app.ads.overlay.Widget;
import app.core.xml.XmlNode;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuBackground implements Widget {
  private int   posX;

  private int   posY;

  private Image background;

  private Image backgroundOn;

  private int   hoverId;

  public final void init(int w, int h, XmlNode xml, boolean flag) 
  {
    // The list counter at init becomes this item's id, which is matched against "sys.menu.hover".
    hoverId = AppState.getInt("sys.list.init", AppState.NONE);
    background = AppState.loadImage("/menu_bg.png");
    backgroundOn = AppState.loadImage("/menu_bg_on.png");
  }

  public final void setBounds(int x, int y, int w, int h) 
  {
    posX = x;
    posY = y;
  }

  public final void moveBy(int x, int y) {
    posX += x;
    posY += y;
  }

  public final void paint(Graphics g) 
  {
    // The base image is drawn first on every frame so the highlight overlay lands on top of it.
    g.drawImage(background, posX, posY, Graphics.TOP | Graphics.LEFT);
    boolean isHovered = false;
    if (AppState.getInt("sys.menu.hover", AppState.NONE) == hoverId)
    {
      isHovered = true;
    }
    if (isHovered)
    {
      if (AppState.isFlashVisible())
      {
        g.drawImage(backgroundOn, posX, posY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public final void keyPressed(int keyCode, int gameAction) 
  {
  }

  public final void keyReleased(int keyCode, int gameAction) 
  {
  }

  public final void onHide() 
  {
  }

  public final void onShow() 
  {
  }

  public final void clearAll(boolean flag) 
  {
  }

  public final void tick() 
  {
  }

  public final void pointerDragged(int x, int y) 
  {
  }

  public final void pointerPressed(int x, int y) 
  {
  }

  public final void pointerReleased(int x, int y) 
  {
  }
}

/*
 * Draws an icon centred in its bounds that opens a configured URL when fired by key while hovered,
 * or when tapped inside its bounds. init picks the connect or plain variant once, from the xml
 * "mode" attribute and the stored connected flag, so a later change to that flag only takes effect
 * on a new init. setBounds must run before paint and pointer handling. paint also writes a hover
 * label into the status text when that text is empty.
 */
package app.ui;

import app.ads.overlay.AppState;
import app.ads.overlay.Widget;
import app.core.xml.XmlNode;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FacebookButton implements Widget {
  private int         posX;

  private int         posY;

  private boolean     isConnectMode;

  private Image       icon;

  private int         width;

  private int         height;

  private String      url;

  private int         pulseCounter;

  private boolean     pulseUp;

  private int         buttonId;

  private boolean     fillBackground;

  public final void init(int w, int h, XmlNode xml, boolean flag) 
  {
    fillBackground = false;
    // The list counter read at init becomes this widget's id, and hover is detected by comparing
    // "sys.menu.hover" against it.
    buttonId = AppState.getInt("sys.list.init", AppState.NONE);
    String s = AppState.getAttribute(xml, "mode");
    if ( s != null && s.indexOf("connect") >= 0)
    {
      isConnectMode = true;
      // An account that is already connected falls back to the plain Facebook variant, even in
      // connect mode.
      if (AppState.getString("bravo.facebook.connected", "false").indexOf("true") >= 0)
        isConnectMode = false;
    } 
    else 
    {
      isConnectMode = false;
    }
    if (isConnectMode) 
    {
      icon = AppState.loadImage("/facebook_connect.png");
      url = AppState.getProperty("bravo.facebook.connect.url");
    } 
    else 
    {
      icon = AppState.loadImage("/facebook.png");
      url = AppState.getProperty("bravo.facebook.url");
    }
    String fill = AppState.getAttribute(xml, "fill");
    if (fill != null && fill.indexOf("true") >= 0)
    {
      fillBackground = true;
    }
  }

  public final void setBounds(int x, int y, int w, int h) 
  {
    posX = x;
    posY = y;
    width = w;
    height = h;
  }

  public final void moveBy(int x, int y) 
  {
    posX += x;
    posY += y;
  }

  public final void paint(Graphics g) 
  {
    if ( fillBackground )
    {
      g.setColor(0xEDEDED);
      g.fillRect(posX,posY,width,height);
    }
    // Anchor 3 is HCENTER|VCENTER, so the icon's centre sits on the centre of the bounds.
    g.drawImage(icon, posX + width / 2, posY + height / 2, 3);
    // Only an empty status text is overwritten, so a label set earlier in the frame is kept.
    if ((isHovered()) && (AppState.getStatusText().length() == 0))
    {
      if (isConnectMode) 
      {
        AppState.setStatusText("Connect", false);
      }
      else 
      {
        AppState.setStatusText("Facebook", false);
      }
    }
  }

  private boolean isHovered() 
  {
    if (AppState.getInt("sys.menu.hover", AppState.NONE) == buttonId)
    {
      return true;
    }
    return false;
  }

  public final void keyPressed(int keyCode, int gameAction) 
  {
    if ((isHovered()) && ((keyCode == AppState.KEY_FIRE) || (gameAction == Canvas.FIRE)))
    {
      activate();
    }
  }

  private void activate()
  {
    AppState.openUrl(url);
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

  /**
   * The counter starts at 0 heading down, so the first tick gives -1 and flips upward. It then
   * climbs to 4, flips, and descends to 0, bouncing between those values from then on.
   */
  public final void tick() 
  {
    if (pulseUp) 
    {
      pulseCounter++;
      if (pulseCounter > 3)
      {
        pulseUp = false;
      }
    } 
    else 
    {
      pulseCounter--;
      if (pulseCounter <= 0)
      {
        pulseUp = true;
      }
    }
  }

  public final void pointerDragged(int x, int y) 
  {
  }

  public final void pointerPressed(int x, int y) 
  {
  }

  public final void pointerReleased(int x, int y) 
  {
    // Strict comparisons leave out the border pixels, so a release at x == posX misses.
    if ((x > posX) && (y > posY) && (x < posX + width) && (y < posY + height)) 
    {
      AppState.playFeedback();
      activate();
    }
  }
}

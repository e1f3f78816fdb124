/*
 * Cycles through four images named after the xml "group" attribute and publishes the 1-based
 * choice under "input.<group>", starting at "1" on init. LEFT, RIGHT and FIRE change the choice
 * only while this widget is hovered. Taps on its left or right half are turned into LEFT or RIGHT
 * key presses, so they follow the same hover rule. tick animates the arrows drawn beside the
 * chosen image. Touch handling runs as press, drag, release: pointerPressed records the start,
 * pointerDragged may flag a drag, and a flagged drag suppresses the release.
 */
package app.ui;

import app.ads.overlay.AppState;
import app.ads.overlay.Widget;
import app.core.xml.XmlNode;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuSelector implements Widget {
  private int      posX;

  private int      posY;

  private int      width;

  private int      height;

  private Image    icons[];

  private Image    menuTop;

  private Image    menuBottom;

  private int      selectedIndex;

  private Image    selectLeft;

  private Image    selectRight;

  private int      hoverId;

  private String   group;

  private int      arrowOffset;

  private boolean  arrowPulseUp;

  /**
   * Set only by pointerDragged and cleared on each press; while it is true, pointerReleased
   * ignores the tap.
   */
  private boolean  isDragging = false;

  /**
   * -1 in both coordinates means the last press fell outside the bounds, which stops
   * pointerDragged from tracking it.
   */
  private int      pressX;

  private int      pressY;

  public final void init(int w, int h, XmlNode xml, boolean flag) 
  {
    hoverId = AppState.getInt("sys.list.init", AppState.NONE);
    group = AppState.getAttribute(xml, "group");
    icons = new Image[4];
    icons[0] = AppState.loadImage(new StringBuffer().append("/").append(group).append("_1.png").toString());
    icons[1] = AppState.loadImage(new StringBuffer().append("/").append(group).append("_2.png").toString());
    icons[2] = AppState.loadImage(new StringBuffer().append("/").append(group).append("_3.png").toString());
    icons[3] = AppState.loadImage(new StringBuffer().append("/").append(group).append("_4.png").toString());
    menuTop = AppState.loadImage(new StringBuffer().append("/menu_").append(group).append(".png").toString());
    menuBottom = AppState.loadImage("/menu_bottom.png");
    selectLeft = AppState.loadImage("/select_left.png");
    selectRight = AppState.loadImage("/select_right.png");
    selectedIndex = 0;
    // The stored value is index + 1, so index 0 publishes "1".
    AppState.setValue(new StringBuffer().append("input.").append(group).toString(), new StringBuffer().append("").append(selectedIndex + 1).toString());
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
    g.drawImage(menuTop, posX, posY, 20);
    g.drawImage(menuBottom, posX, posY + menuTop.getHeight(), 20);
    // Anchor 17 is TOP|HCENTER, so the chosen image hangs centred just below the top graphic.
    g.drawImage(icons[selectedIndex], posX + (width >> 1), posY + menuTop.getHeight(), 17);
    int selectedImageWidth = icons[selectedIndex].getWidth();
    boolean hovered = false;
    if (AppState.getInt("sys.menu.hover", AppState.NONE) == hoverId)
    {
      hovered = true;
    }
    if (hovered) 
    {
      int arrowY = posY + menuTop.getHeight();
      // The arrows sit 4 pixels outside the chosen image. For example, with posX 0, width 100 and
      // an image 40 wide, x1 = 50 - 20 - 4 = 26 and x2 = 74. arrowOffset then pushes the two
      // arrows further apart.
      int x1 = posX + (width >> 1) - (selectedImageWidth >> 1) - 4;
      int x2 = posX + (width >> 1) + (selectedImageWidth >> 1) + 4;
      g.drawImage(selectLeft, x1 - arrowOffset, arrowY, 24);
      g.drawImage(selectRight, x2 + arrowOffset, arrowY, 20);
    }
  }

  public final void keyPressed(int keyCode, int gameAction) 
  {
    boolean hovered = false;
    if (AppState.getInt("sys.menu.hover", AppState.NONE) == hoverId)
    {
      hovered = true;
    }
    if (hovered) 
    {
      if ((gameAction == Canvas.RIGHT) || (gameAction == Canvas.FIRE)) 
      {
        selectedIndex++;
        // Wraps forward, so index 3 becomes 0 and publishes "1".
        if (selectedIndex >= icons.length)
        {
          selectedIndex = 0;
        }
        AppState.setValue(new StringBuffer().append("input.").append(group).toString(), new StringBuffer().append("").append(selectedIndex + 1).toString());
      }
      if (gameAction == Canvas.LEFT) 
      {
        selectedIndex--;
        if (selectedIndex < 0)
          selectedIndex = icons.length - 1;
        AppState.setValue(new StringBuffer().append("input.").append(group).toString(), new StringBuffer().append("").append(selectedIndex + 1).toString());
      }
    }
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
   * arrowOffset oscillates between 0 and 4. The very first tick takes it to -1, briefly pulling
   * the arrows one pixel inward.
   */
  public final void tick() 
  {
    if (arrowPulseUp) 
    {
      arrowOffset += 1;
      if (arrowOffset > 3) 
      {
        arrowPulseUp = false;
      }
    } 
    else 
    {
      arrowOffset -= 1;
      if (arrowOffset <= 0)
      {
        arrowPulseUp = true;
      }
    }
  }

  public final void pointerDragged(int x, int y) 
  {
    if ((pressX == -1) && (pressY == -1)) 
    {
      return;
    }
    if (!isDragging) 
    {
      // vertical movement beyond 22 pixels turns the press into a drag
      int distance = y - pressY;
      // This takes the absolute vertical distance; horizontal movement alone never starts a drag.
      if (y - pressY < 0)
        distance = -distance;
      if (distance > 22) 
      {
        isDragging = true;
      }
    }
  }

  public final void pointerPressed(int x, int y) 
  {
    pressX = -1;
    pressY = -1;
    isDragging = false;
    if ((x > posX) && (x < posX + width) && (y > posY) && (y < posY + height)) 
    {
      pressX = x;
      pressY = y;
    }
  }

  public final void pointerReleased(int x, int y) 
  {
    // The release test uses inclusive bounds widened left and right by the touch margin, so a tap
    // just beside the box still counts.
    if ((!isDragging) && (y >= posY) && (y <= posY + height) && (x >= posX - AppState.getTouchMargin()) && (x <= posX + width + AppState.getTouchMargin())) 
    {
      if (x < posX + (width >> 1)) 
      {
    	AppState.playFeedback();
        keyPressed(Canvas.KEY_NUM4, Canvas.LEFT);
      } 
      else 
      {
    	AppState.playFeedback();
        keyPressed(Canvas.KEY_NUM6, Canvas.RIGHT);
      }
    }
  }
}

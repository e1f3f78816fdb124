/*
 * Draws a filled or outlined rectangle, optionally with rounded corners, in one colour clipped to
 * its bounds. init resets the defaults and then reads the attributes, and paint skips drawing
 * during the hidden flash phase when flash is set.
 */
package app.ui.view;

import app.core.xml.XmlNode;
import app.ads.overlay.AppState;
import app.ads.overlay.Widget;
import javax.microedition.lcdui.Graphics;

final class RectItem implements Widget {

	RectItem(DesignPanel panel) {}

	public final void init(int width,int height,XmlNode n,boolean flag) {
		color=0;
		fill=true;
		round=-1;
		flash=false;
		// The colour is parsed as a decimal integer, so red 0xFF0000 must be written as
		// "16711680"; a value that does not parse keeps black.
		String colorValue=AppState.getAttribute(n,"color");
		try {
			if(colorValue!=null) color=Integer.parseInt(colorValue);
		} catch(Exception ex) {
			
		}
		// -1 marks square corners; a parsed value is used as both the arc width and the arc
		// height.
		String roundValue=AppState.getAttribute(n,"round");
		try {
			if(roundValue!=null) round=Integer.parseInt(roundValue);
		} catch(Exception ex) {
			
		}
		String fillValue=AppState.getAttribute(n,"fill");
		if(fillValue!=null&&fillValue.compareTo("false")==0)
			fill=false;
		String flashValue=AppState.getAttribute(n,"flash");
		if(flashValue!=null&&flashValue.compareTo("true")==0)
			flash=true;
	}

	public final void setBounds(int x,int y,int w,int h) {
		originX=x;
		originY=y;
		width=w;
		height=h;
	}

	public final void moveBy(int x,int y) {
		originX+=x;
		originY+=y;
	}

	public final void paint(Graphics g) {
		// The clip is pushed and popped even when the flash phase skips drawing, which keeps the
		// clip stack balanced.
		AppState.pushClip(g,originX,originY,width,height);
		g.setColor(color);
		if(!flash||AppState.isFlashVisible()) {
			if(fill) {
				if(round!=-1)
					g.fillRoundRect(originX,originY,width,height,round,
							round);
				else
					g.fillRect(originX,originY,width,height);
			} else {
				// Outlines use width-1 and height-1 because drawRect covers width+1 by height+1
				// pixels, which keeps the stroke inside the bounds.
				if(round!=-1)
					g.drawRoundRect(originX,originY,width-1,height-1,round,
							round);
				else
					g.drawRect(originX,originY,width-1,height-1);
			}
		}
		AppState.popClip(g);
	}

	public final void pointerPressed(int x,int y) {}
	public final void pointerReleased(int x,int y) {}
	public final void onShow() {}
	public final void onHide() {}
	public final void clearAll(boolean deep) {}
	public final void tick() {}
	public final void keyPressed(int keyCode,int gameAction) {}
	public final void keyReleased(int keyCode,int gameAction) {}
	public final void pointerDragged(int x,int y) {}

	private int originX;
	private int originY;
	private int width;
	private int height;
	private int color;
	private boolean fill;
	private int round;
	private boolean flash;
}

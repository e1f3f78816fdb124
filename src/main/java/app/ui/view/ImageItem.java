/*
 * Image widget that draws one picture inside its bounds, aligned left, centre or right and top,
 * centre or bottom, and optionally only while the shared flash phase is visible. The picture comes
 * either from a "data-binding" path resolved through DesignPanel or from a fixed "src" attribute;
 * bound images register as data listeners and reload when a matching key changes.
 */
package app.ui.view;

import app.core.xml.XmlNode;
import app.ads.overlay.AppState;
import app.ads.overlay.Widget;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageItem implements Widget,DataListener{
	ImageItem(DesignPanel panel) {}

	/**
	 * Returns whether a binding exists, which init uses to decide whether to register; the image
	 * is cleared first, so a failed lookup leaves nothing to draw.
	 */
	private boolean loadImage() {
		String expr = AppState.getAttribute(node,"data-binding");
		String path="";
		image=null;
		if(expr!=null) path=DesignPanel.getString(expr);
		if(path.length()!=0) {
			DataStore store=DesignPanel.getStore();
			if(store!=null) {
				// A resolved value that begins with '/' is loaded as an application resource; any
				// other value is an item name, read from the download cache and then from the
				// store, but only when the store reports its type as 1.
				if(path.indexOf("/")==0) {
					image=AppState.loadImage(path);
				} else {
					if(store.getType(path)==1) {
						image=(Image) Downloader.getCached(path, 1);
						if(image==null) {
							image=(Image)store.getItem(path);
						}
					}
				}
			}
		} else {
			try {
				String src=AppState.getAttribute(node,"src");
				image=AppState.loadImage(src);
			} catch (Exception ex) {
				image=null;
			}
		}
		return expr!=null;
	}

	@Override
	public final void moveBy(int x,int y) {
		originX+=x;
		originY+=y;
	}

	@Override
	public final void init(int width,int height,XmlNode n,boolean flag) {
		node=n;
		String value;
		flash = false;
		valign = Graphics.TOP;
		halign = Graphics.LEFT;
		value=AppState.getAttribute(n,"flash");
		if((value!=null)&&(value.compareTo("true")==0))
			flash=true;
		value=AppState.getAttribute(n,"valign");
		if(value!=null) {
			if(value.compareTo("bottom")==0)
				valign=Graphics.BOTTOM;
			else if(value.compareTo("center")==0)
				valign = Graphics.VCENTER;
		}
		value = AppState.getAttribute(n, "halign");
		if(value!=null) {
			if(value.compareTo("right")==0)
				halign=Graphics.RIGHT;
			else if(value.compareTo("center")==0)
				halign=Graphics.HCENTER;
		}
		
		// Only images with a data-binding become listeners.
		if(loadImage()) DesignPanel.addListener(this);
	}

	@Override
	public final void setBounds(int x,int y,int w,int h) {
		this.originX=x;
		this.originY=y;
		this.width=w;
		this.height=h;
	}

	@Override
	public final void paint(Graphics g) {
		if(image!=null) {
			if(!flash||AppState.isFlashVisible()) {
				AppState.pushClip(g,originX,originY,width,height);
				int x=originX;
				int y=originY;
				// Offsets use halved sizes: width 100 and image width 40 with HCENTER give x =
				// originX + 50 - 20 = originX + 30, and RIGHT gives originX + 60.
				if(halign==Graphics.RIGHT) {
					x=originX+width-image.getWidth();
				} else if(halign==Graphics.HCENTER) {
					x=originX+(width>>1)-(image.getWidth()>>1);
				}
				if(valign==Graphics.BOTTOM) {
					y=originY+height-image.getHeight();
				} else if(valign==Graphics.VCENTER) {
					y=originY+(height>>1)-(image.getHeight()>>1);
				}
				g.drawImage(image,x,y,Graphics.TOP|Graphics.LEFT);
				AppState.popClip(g);
			}
		}
	}

	@Override
	public final void pointerPressed(int x,int y) {}
	@Override
	public final void pointerReleased(int x,int y) {}
	@Override
	public final void onShow() {}
	@Override
	public final void onHide() {}
	@Override
	public final void clearAll(boolean deep) {
		image=null;
	}
	@Override
	public final void tick() {}

	@Override
	public final void onDataChanged(String key) {
		String expr=AppState.getAttribute(node,"data-binding");
		// Reloads only when the key appears after '#' in the binding, e.g. "dat:pic.url#row"
		// reacts to "row".
		if(expr!=null&&DesignPanel.matchesFilter(expr,key))
			loadImage();
	}
	@Override
	public final void keyPressed(int keyCode,int gameAction) {}
	@Override
	public final void keyReleased(int keyCode,int gameAction) {}
	@Override
	public final void pointerDragged(int x,int y) {}

	private int originX;
	private int originY;
	private int width;
	private int height;
	private Image image=null;
	private XmlNode node;
	private boolean flash;
	private int valign;
	private int halign;
}

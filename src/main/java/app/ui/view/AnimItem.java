/*
 * Shows a design item's image file. When DesignParser decodes two or more GIF frames, tick steps
 * through them by their delays; otherwise the file is decoded once as a still image. paint draws
 * the current image centred and clipped to the bounds given to setBounds.
 */
package app.ui.view;

import java.io.ByteArrayInputStream;

import app.core.xml.XmlNode;
import app.ads.overlay.AppState;
import app.ads.overlay.DesignParser;
import app.ads.overlay.Widget;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The "anim" design item: the frames of the animated GIF named by its "src"
 * attribute, looped by their delays and painted centred in its bounds.
 * A file that is not an animation is shown as a static image.
 */
final class AnimItem implements Widget {
	AnimItem(DesignPanel panel) {}

	@Override
	public final void init(int width,int height,XmlNode n,boolean flag) {
		frames=null;
		image=null;
		frameIndex=0;
		String src=AppState.getAttribute(n,"src");
		if(src==null) return;
		byte[] data=AppState.readFile(src);
		if(data==null) return;
		DesignParser parser=new DesignParser(null);
		// Only result 0 (animated) keeps the parser; single frames, non-GIF89a files and decode
		// errors all fall back to AppState.decodeImage.
		if(parser.load(new ByteArrayInputStream(data))==0) {
			frames=parser;
			image=frames.firstFrame();
			frameTime=System.currentTimeMillis();
		} else {
			image=AppState.decodeImage(src,data);
		}
	}

	@Override
	public final void setBounds(int x,int y,int w,int h) {
		originX=x;
		originY=y;
		width=w;
		height=h;
	}

	@Override
	public final void moveBy(int x,int y) {
		originX+=x;
		originY+=y;
	}

	@Override
	public final void paint(Graphics g) {
		Image current=image;
		if(current!=null) {
			AppState.pushClip(g,originX,originY,width,height);
			g.drawImage(current,originX+(width>>1),originY+(height>>1),Graphics.HCENTER|Graphics.VCENTER);
			AppState.popClip(g);
		}
	}

	@Override
	public final void tick() {
		if(frames!=null) {
			long now=System.currentTimeMillis();
			// Each frame is held for its own delay; frameTime is set to now rather than advanced
			// by the delay, so a late tick delays later frames instead of skipping any.
			if(now>=frameTime+frames.frameDelay(frameIndex)) {
				frameIndex++;
				if(frameIndex>=frames.frameCount()) frameIndex=0;
				frameTime=now;
				image=frames.frame(frameIndex);
			}
		}
	}

	@Override
	public final void clearAll(boolean deep) {
		// With both released, paint draws nothing and tick does nothing until init runs again.
		frames=null;
		image=null;
	}

	@Override
	public final void pointerPressed(int x,int y) {}
	@Override
	public final void pointerReleased(int x,int y) {}
	@Override
	public final void pointerDragged(int x,int y) {}
	@Override
	public final void onShow() {}
	@Override
	public final void onHide() {}
	@Override
	public final void keyPressed(int keyCode,int gameAction) {}
	@Override
	public final void keyReleased(int keyCode,int gameAction) {}

	private int originX;
	private int originY;
	private int width;
	private int height;
	private Image image=null;
	private DesignParser frames=null;
	private int frameIndex;
	private long frameTime;
}

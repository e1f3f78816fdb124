/*
 * Canvas that carries the platform callbacks for painting, keys and touches into the shared
 * AppState. The constructor creates the lock objects that the other methods use: input callbacks
 * forward to app.onKey or to the touch and menu handlers while holding inputLock, and refresh
 * forces a synchronous paint while holding repaintLock. Static AppState flags (turned, running,
 * ready, pendingViewId, busy) decide whether an event is acted on. turned is recomputed on each
 * paint, and the input methods read that value.
 */
package app.ads.overlay;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas{

    private final AppState app;
    private boolean touchBottom;
    
    public GameCanvas(AppState _app){
        this.app=_app;
        app.repaintLock=new Object();
        app.inputLock=new Object();
        (app.random=new Random()).setSeed(System.currentTimeMillis());
    }
    /**
     * Launches the app only if AppState.getStarted reports nothing started yet, so showing the
     * canvas again after hideNotify does not launch it a second time.
     */
    public final void showNotify(){
        if(AppState.getStarted(app)!=null){
            return;
        }
        this.setFullScreenMode(true);
        AppState.launch(app);
    }
    
    /**
     * Key events are dropped while the canvas is turned, before the app is running, while a view
     * change is pending or while the app is busy. Otherwise they go to onKey as a press under
     * inputLock.
     */
    public final void keyPressed(int _key){
        if(AppState.turned){
            return;
        }
        if(!AppState.running){

            return;
        }
        if(AppState.pendingViewId!=AppState.NONE){
            return;
        }
        if(AppState.isBusy()){
            return;
        }

        synchronized(app.inputLock){

            app.onKey(true,_key);
        }
    }
    public final void keyReleased(int _key){
        if(AppState.turned){
            return;
        }
        if(!AppState.running){
            return;
        }
        if(AppState.pendingViewId!=AppState.NONE){
            return;
        }
        if(AppState.isBusy()){
            return;
        }

        synchronized(app.inputLock){
            app.onKey(false,_key);
        }
    }

    /**
     * Draws in layers: orientation warning, splash, backdrop, world, menu handler, popup, dialog,
     * overlay. An earlier stage can return before the later ones run.
     */
    public final void paint(Graphics _g){

        synchronized(_g) {

            XmlMenu menuView;
            Image _icon;
            AppState.turned =false;

		
            // the canvas orientation does not match the screen layout
            if(app.screenHeight!=app.screenWidth){
                if(app.screenHeight>app.screenWidth){
			AppState.turned =getWidth()>getHeight();
                }
                else if(app.screenHeight<app.screenWidth){
			AppState.turned =getWidth()<getHeight();
                }
                if(AppState.turned){
                    _g.setColor(0);
                    _g.fillRect(0,0,getWidth(),getHeight());


                    if((_icon= AppState.loadImage("/wv.png"))!=null){

                        _g.drawImage(_icon,getWidth()>>1, getHeight()>>1, Graphics.HCENTER | Graphics.VCENTER);

                    }
                    return;
                }
            }
            // The splash is painted once. Clearing both images means the next paint moves on to
            // the normal layers.
            if(AppState.splashImage !=null){
                _g.setColor(0);
                _g.fillRect(0,0,getWidth(),getHeight());
                _g.setColor(AppState.backgroundColor);
                _g.fillRect(0,0,app.screenWidth,app.screenHeight);
                _g.drawImage(AppState.splashImage,app.screenWidth>>1, app.screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
                if(AppState.splashOverlay !=null){
                    _g.drawImage(AppState.splashOverlay,app.screenWidth>>1, app.screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
                }
                AppState.splashImage =null;
                AppState.splashOverlay =null;
                return;

            }
            if(!AppState.ready){
                return;
            }

            AppState.drawBackdrop(_g);
            if(AppState.running){

                // drawWorld runs on every running frame. The menu's handler is painted on top only
                // when the menu is showing and not active.
                if((menuView=AppState.currentMenu())!=null&&!menuView.active){

                    if(menuView.isShowing()){

                        app.drawWorld(_g);
                        Widget _h;
                        if((_h=menuView.getHandler())!=null){
                            _h.paint(_g);
                        }

                    }else{


                        app.drawWorld(_g);
                    }

                }else
                {
                    app.drawWorld(_g);
                }
            }
            // swallowPointer also controls whether the popup is drawn. pointerReleased clears it,
            // so the popup is left out of the next paint.
            if(app.swallowPointer)
                app.drawPopup(_g);
            if(app.showDialog)
                app.drawDialog(_g);
            if(AppState.running)
                app.drawOverlay(_g);

        }
    }

    protected final void hideNotify(){
        AppState.pauseApp(app);
        super.hideNotify();

    }
    /**
     * Drags only count when the press started in the view that is still current. An open, inactive
     * menu's handler takes them ahead of the touch handler.
     */
    protected final void pointerDragged(int x,int y){
        synchronized(app.inputLock){
            if(AppState.turned){
                return;
            }
            if(!AppState.running){
                return;
            }
            if(!AppState.ready){
                return;
            }
            if(((AppState.pressedViewOf(app)))!=AppState.currentViewId()){
                return;
            }
            app.clearPointer();
            XmlMenu menuView;
            if(((menuView=AppState.currentMenu()))!=null&&menuView.isShowing()&&!menuView.active){
                Widget _h;
                if((_h=menuView.getHandler())!=null){
                    _h.pointerDragged(x,y);
                }
                super.pointerDragged(x,y);
                return;
            }
            if(app.touchHandler !=null){
                app.touchHandler.pointerDragged(x,y);
            }
        }
        super.pointerDragged(x,y);
    }

    /**
     * While swallowPointer is set, presses are ignored. Otherwise the current view is recorded for
     * later checks in the drag and release handlers.
     */
    protected final void pointerPressed(int x,int y){
        synchronized(app.inputLock){
        
            if(app.swallowPointer){
                return;
            }
            if(AppState.turned){
                return;
            }
            if(!AppState.running){
                return;
            }
            if(!AppState.ready){
                return;
            }

            AppState.setPressedView(app,AppState.currentViewId());
            app.clearPointer();
            // Bottom-bar threshold: if bottomBarY is below the bar height, the bar is taken to sit
            // at the screen bottom, so a 30-pixel bar on a 320-high screen gives 290. Otherwise
            // the threshold is areaHeight.
            touchBottom=y>=((AppState.bottomBarY)<AppState.bottomBar.getHeight()?app.screenHeight-AppState.bottomBar.getHeight():AppState.areaHeight);
            XmlMenu menuView;
            if(!(((menuView=AppState.currentMenu())!=null)&&menuView.isShowing()&&!menuView.active)){
                if(app.touchHandler !=null){
                    app.touchHandler.pointerPressed(x,y);
                }

            }else{
                Widget _h;
                if((_h=menuView.getHandler())!=null){
                    _h.pointerPressed(x,y);
                }

            }
        }
        super.pointerPressed(x,y);
    }


    protected final void pointerReleased(int x,int y){
        synchronized(app.inputLock){
        
            // The release that follows a swallowed press clears the flag and does nothing else.
            if(app.swallowPointer){
                app.swallowPointer=false;
                return;
            }
            if(AppState.turned){
                return;
            }
            if(!AppState.running){
                return;
            }
            if(!AppState.ready){
                return;
            }
            if(((AppState.pressedViewOf(app)))!=AppState.currentViewId()){
                return;
            }
            app.clearPointer();
            XmlMenu menuView=null;
            if(((menuView=AppState.currentMenu())!=null)&&menuView.isShowing()&&!menuView.active){
                {
                    Widget _h;
                    if((_h=menuView.getHandler())!=null){

                        _h.pointerReleased(x,y);                    
                    }

                }

            }else
            if(app.touchHandler !=null){
                app.touchHandler.pointerReleased(x,y);
            }
            if(AppState.pendingViewId!=AppState.NONE){
                return;
            }

            if(AppState.isBusy()){
                return;
            }
            // A soft key fires only when both the press and the release land in the bottom bar and
            // that side has a label. The left half fires leftKey and the right half fires
            // rightKey. With width 240, x = 120 fires neither. Only a press is sent to onKey,
            // after clearKey.
            if(touchBottom){

                if(AppState.leftLabel.length()>0){
                    if(x<app.screenWidth/2&&
                            y>=((AppState.bottomBarY)<AppState.bottomBar.getHeight()?app.screenHeight-AppState.bottomBar.getHeight():AppState.areaHeight)
                            ){

                        AppState.clearKey();
                        app.onKey(true,AppState.leftKey);
                    }
                }

                if(AppState.rightLabel.length()>0){
                    if(x>app.screenWidth/2&&
                            y>=((AppState.bottomBarY)<AppState.bottomBar.getHeight()?app.screenHeight-AppState.bottomBar.getHeight():AppState.areaHeight)
                            ){
                        AppState.clearKey();
                        app.onKey(true,AppState.rightKey);
                    }
                }
            }
            
        }
        super.pointerReleased(x,y);
    }

    /**
     * repaint queues a paint and serviceRepaints blocks until it finishes. Holding repaintLock
     * makes concurrent refresh callers wait for each other.
     */
    static void refresh(GameCanvas _gc){
        _gc.repaint();
        synchronized (_gc.app.repaintLock){
            _gc.serviceRepaints();
        }	
    }

}

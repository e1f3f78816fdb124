/*
 * Builds this game's app state on top of AppState by supplying the game's own views, layout
 * settings and persisted nickname. initConfig runs after the base setup and fills the shared
 * settings store with pixel sizes worked out from the screen and two images, which the other
 * settings read back through getInt. createView maps view names to widgets, and onSettingChanged
 * persists the user's choices. onViewEvent and drawOverlay add game-specific behaviour, then hand
 * control back to the base class.
 */
import app.ads.overlay.AdConfig;
import app.ads.overlay.AppState;
import app.ads.overlay.TextInputHandler;
import app.ads.overlay.Widget;
import app.ads.overlay.XmlMenu;

import app.entity.TreasureScene;

import app.ui.MenuBackground;
import app.ui.MenuSelector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends AppState {

    private static String buyNowUrl="";
    private static String promoUrl="%PROMO_URL%";
    
    public MIDletEntry(){
        
    }
    /**
     * Both highscore views re-point the dynamic "dyn.view.update-highscore" setting at the
     * "view.update-highscore" property; they differ only in whether the score is cleared or saved
     * first. The base handler always runs afterwards.
     */
    protected final void onViewEvent(int view,int event){
        if(view==getInt("view.update-highscore",0))
        {
            TreasureScene.clearScore();
            setSetting("dyn.view.update-highscore",getProperty("view.update-highscore"), true);    
            
        }
        if(view==getInt("view.submit-highscore",0))
        {
            TreasureScene.saveScore();
            setSetting("dyn.view.update-highscore",getProperty("view.update-highscore"), true);    
            
        }
        super.onViewEvent(view, event);
    }
    /**
     * When a style folder is set, the image is first loaded straight from that folder path. If
     * that throws, or no folder is set, the same prefixed path goes to the base loader instead.
     */
    protected final Image loadStyleImage(String _file){
        if(getString("style.folder","").length()>0){
            try{
                return Image.createImage(getString("style.folder","")+_file);
            }
            catch(Exception _e){

            }
        }

        return super.loadStyleImage(getString("style.folder","")+_file);
       
    }
    /**
     * Names are compared exactly. "app.result" and "app.game" both get a new TreasureScene. Names
     * not listed here go to the base class, and if it returns null, TreasureScene.create()
     * supplies the widget, so the result is never null.
     */
    public final Widget createView(String _name){
        Widget _result=null;
        if(( _name.compareTo("app.menu-item"))==0){
            _result=new MenuSelector();
        }
        else if( _name.compareTo("app.menu-bg")==0){
            _result=new MenuBackground();
        }
        else if(( _name.compareTo("pharo.ex.textinput"))==0){
            _result=new TextInputHandler();
        }
        else if(( _name.compareTo("app.result"))==0){
            _result=new TreasureScene();
        }
        else if(( _name.compareTo("app.game"))==0){
            _result=new TreasureScene();
        }
        else if(( _name.compareTo("app.facebook"))==0){
            _result=new app.ui.FacebookButton();
        }
        else if(( _name.compareTo("pharo.ad"))==0){
            _result=new AdConfig();
        }
        else{
            _result=super.createView(_name);
        }
        if(_result==null)
            _result=TreasureScene.create();
        return _result;

    }
        /**
         * The size settings must be written in this order, because later ones read earlier ones
         * back with getInt.
         */
        public final void initConfig(){
        super.initConfig();
        int i=0;
        setSetting("style.folder","/style-old", true);
        
        int _smallsize=AppState.screenWidth;
        int _fullsize=AppState.areaHeight;
        // Percentage widths: with screenWidth 240, "szw-30" becomes 240*30/100 = 72. Integer
        // division truncates.
        for(i=10;i<=100;i+=10){
            setSetting("szw-"+i, ""+(_smallsize*i/100),false);
        }
        for(i=10;i<=100;i+=10){
            setSetting("szh-"+i, ""+(_fullsize*i/100),false);
        }
        setSetting("sz-full-h",""+AppState.screenHeight,false);

        Image _bgHeader=loadImage("/top_header.png", true);
        setSetting("sz-header-w",""+_bgHeader.getWidth(),false);
        setSetting("sz-header-h",""+_bgHeader.getHeight(),false);
        setSetting("sz-body-x","4",false);
        // The body is inset by "sz-body-x" on both sides (value << 1). With width 240 it is 240 -
        // 8 = 232 wide.
        setSetting("sz-body-w",""+(AppState.screenWidth-(getInt("sz-body-x",0)<<1)),false);
        setSetting("sz-body-y",""+(_bgHeader.getHeight()+1),false);
        setSetting("sz-body-h",""+(AppState.areaHeight-getInt("sz-body-y",0)-1),false);

        setSetting("sz-menu-y",""+(_bgHeader.getHeight()+AppState.getMenuOffset()),false);
        Image _bgmenu=loadImage("/menu_bg.png", true);
        // Centres the menu image horizontally. A 200-pixel-wide image on a 240 screen gives x =
        // 120 - 100 = 20.
        setSetting("sz-menu-x",""+((AppState.screenWidth/2)-(_bgmenu.getWidth()/2)),false);
        setSetting("sz-menu-w",""+_bgmenu.getWidth(),false);
        setSetting("sz-menu-h",""+_bgmenu.getHeight(),false);
        setSetting("sz-menubottom",""+(getInt("sz-menu-h",0)-2),false);
        setSetting("sz-menufull-h",""+(AppState.areaHeight-getInt("sz-menu-y",0)-AppState.getMenuOffset()),false);
        setSetting("sz-menumain-y",""+AppState.getMenuOffset(),false);
        setSetting("sz-menumainfull-h",""+(AppState.areaHeight-getInt("sz-menumain-y",0)-AppState.getMenuOffset()),false);

        setSetting("sz-ad-x","0",false);
        setSetting("sz-ad-h",""+(loadImage("/menu_bg.png", false).getHeight()),false);
        setSetting("sz-ad-w",""+(AppState.screenWidth),false);
        // The ad strip sits at the bottom of the area: szh-100 (the full areaHeight) minus the
        // height of menu_bg.png.
        setSetting("sz-ad-y",""+(getInt("szh-100",0)-getInt("sz-ad-h",0)),false);
        setSetting("sz-hs-h",""+(getInt("sz-body-h",0)-getInt("sz-ad-h",0)),false);

        
		// Screens 240 or narrower get a 10-pixel margin, wider ones 30. With a 320-high screen,
		// margin 10 and a menu image 40 high, "sz-tb-h" is 320 - 20 - 80 = 220.
		int _margin=AppState.screenWidth<=240?10:30;
		setSetting("sz-tb-x",""+_margin,false);
		setSetting("sz-tb-y","10",false);
		setSetting("sz-tb-h",""+(AppState.screenHeight-(_margin<<1)-(loadImage("/menu_bg.png", false).getHeight()<<1)),false);
		setSetting("sz-tb-w",""+(AppState.screenWidth-(_margin<<1)),false);
                byte _un[]=null;
                // The settings record holds just one UTF string, the nickname, written by
                // saveSettings. If the record is missing, an empty nickname is stored and written
                // so the record exists next time. A read failure leaves the nickname unset.
                if((_un=loadBytes(recordName+"_settings", 1))==null){                
                    setSetting("hs.nickname", "", false);
                    saveSettings();
                
                }else{
                    java.io.ByteArrayInputStream _bais=new java.io.ByteArrayInputStream(_un);
                    java.io.DataInputStream _dis=new java.io.DataInputStream(_bais);
                    try{
                    String _n=_dis.readUTF();
                    setSetting("hs.nickname", _n, false);
                    }catch(Exception _e){
                    }
                }
                    try{
                        // A stored "game_cache" record marks a game that can be resumed, so the
                        // resume flag is set and the no-resume flag is cleared.
                        if((loadBytes("game_cache",1))!=null){
                            setSetting("game.resume","true", true);
                            setSetting("game.no-resume","", true);
                        
                        }
                    }catch(Exception _e){
                    
                    }
                setSetting("buynow.url",buyNowUrl, true);
                setSetting("promo.url",promoUrl, true);
                // When "sys.adson" is empty, the ask-to-buy view is redirected to the main view.
                if(getString("sys.adson","").length()==0){
                    setSetting("dyn.view-askbuy",getProperty("view.main"), true);
                }
                
		
    }

  

    /**
     * Each handled setting is stored locally and written to storage before the base class is
     * notified. Vibration and sound also switch their item-select setting between "1" (on) and "2"
     * (any other value). Turning vibration on also calls vibrate(1000).
     */
    protected final void onSettingChanged(String _name, String _value){
        if(_name.compareTo("sys.vibration")==0){
            setSetting(_name, _value, false);
            saveSettings();
            if(_value.compareTo("on")==0){
                setSetting("vibration.item-select","1",false);
                vibrate(1000);
            }else{
                setSetting("vibration.item-select","2",false);

            }
        }
        else if(_name.compareTo("sys.sound")==0){
            setSetting(_name, _value, false);
            saveSettings();
            if(_value.compareTo("on")==0){
                setSetting("sound.item-select","1",false);
            }else{
                setSetting("sound.item-select","2",false);

            }
        }
        else if(_name.compareTo("hs.nickname")==0){
            setSetting(_name, _value, false);
            saveSettings();
        }
        super.onSettingChanged(_name, _value);
    }
    /**
     * commitSettings runs first, then only the nickname is serialized with writeUTF into the
     * "_settings" record, which initConfig reads back with readUTF. Write errors are swallowed.
     */
    private static void saveSettings(){
        commitSettings();
         java.io.ByteArrayOutputStream _baos=new java.io.ByteArrayOutputStream();
          java.io.DataOutputStream _dos=new java.io.DataOutputStream(_baos);
        try{

            _dos.writeUTF(getString("hs.nickname",""));
            saveBytes(recordName+"_settings", _baos.toByteArray());

        }catch(Exception _e){
        }
    }
    
    
        
    protected final void drawOverlay(Graphics _g){
        // Applies only to 320-wide screens up to 240 high and 240-wide screens up to 297 high.
        // There, during the game view, the overlay is skipped whenever a menu exists but is not
        // showing.
        if((( AppState.screenWidth==320&&AppState.screenHeight<=240)||(AppState.screenWidth==240&&AppState.screenHeight<=297))){
            if(AppState.currentViewId()==getInt("view.game",0)){


                XmlMenu _xm=AppState.currentMenu();
                if(_xm!=null&&!_xm.isShowing()){

                    return;
                }
            }
        }
    	// The level view never draws the base overlay.
    	if(AppState.currentViewId()==getInt("view.level",NONE))
    		return;
        super.drawOverlay(_g);
    }
    
}

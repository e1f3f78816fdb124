/*
 * Shows a full-screen MIDP TextBox configured from ti-* attributes of the given node, and returns
 * to the application canvas when the user confirms or cancels. Both the TextBox commands, through
 * commandAction, and the soft keys, through keyPressed, only set flags, which tick consumes while
 * state is 1. Confirming stores non-empty text under the ti-output key and shows the left soft
 * key's view; cancelling shows the right soft key's view; both move to state 2. init sets the busy
 * flag and the current menu's active flag, and clearAll clears them.
 */
package app.ads.overlay;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.core.xml.XmlNode;

/**
 * The main textInputHandler. Displays a textbox over the screen.
 */
public final class TextInputHandler implements Widget, CommandListener {
    /**
     * Default and fallback maximum text length.
     */
    private static final int DEFAULT_TEXT_MAXSIZE = 255;

    /**
     * Handler state. 
     */
    private int  state;

    /**
     * Set by the command or key callbacks and cleared by tick, so the reaction runs on the thread
     * that calls tick. state is 0 before setup, 1 while the box waits for input and 2 after it has
     * been closed.
     */
    private boolean okPressed, cancelPressed;
    
    private TextBox textBox = null;
    
    private Command okCommand = null, cancelCommand = null;
    
    private String outputKey = null;
    
    public TextInputHandler() { 
        this.okPressed = this.cancelPressed = false;
        state = 0;
    }
    
    /**
     * Displays the text input. Writes the result in the key dest. 
     */    
    public final void init(int screenId, int transition, XmlNode descr, boolean dimmedBg) {
        state = 0;
        this.okPressed = this.cancelPressed = false;
        AppState.setBusy(true);
        AppState.currentMenu().active = true;      

        String title, content, okLabel = AppState.getLeftText(), cancelLabel = AppState.getRightText();

        if ((title = AppState.getAttribute(descr, "ti-title")) == null) title = "";
        
        if ((content = AppState.getAttribute(descr, "ti-content")) == null) content = "";
        
        // A missing, non-numeric or non-positive ti-maxchars falls back to 255; the exception from
        // a null or malformed value is swallowed.
        int maxsize = DEFAULT_TEXT_MAXSIZE;
        try { 
        maxsize = Integer.valueOf(AppState.getAttribute(descr, "ti-maxchars")); } 
        catch(Exception see) {
        }
        maxsize = (maxsize <= 0) ? DEFAULT_TEXT_MAXSIZE : maxsize;
        
        int constraints = TextField.ANY;
        String mode;
        // Mode names match case-insensitively; an unknown name keeps TextField.ANY.
        if ((mode = AppState.getAttribute(descr, "ti-inputmode")) != null) {
            String lower = mode.toLowerCase();

            if (lower.compareTo("any") == 0) {
                constraints = TextField.ANY;
            } else if (lower.compareTo("numeric") == 0) {
                constraints = TextField.NUMERIC;
            }

            else if (lower.compareTo("phone") == 0) {
                constraints = TextField.PHONENUMBER;
            }
        }
        
        this.outputKey = AppState.getAttribute(descr, "ti-output");
        if (this.outputKey == null) this.outputKey = "";
        
        // The box is reused across sessions until clearAll drops it, after which a fresh one is
        // built with these settings.
        if (textBox == null)
            textBox = new TextBox(title, content, maxsize, constraints);
        else {
            textBox.setTitle(title);
            textBox.setString(content);
            textBox.setMaxSize(maxsize);
            textBox.setConstraints(constraints);
            
        }
        
        // Commands are created once, from the soft key texts at the first init where they are
        // non-empty, and kept afterwards, so later label changes do not rename them; without a
        // command only keyPressed can set that flag.
        if (okCommand == null && okLabel != null && okLabel.compareTo("") != 0)
            okCommand = new Command(okLabel, Command.OK, 0);
        if (cancelCommand == null && cancelLabel != null && cancelLabel.compareTo("") != 0)
            cancelCommand = new Command(cancelLabel, Command.BACK, 1);
        
        if (textBox != null) {
            if (okCommand != null)
                textBox.addCommand(okCommand);
            if (cancelCommand != null)
                textBox.addCommand(cancelCommand);
            textBox.setCommandListener(this);
        }
        
        if (textBox != null)
            Display.getDisplay(AppState.midlet).setCurrent(textBox);
        state = 1;
    }
    
    /**
     * Handles the a commandaction event.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == okCommand) {
            okPressed = true;
            return;
        }
        
        if (cmd == cancelCommand)
        {
            cancelPressed = true;
        }
    }
    
    /**
     * Force the update of display/state.
     */    
    public final void tick() {
        switch (state) {
            case 1:
              // OK with empty text just consumes the flag and keeps the box open; the break also
              // defers any pending cancel to the next tick.
              if (okPressed == true) 
              {
                  okPressed = false;
                    if (textBox != null && textBox.getString().compareTo("") != 0)
                {
                     AppState.setValue(outputKey, textBox.getString());
                    // Constraints are reset to 0, the value of TextField.ANY, before the display
                    // is handed back to the midlet canvas.
                    textBox.setConstraints(0);
                    AppState.showView(AppState.getLeftView(), false);
                    Display.getDisplay(AppState.midlet).setCurrent(AppState.midlet.getCanvas());                
                    state = 2;
                }
                break;
            }
            
            if (cancelPressed == true)
            {
                cancelPressed = false;
                textBox.setConstraints(0);
                AppState.showView(AppState.getRightView(), false);            
                Display.getDisplay(AppState.midlet).setCurrent(AppState.midlet.getCanvas());
                state = 2;
            }
            break;
       }
    }    
    
    public final void clearAll(boolean dimmedBg) {
        // Dropping the box makes the next init build a new one; the busy and active flags set by
        // init are cleared here.
        this.textBox = null;

        AppState.setBusy(false);
        AppState.currentMenu().active = false;
    }

    public final void setBounds(int x, int y, int width, int height) {
    }

    /**
     * Soft keys mirror the commands: left confirms and right cancels, acted on at the next tick.
     */
    public final void keyPressed(int keyCode, int flags) {
        if (keyCode == AppState.leftKey) {
            this.okPressed = true;
        }
        if (keyCode == AppState.rightKey) this.cancelPressed = true;
    }

    public final void keyReleased(int keyCode, int flags) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void moveBy(int x, int y) {
    }

    public final void onHide() {
    }

    public final void onShow() {
    }

    public final void paint(Graphics g) {
    }
}

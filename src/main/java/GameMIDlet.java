import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the GameScreen once and shows it.
 */
public final class GameMIDlet extends MIDlet {
    GameScreen canvas;
    
    public final void startApp() {
        if(canvas == null) {
            canvas = new GameScreen(Display.getDisplay(this));
            canvas.midlet = this;
        }
        
        canvas.resume();
    }
    
    // GameScreen.hideNotify already pauses play.
    public final void pauseApp() {
    }
    
    public final void destroyApp(boolean unconditional) {
        canvas.timer.cancel();
        
        notifyDestroyed();
    }
}

/*
 * Full-screen canvas that runs a PuzzleGame: the constructor links the game back to this canvas,
 * schedules a RepaintTask on a timer every 30 ms and creates a MusicPlayer. Key presses and
 * releases are mapped to the game's key codes before they reach it. paint clears the off-screen
 * buffer and draws into it before copying it out. hideNotify stops music and pauses a game in
 * state 8, and resume makes the canvas current only on its first call.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    Display display;
    
    public PuzzleGame game;
    
    Timer timer;
    RepaintTask frameTask;
    
    GameMIDlet midlet;
    
    boolean started;
    
    MusicPlayer sound;
    
    public GameScreen(Display display) {
        super(false);
        
        this.display = display;
        
        game = new PuzzleGame();
        
        game.canvas = this;
        
        timer = new Timer();
        
        setFullScreenMode(true);
        
        frameTask = new RepaintTask(this);
        
        // Fixed-delay scheduling with no initial delay, so frames may start running before the
        // rest of the constructor has finished.
        timer.schedule(frameTask, 0, 30); // 30ms = ~33 fps
        
        
        
        
        
        
        started = true;
        
        
        sound = new MusicPlayer();
    }
    
    public final void paint(Graphics g) {
        // The clip area of g is cleared to black in the off-screen buffer before the game draws;
        // GameCanvas.paint then renders the buffer to g.
        Graphics g2 = getGraphics();
        
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        
        g2.setColor(0x000000);
        g2.fillRect(x,y,w,h);
        
        
        game.paint(g2);
        
        super.paint(g);
    }
    
    
    public final void keyPressed(int code) {
        // Device codes -8 and -7 both become game code 120, and -6 becomes 121. Other codes go
        // through getGameAction, and a code with no game action is passed on raw only if it is
        // positive, so other negative codes are dropped.
        if(code == -8) {
            game.pressKey(120);
        }
        else if(code == -7) {
            game.pressKey(120);
        }
        else if(code == -6) {
            game.pressKey(121);
        }
        
        else if(getGameAction(code) != 0) {
            game.pressKey(getGameAction(code));
        }
        else if(code > 0) {
            game.pressKey(code);
        }
    }
    
    /**
     * Uses the same mapping as keyPressed, so each release reaches the game under the same code
     * its press used.
     */
    public final void keyReleased(int code) {
        if(code == -8) {
            game.releaseKey(120);
        }
        else if(code == -7) {
            game.releaseKey(120);
        }
        else if(code == -6) {
            game.releaseKey(121);
        }
        
        else if(getGameAction(code) != 0) {
            game.releaseKey(getGameAction(code));
        }
        else if(code > 0) {
            game.releaseKey(code);
        }
    }
    
    protected final void hideNotify() {
        sound.stopTrack(99);
        
        if(game.gameState == 8) {
            if(!game.paused) {
                game.paused = true;
            }
            
            game.resetKeys();
        }
    }
    
    public final void resume() {
        if(started) {
            started = false;
            
            
            
            
            game.resetKeys();
            
            
            display.setCurrent(this);
        }
    }
}

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's Headless host, RMS in memory, and drives it as the phone
 * does: keys through GameScreen.keyPressed and keyReleased, frames through GameScreen.paint.
 * Only the test thread runs the game: the emulator's own paints are served before it goes on, and
 * the phone started before is closed first, since the emulator paints whichever MIDlet is current.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The phone last started, closed when the next one starts. */
    static Phone last;

    final GameMIDlet midlet;
    final GameScreen screen;
    final PuzzleGame game;
    final Image frame = Image.createImage(176, 220);

    /** A new phone: empty RMS, the game started. */
    static Phone start() {
        if (last != null) {
            last.close();
        }
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        return new Phone();
    }

    /** Exits the game and starts it again on the same phone, RMS kept. */
    Phone restart() {
        close();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone();
    }

    private Phone() {
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        screen = midlet.canvas;
        game = screen.game;
        // The test runs the frames: the repaint timer stops, its last tick is awaited, and the
        // paints the emulator still makes on showing the screen are served.
        final Thread[] ticker = new Thread[1];
        final CountDownLatch seen = new CountDownLatch(1);
        screen.timer.schedule(new TimerTask() {
            public void run() {
                ticker[0] = Thread.currentThread();
                seen.countDown();
            }
        }, 0);
        try {
            seen.await();
            screen.timer.cancel();
            ticker[0].join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        settle();
        // Each start of the game opens its tables on the phone's RMS, as a new VM would.
        PuzzleGame.depthRecords = new ScoreTable("Depth", 5, 4);
        PuzzleGame.endlessRecords = new ScoreTable("Endless", 5, 4);
        PuzzleGame.timeRecords = new ScoreTable("Time", 5, 4);
        last = this;
    }

    /** Waits until the emulator has served the events it had for the screen. */
    void settle() {
        serve(screen.display);
    }

    /**
     * Waits until the display's event thread has run what it holds, and what that queued in turn:
     * showing a screen hides the one before and paints the new one.
     */
    static void serve(Display display) {
        for (int round = 0; round < 2; round++) {
            CountDownLatch served = new CountDownLatch(1);
            display.callSerially(served::countDown);
            try {
                served.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Closes the game, unless it has exited, as the phone does: its display and music end and the
     * launcher comes up, whose showing is served before another game starts.
     */
    void close() {
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            settle();
            midlet.destroyApp(true);
        }
        serve(Display.getDisplay(((Common) MIDletBridge.getMicroEmulator()).getLauncher()));
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.paint(frame.getGraphics());
        }
    }

    /** Presses and releases a key, then runs a frame, in which the game acts on it. */
    void key(int code) {
        screen.keyPressed(code);
        screen.keyReleased(code);
        frames(1);
    }

    /** Presses the keys in turn, a few frames apart, as a player would. */
    Phone keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            frames(6);
            key(codes[i]);
        }
        return this;
    }

    /** A new phone at the main menu. */
    static Phone atMenu() {
        return start().toMenu();
    }

    /** Logo and title passed: the main menu, ready for keys. */
    Phone toMenu() {
        frames(150);
        key(FIRE);
        frames(5);
        return this;
    }

    /** True when some pixel of the area of the last frame has the colour. */
    boolean shows(int rgb, int x, int y, int width, int height) {
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                if (pixel(i, j) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The RGB of a pixel of the last frame. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's Headless host, RMS in memory, and drives it as the phone
 * does: keys through GameScreen.keyPressed and keyReleased, frames through GameScreen.paint.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final GameMIDlet midlet;
    final GameScreen screen;
    final PuzzleGame game;
    final Image frame = Image.createImage(176, 220);

    /** A new phone: empty RMS, the game started. */
    static Phone start() {
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        return new Phone();
    }

    /** Exits the game and starts it again on the same phone, RMS kept. */
    Phone restart() {
        midlet.destroyApp(false);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone();
    }

    private Phone() {
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        screen = midlet.canvas;
        game = screen.game;
        // The test runs the frames: the repaint timer stops, and the paints the emulator still makes
        // on showing the screen are awaited, to their end.
        screen.timer.cancel();
        long end = System.currentTimeMillis() + 5000;
        while (game.gameState == 0 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        settle();
        // Each start of the game opens its tables on the phone's RMS, as a new VM would.
        PuzzleGame.depthRecords = new ScoreTable("Depth", 5, 4);
        PuzzleGame.endlessRecords = new ScoreTable("Endless", 5, 4);
        PuzzleGame.timeRecords = new ScoreTable("Time", 5, 4);
    }

    /** Waits until the emulator has served the paints and events it had for the screen. */
    void settle() {
        CountDownLatch served = new CountDownLatch(1);
        try {
            Thread.sleep(100);
            screen.serviceRepaints();
            screen.display.callSerially(served::countDown);
            served.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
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

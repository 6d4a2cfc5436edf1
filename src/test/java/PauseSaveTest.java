/*
 * Plays Normal-mode games on an emulated Phone, set up with PlayTest's helpers. The tests check
 * pausing by soft key and by hiding the screen, saving a game to RMS and loading it after a
 * restart, the restart of a track whose time has run out, and that no track plays while sound is
 * off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Jobs 10, 11 and 16: pause, save and load, and the music.
 */
public class PauseSaveTest {

    @Test
    public void aSoftKeyPausesAndReturnToGameGoesOn() {
        Phone phone = PlayTest.playing(PlayTest.NORMAL, 0);
        PuzzleGame game = phone.game;
        PlayTest.board(game, true);
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(game.paused);
        // While the game is paused, ten frames leave timeLeft as it was. DOWN then FIRE on the
        // pause menu resumes play, after which frames lower it again.
        int time = game.timeLeft;
        phone.frames(10);
        assertEquals(time, game.timeLeft);
        // The pause menu stands alone on black, the board hidden.
        assertEquals(0, phone.pixel(10, 40));
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertFalse(game.paused);
        phone.frames(10);
        assertTrue(game.timeLeft < time);
    }

    @Test
    public void hidingTheScreenPausesAndStopsTheMusicAndQuitGameGoesToTheMenu() {
        Phone phone = PlayTest.playing(PlayTest.NORMAL, 0);
        PuzzleGame game = phone.game;
        MusicPlayer sound = phone.screen.sound;
        assertEquals(Player.STARTED, sound.depthTrack.getState());
        // Another Displayable hides the canvas. Once the emulator has served that, the game is
        // paused and the depth track stopped, and showing the canvas again does not resume play.
        phone.screen.display.setCurrent(new Form("Call"));
        phone.settle();
        assertTrue(game.paused);
        assertFalse(sound.depthTrack.getState() == Player.STARTED);
        phone.screen.display.setCurrent(phone.screen);
        phone.settle();
        phone.frames(1);
        assertTrue(game.paused);
        // UP then FIRE on the pause menu quits to the main menu, where track 1 starts.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertEquals(4, game.gameState);
        assertEquals(1, sound.currentTrack);
        assertEquals(Player.STARTED, sound.titleTrack.getState());
    }

    @Test
    public void saveGameWritesTheGameAndLoadGameBringsItBackToPlayOn() {
        Phone phone = PlayTest.playing(PlayTest.NORMAL, 1);
        PuzzleGame game = phone.game;
        PlayTest.board(game, true);
        game.score = 1234;
        game.count1 = 2;
        game.round = 3;
        game.timeLeft = 400;
        // The left soft key pauses, which freezes timeLeft, and FIRE saves. One frame later phase
        // is 7 and white shows in the message area.
        phone.key(Phone.LEFT_SOFT);
        int time = game.timeLeft;
        phone.key(Phone.FIRE);
        phone.frames(1);
        assertEquals(7, game.controller.phase);
        assertTrue(phone.shows(0xffffff, 20, 100, 136, 28));

        // After the restart, DOWN from item 0 stops on Load Game, and FIRE resumes play in state 8
        // with kind, score, counts, round, timer and every shape as saved.
        phone = phone.restart().toMenu().keys(Phone.DOWN, Phone.FIRE);
        game = phone.game;
        assertEquals(8, game.gameState);
        assertEquals(1, game.gameKind);
        assertEquals(1234, game.score);
        assertEquals(2, game.count1);
        assertEquals(3, game.round);
        assertEquals(time, game.timeLeft);
        for (int a = 0; a < 64; a++) {
            assertEquals(a == 62 ? 3 : 1 + (a % 8 + a / 8) % 5, game.cells[a].shape);
        }
        assertEquals(2, phone.screen.sound.currentTrack);
        // Play goes on: at difficulty 1, ten frames take 2 each off the timer, 20 in all.
        phone.frames(10);
        assertEquals(5, game.matchMinimum);
        assertEquals(time - 10 * 2, game.timeLeft);
    }

    @Test
    public void aTrackIsRestartedOnceItsTimeHasPassed() {
        Phone phone = Phone.atMenu();
        MusicPlayer sound = phone.screen.sound;
        // With no second passing, a tickCount of 13 stays as it is. At 14 the next frame resets it
        // to 0 and starts the title track again.
        sound.tickCount = 13;
        // No second passes in this frame, however slow the machine.
        sound.lastTickTime = Long.MAX_VALUE;
        phone.frames(1);
        assertEquals(13, sound.tickCount);
        sound.tickCount = 14;
        phone.frames(1);
        assertEquals(0, sound.tickCount);
        assertEquals(1, sound.currentTrack);
        assertEquals(Player.STARTED, sound.titleTrack.getState());
    }

    @Test
    public void withSoundOffNoTrackPlays() {
        Phone phone = Phone.atMenu();
        PuzzleGame game = phone.game;
        MusicPlayer sound = phone.screen.sound;
        // Settings, sound off, back, then New Game, the first mode and start reach state 8. Time 0
        // with a record score leads to state 17 within 200 frames, and still no track has started.
        phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(8, game.gameState);
        game.score = 5000;
        game.timeLeft = 0;
        phone.frames(200);
        assertEquals(17, game.gameState);
        Player[] tracks = {sound.titleTrack, sound.depthTrack, sound.timeTrack, sound.endlessTrack, sound.gameOverTrack, sound.levelClearTrack};
        for (int i = 0; i < tracks.length; i++) {
            assertFalse(tracks[i].getState() == Player.STARTED);
        }
    }
}

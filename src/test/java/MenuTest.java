/*
 * Runs GameMIDlet on an emulated phone through Phone, pressing keys and running frames, and checks
 * the way from logo and title into the main menu and on to high scores, settings, help and exit.
 * Results are read from PuzzleGame's fields, from ScoreTables on RMS and from pixels of the last
 * frame. Each test starts a new phone with empty RMS, and only the settings test carries RMS over
 * a restart. Menu items are reached by counting presses from item 0, so each expected position
 * follows the menu's wrap and its skipping of Load Game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1, 2 and 12 to 15: start, main menu, high scores, settings, help and exit.
 */
public class MenuTest {
    static final int UP = Phone.UP, DOWN = Phone.DOWN, FIRE = Phone.FIRE;

    @Test
    public void startShowsLogoWritesDefaultTablesThenTitleAndMenu() {
        Phone phone = Phone.start();
        PuzzleGame game = phone.game;
        assertEquals(2, game.gameState);
        // The logo counts its frames from the emulator's first paint of the screen.
        phone.frames(120 - game.frameCounter);
        assertEquals(2, game.gameState);
        phone.frames(1);
        assertEquals(3, game.gameState);

        // The first run wrote the default tables to RMS: a table opened afresh reads them.
        ScoreTable depth = new ScoreTable("Depth", 5, 4);
        assertEquals("Dep1", depth.getName(4));
        assertEquals(900, depth.getScore(4));
        assertEquals("Dep5", depth.getName(0));
        assertEquals(500, depth.getScore(0));
        assertEquals("End1", new ScoreTable("Endless", 5, 4).getName(4));
        assertEquals(700, new ScoreTable("Time", 5, 4).getScore(2));

        assertEquals(1, phone.screen.sound.currentTrack);
        assertEquals(Player.STARTED, phone.screen.sound.titleTrack.getState());
        // The title, with track 1 playing, outlasts 25 frames, and only FIRE moves on to the menu,
        // state 4.
        phone.frames(25);
        assertEquals(3, game.gameState);
        phone.key(FIRE);
        assertEquals(4, game.gameState);
    }

    @Test
    public void mainMenuWrapsAndSkipsLoadGameWhileNoGameIsSaved() throws Exception {
        Phone phone = Phone.atMenu();
        PuzzleGame game = phone.game;
        // Red here marks Load Game as not available. UP from item 0 wraps to 5, DOWN from 5 wraps
        // to 0, DOWN from 0 skips item 1 for 2, and UP from 2 skips back to 0.
        assertTrue(phone.shows(0xff0000, 37, 86, 63, 16));
        phone.keys(UP);
        assertEquals(5, game.selectedItem);
        phone.keys(DOWN);
        assertEquals(0, game.selectedItem);
        phone.keys(DOWN);
        assertEquals(2, game.selectedItem);
        phone.keys(UP);
        assertEquals(0, game.selectedItem);

        // With a saved game, Load Game is white and taken.
        game.controller.saveState();
        phone.frames(3);
        assertFalse(phone.shows(0xff0000, 37, 86, 63, 16));
        phone.keys(DOWN);
        assertEquals(1, game.selectedItem);
        // Looking for the saved game each frame leaves its store closed: it can be deleted.
        RecordStore.deleteRecordStore("mixem");
        phone.frames(3);
        assertTrue(phone.shows(0xff0000, 37, 86, 63, 16));
    }

    @Test
    public void mainMenuItemsOpenTheirScreens() {
        // Item 0 opens state 7. Item 2, one DOWN past Load Game, opens 14. Item 3, two DOWNs,
        // opens 5. Item 4, two UPs through the wrap, opens 6.
        assertEquals(7, Phone.atMenu().keys(FIRE).game.gameState);
        assertEquals(14, Phone.atMenu().keys(DOWN, FIRE).game.gameState);
        assertEquals(5, Phone.atMenu().keys(DOWN, DOWN, FIRE).game.gameState);
        assertEquals(6, Phone.atMenu().keys(UP, UP, FIRE).game.gameState);
    }

    @Test
    public void highScoresShowTheThreeTablesInTurnAndGoBack() {
        Phone phone = Phone.atMenu().keys(DOWN, FIRE);
        PuzzleGame game = phone.game;
        assertEquals(14, game.gameState);
        assertEquals(0, game.menuPage);
        // DOWN and the left soft key step forward through the three tables, wrapping 2 to 0, and
        // UP steps back, wrapping 0 to 2.
        phone.key(DOWN);
        assertEquals(1, game.menuPage);
        phone.key(Phone.LEFT_SOFT);
        assertEquals(2, game.menuPage);
        phone.key(Phone.LEFT_SOFT);
        assertEquals(0, game.menuPage);
        phone.key(UP);
        assertEquals(2, game.menuPage);
        // Select waits its ten frames.
        phone.key(FIRE);
        assertEquals(14, game.gameState);
        phone.frames(10);
        phone.key(FIRE);
        assertEquals(4, game.gameState);
    }

    @Test
    public void settingsCycleDifficultyTurnSoundOffAndOnAndAreKeptOverARestart() {
        // Three UPs wrap to item 3, the settings. FIRE on the first setting cycles difficulty 0,
        // 1, 2, 0, and difficulty 1 sets dropInterval to 1200.
        Phone phone = Phone.atMenu().keys(UP, UP, UP, FIRE);
        PuzzleGame game = phone.game;
        MusicPlayer sound = phone.screen.sound;
        assertEquals(5, game.gameState);
        phone.keys(FIRE);
        assertEquals(1, game.difficulty);
        assertEquals(1200, game.dropInterval);
        phone.keys(FIRE);
        assertEquals(2, game.difficulty);
        phone.keys(FIRE);
        assertEquals(0, game.difficulty);
        // FIRE sets difficulty 1 again and DOWN moves to the sound setting. There FIRE turns sound
        // off and stops the title track, and the next FIRE turns it back on.
        phone.keys(FIRE, DOWN, FIRE);
        assertEquals(0, game.soundEnabled);
        assertFalse(sound.titleTrack.getState() == Player.STARTED);
        phone.keys(FIRE);
        assertEquals(1, game.soundEnabled);
        assertEquals(Player.STARTED, sound.titleTrack.getState());

        // The back key leaves and saves: Hard, Sound Off.
        phone.keys(FIRE, Phone.RIGHT_SOFT);
        assertEquals(4, game.gameState);
        // Restart keeps RMS, so the stored difficulty and the sound-off setting still hold once
        // the logo and title have passed.
        phone = phone.restart();
        assertEquals(1, phone.game.difficulty);
        assertEquals(1200, phone.game.dropInterval);
        assertEquals(0, phone.game.soundEnabled);
        phone.frames(125);
        assertFalse(phone.screen.sound.titleTrack.getState() == Player.STARTED);
    }

    @Test
    public void resetScoresAsksFirstNoKeepsTheTablesYesPutsTheDefaultsBack() {
        Phone phone = Phone.atMenu().keys(UP, UP, UP, FIRE);
        PuzzleGame game = phone.game;
        // 5000 goes in at index 4, the top. Two DOWNs reach the reset item, FIRE asks in state 10,
        // and FIRE on the first answer leaves the tables as they were.
        PuzzleGame.depthRecords.addEntry("Best", 5000);
        phone.keys(DOWN, DOWN, FIRE);
        assertEquals(10, game.gameState);
        phone.keys(FIRE);
        assertEquals(5, game.gameState);
        assertEquals(5000, PuzzleGame.depthRecords.getScore(4));

        // DOWN before FIRE picks the second answer. The defaults return in memory and, as a table
        // opened afresh shows, in RMS too.
        phone.keys(DOWN, DOWN, FIRE, DOWN, FIRE);
        assertEquals(5, game.gameState);
        assertEquals("Dep1", PuzzleGame.depthRecords.getName(4));
        assertEquals(900, PuzzleGame.depthRecords.getScore(4));
        assertEquals(500, new ScoreTable("Depth", 5, 4).getScore(0));
    }

    @Test
    public void helpPagesTheManualBesideItsScrollBarAndGoesBack() throws Exception {
        Phone phone = Phone.atMenu().keys(UP, UP, FIRE);
        PuzzleGame game = phone.game;
        // One frame loads the manual, which has at least 60 lines. On page 0 the scroll bar shows
        // 0xffc601 at y 35 and 0x202001 at y 110.
        assertEquals(6, game.gameState);
        phone.frames(1);
        assertEquals(0, game.helpPage);
        assertEquals("HOW TO PLAY", game.strings.manual.getLine(0));
        assertTrue(game.strings.manual.getLine(59).length() > 0);
        assertEquals(0xffc601, phone.pixel(165, 35));
        assertEquals(0x202001, phone.pixel(165, 110));
        for (int i = 0; i < 7; i++) {
            phone.key(DOWN);
        }
        // Seven DOWNs stop at page 5 with the extra presses ignored, and 0xffc601 has moved down
        // to y 110.
        assertEquals(5, game.helpPage);
        assertEquals(0xffc601, phone.pixel(165, 110));
        for (int i = 0; i < 7; i++) {
            phone.key(UP);
        }
        assertEquals(0, game.helpPage);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(4, game.gameState);

        // Read as a stream, the manual ends with -1; text that cannot be decoded is an IOException.
        ManualReader reader = new ManualReader(getClass().getResourceAsStream("/manuals/english.txt"), "Unicode");
        assertTrue(reader.read(new char[2000], 0, 2000) > 0);
        assertEquals(-1, reader.read(new char[2000], 0, 2000));
        try {
            new ManualReader(new ByteArrayInputStream(new byte[] {0, 72, 0}), "Unicode").getLine(0);
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void exitEndsTheMidlet() {
        // UP wraps from item 0 to item 5. FIRE there ends the MIDlet, so the emulator drops its
        // context.
        Phone phone = Phone.atMenu().keys(UP, FIRE);
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}

/*
 * Plays each of the three modes on an emulated Phone and checks several things: New Game through a
 * mode's intro to its board and music, cursor limits, swaps and runs with their counts and scores,
 * bombs and cycling shapes, each mode's timer, level ends, time-up with the record form, and
 * boards left without a move. The helpers build on each other. intro reaches a mode's intro,
 * playing seeds the spawns and waits out the board's scroll-in, board deals a fixed still board,
 * and lineUp plants runs on it, so each test decides exactly what matches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;


import org.junit.Test;

/**
 * Jobs 3 to 9: new game, play, the three modes, game over and no more moves.
 */
public class PlayTest {
    /**
     * A mode's number is its 1-based item on mode select, since select presses DOWN one time fewer
     * than the number. It also equals the gameKind that the mode sets.
     */
    static final int NORMAL = 1, TIME_ATTACK = 2, ENDLESS = 3;

    /** New Game, then the mode's item: its intro. */
    static Phone intro(int mode) {
        Phone phone = Phone.atMenu().keys(Phone.FIRE);
        assertEquals(7, phone.game.gameState);
        return select(phone, mode);
    }

    /** On mode select, the mode's item. */
    static Phone select(Phone phone, int mode) {
        // Counting starts from the first item. Mode 4 reaches the item after Endless, which leads
        // back to the main menu.
        for (int i = 1; i < mode; i++) {
            phone.keys(Phone.DOWN);
        }
        return phone.keys(Phone.FIRE);
    }

    /** The mode started at the given difficulty, random spawns seeded, the board at rest. */
    static Phone playing(int mode, int difficulty) {
        Phone phone = intro(mode);
        PuzzleGame game = phone.game;
        // These are set during the intro, before the FIRE that starts play, so the new board uses
        // them, and seed 7 makes the spawns repeat from run to run.
        game.difficulty = difficulty;
        game.random = new Random(7);
        phone.keys(Phone.FIRE);
        assertEquals(8, game.gameState);
        // The board scrolls in, so frames run while scrollOffset is still at -10 or below.
        while (game.scrollOffset <= -10) {
            phone.frames(1);
        }
        return phone;
    }

    /**
     * Deals a board, every cell plain and still, on which no swap lines up three but the one that
     * swaps cell 62 and 63, unless no move is to be left.
     */
    static void board(PuzzleGame game, boolean moveLeft) {
        for (int a = 0; a < 64; a++) {
            // Each neighbour across or down is one step on mod 5, so no three cells in a line
            // match: cell 0 gets 1, and cells 1 and 8 get 2. Cells left plain, with no drop, flash
            // or removal under way, and matchInProgress at 0 make the board still.
            game.cells[a].shape = 1 + (a % 8 + a / 8) % 5;
            game.cells[a].state = PuzzleGame.PLAIN;
            game.cells[a].dropDelay = 0;
            game.cells[a].flashTimer = 0;
            game.cells[a].removalStage = 0;
        }
        if (moveLeft) {
            // Cell 62 would be 4. Setting it to 3 pairs it with cell 61 to its left and cell 54
            // above, both 3, and aBoardWithOneMoveOrABombLeftIsKept shows this leaves a move.
            game.cells[62].shape = 3;
        }
        game.matchInProgress = 0;
    }

    /** Puts the shape in a run of cells from first on, step 1 across or 8 down. */
    static void lineUp(PuzzleGame game, int first, int step, int length, int shape) {
        // Step 1 runs along a row and step 8, the board's width, runs down a column. The caller
        // keeps the run on the board and, going across, within one row.
        for (int k = 0; k < length; k++) {
            game.cells[first + k * step].shape = shape;
        }
    }

    /**
     * On a still board, lets the timer run for the given frames, then clears a run of three with
     * 300 left; returns what those frames took off the timer.
     */
    static int drainThenClear(Phone phone, int frames) {
        PuzzleGame game = phone.game;
        board(game, true);
        // One frame settles the new board before timeLeft is read. Then cells 33 to 35, row 4 from
        // column 1, become shape 3, and 25 frames let that run be removed.
        phone.frames(1);
        int time = game.timeLeft;
        phone.frames(frames);
        time -= game.timeLeft;
        game.timeLeft = 300;
        lineUp(game, 33, 1, 3, 3);
        phone.frames(25);
        return time;
    }

    static int[] counts(PuzzleGame game) {
        // Index 0 is padding, so each count sits at its shape's number, as counts(game)[shown]
        // relies on.
        return new int[] {0, game.count1, game.count2, game.count3, game.count4, game.count5, game.count6, game.count7};
    }

    @Test
    public void newGameLeadsThroughEachModesIntroToItsBoardAndMusic() {
        int[] intros = {11, 12, 13};
        int[] kinds = {1, 2, 3};
        // Intro states are 11, 12 and 13. The right soft key returns to mode select, and choosing
        // the mode again then FIRE starts play with gameKind equal to the mode, track mode + 1 and
        // level 5.
        for (int mode = NORMAL; mode <= ENDLESS; mode++) {
            Phone phone = intro(mode);
            PuzzleGame game = phone.game;
            assertEquals(intros[mode - 1], game.gameState);
            phone.keys(Phone.RIGHT_SOFT);
            assertEquals(7, game.gameState);
            select(phone, mode).keys(Phone.FIRE);
            assertEquals(8, game.gameState);
            assertEquals(kinds[mode - 1], game.gameKind);
            assertEquals(mode + 1, phone.screen.sound.currentTrack);
            assertEquals(5, game.level);
            phone.frames(60);
            // A board of coloured shapes: the square, ring, triangle, star and heart all show.
            int[] colours = {0xdc2828, 0xe6dc28, 0x286ee6, 0xdc3cdc, 0xf08c1e};
            for (int c = 0; c < colours.length; c++) {
                assertTrue(phone.shows(colours[c], 4, 18, 168, 168));
            }
        }
        // Back on mode select returns to the main menu.
        Phone phone = intro(4);
        assertEquals(4, phone.game.gameState);
    }

    @Test
    public void shapeCountsFollowTheDifficultyInTimeAttackAndEndless() {
        // level is 6 for Time Attack at difficulty 1 and 7 for Endless at difficulty 2.
        assertEquals(6, playing(TIME_ATTACK, 1).game.level);
        assertEquals(7, playing(ENDLESS, 2).game.level);
    }

    @Test
    public void cursorMovesAndStopsAtTheBoardsEdges() {
        Phone phone = playing(ENDLESS, 0);
        PuzzleGame game = phone.game;
        // Cursor positions are in pixels, 21 per cell, and start at column 4. The presses go past
        // both edges, so the cursor stops at 0 and at 7 × 21 = 147.
        assertEquals(4 * 21, game.cursorColumn);
        for (int i = 0; i < 6; i++) {
            phone.key(Phone.LEFT);
            phone.frames(5);
            phone.key(Phone.UP);
            phone.frames(5);
        }
        assertEquals(0, game.cursorColumn);
        assertEquals(0, game.cursorRow);
        for (int i = 0; i < 9; i++) {
            phone.key(Phone.RIGHT);
            phone.frames(5);
            phone.key(Phone.DOWN);
            phone.frames(5);
        }
        assertEquals(7 * 21, game.cursorColumn);
        assertEquals(7 * 21, game.cursorRow);
    }

    @Test
    public void aSwapThatLinesUpThreeIsRemovedCountedAndScoredAndOneThatDoesNotIsSwappedBack() {
        Phone phone = playing(ENDLESS, 0);
        PuzzleGame game = phone.game;
        board(game, true);
        phone.frames(1);
        // FIRE selects cell 36, under the cursor, and RIGHT swaps it with cell 37, turning shapes
        // 4 and 5 into 5 and 4. That lines up nothing, so within ten frames they swap back and the
        // score stays 0.
        phone.key(Phone.FIRE);
        assertEquals(PuzzleGame.SELECTED, game.cells[36].state);
        phone.frames(5);
        phone.key(Phone.RIGHT);
        assertEquals(5, game.cells[36].shape);
        assertEquals(4, game.cells[37].shape);
        phone.frames(10);
        assertEquals(4, game.cells[36].shape);
        assertEquals(5, game.cells[37].shape);
        assertEquals(0, game.score);

        board(game, true);
        // Cells 34 and 35 now need a third 5. With the cursor back on 36, RIGHT moves the 5 from
        // 37 into 36, matching 34 to 36, and 37 gets 4. The score becomes 3 per cell times
        // comboTotal.
        game.cells[34].shape = 5;
        game.cells[35].shape = 5;
        phone.key(Phone.LEFT);
        phone.frames(5);
        phone.key(Phone.FIRE);
        phone.frames(5);
        phone.key(Phone.RIGHT);
        phone.frames(1);
        assertEquals(PuzzleGame.MATCHED, game.cells[34].state);
        assertEquals(PuzzleGame.MATCHED, game.cells[36].state);
        int combo = game.comboTotal;
        int before = game.count5;
        phone.frames(25);
        assertEquals(before + 3, game.count5);
        assertEquals(3 * 3 * combo, game.score);
        assertEquals(4, game.cells[37].shape);
    }

    @Test
    public void runsOfThreeToSixAcrossAndDownAreRemovedAndCounted() {
        Phone phone = playing(ENDLESS, 0);
        PuzzleGame game = phone.game;
        // Cells removed: a run of 4 keeps its bomb, a run of 5 its cycling shape.
        int[] removed = {0, 0, 0, 3, 3, 4, 6};
        for (int length = 3; length <= 6; length++) {
            // The steps are 1 and 8 only. Across, runs start at cell 33 in row 4, and down they
            // start at cell 12 in column 4, so even a run of 6 stays on the board. For example, a
            // run of 5 removes 4 cells and adds 4 × 3 × combo.
            for (int step = 1; step <= 8; step += 7) {
                board(game, true);
                int first = step == 1 ? 33 : 12;
                lineUp(game, first, step, length, 3);
                int before = game.count3;
                int score = game.score;
                phone.frames(1);
                int combo = game.comboTotal;
                if (length == 4) {
                    assertEquals(PuzzleGame.BOMB, game.cells[first].state);
                } else if (length == 5) {
                    assertEquals(PuzzleGame.CYCLING, game.cells[first + 2 * step].state);
                }
                phone.frames(24);
                assertEquals(before + removed[length], game.count3);
                assertEquals(score + removed[length] * 3 * combo, game.score);
                // These frames let refills finish before the next deal.
                phone.frames(40);
            }
        }
    }

    @Test
    public void aRunOfFourLeavesABombThatClearsItsRowAndColumn() {
        Phone phone = playing(ENDLESS, 0);
        PuzzleGame game = phone.game;
        board(game, true);
        // The bomb stays at cell 36, the run's first cell, which is under the cursor. FIRE hits
        // the 15 cells of row 4 and column 4.
        lineUp(game, 36, 1, 4, 1);
        phone.frames(30);
        assertEquals(PuzzleGame.BOMB, game.cells[36].state);
        int[] before = counts(game);
        int score = game.score;
        phone.key(Phone.FIRE);
        for (int a = 0; a < 64; a++) {
            assertEquals(a % 8 == 4 || a / 8 == 4, game.cells[a].state == PuzzleGame.BOMB_HIT);
        }
        phone.frames(40);
        for (int a = 0; a < 64; a++) {
            assertTrue(game.cells[a].state != PuzzleGame.BOMB_HIT);
        }
        assertTrue(game.score > score);
        // Cells a bomb takes are not counted.
        assertEquals(before[1], game.count1);
    }

    @Test
    public void aRunOfFiveLeavesACyclingShapeThatClearsEveryCellOfTheShapeItShows() {
        Phone phone = playing(ENDLESS, 0);
        PuzzleGame game = phone.game;
        board(game, true);
        // The cycling shape stays at cell 36, the middle of the run. FIRE marks every cell of the
        // shape that 36 shows at that moment, cell 36 included.
        lineUp(game, 34, 1, 5, 3);
        phone.frames(30);
        assertEquals(PuzzleGame.CYCLING, game.cells[36].state);
        phone.key(Phone.FIRE);
        int shown = game.cells[36].shape;
        int cells = 0;
        for (int a = 0; a < 64; a++) {
            assertEquals(game.cells[a].shape == shown, game.cells[a].state == PuzzleGame.MATCHED);
            if (game.cells[a].shape == shown) {
                cells++;
            }
        }
        int before = counts(game)[shown];
        phone.frames(23);
        assertEquals(before + cells, counts(game)[shown]);
    }

    @Test
    public void normalModeDrainsByDifficultyRefillsOnClearsAndEndsTheLevelWithTheNextTarget() {
        Phone phone = playing(NORMAL, 2);
        PuzzleGame game = phone.game;
        // At difficulty 2, Normal drains 40 over 10 frames, and clearing refills it, so after the
        // clear timeLeft is above 300.
        assertEquals(40, drainThenClear(phone, 10));
        assertTrue(game.timeLeft > 300);

        // Every shape at the target of 3: the level ends and the next asks for 4.
        game.count1 = game.count2 = game.count3 = game.count4 = game.count5 = 3;
        // 45 frames end the level, phase 1. 90 frames later round 2 begins in phase 0 with the
        // counts reset, and the frame after that sets target 4 and timeLeft 688.
        phone.frames(45);
        assertEquals(1, game.phase);
        phone.frames(30);
        // The big digits of the target, 4, show while the board scrolls away.
        assertEquals(0xc8c8d2, phone.pixel(88 - 64 + 42 + 5, 110 - 50 + 5));
        phone.frames(60);
        assertEquals(2, game.round);
        assertEquals(0, game.phase);
        assertEquals(0, game.count1);
        phone.frames(1);
        assertEquals(4, game.matchMinimum);
        assertEquals(688, game.timeLeft);
    }

    @Test
    public void roundSixBringsTheSixthShapeWithItsBanner() {
        Phone phone = playing(NORMAL, 0);
        PuzzleGame game = phone.game;
        game.round = 5;
        game.count1 = game.count2 = game.count3 = game.count4 = game.count5 = 7;
        // Counts of 7 meet round 5's target, so round 6 starts with level 6 and its banner. 160
        // frames later shape 6 is on the board.
        phone.frames(130);
        assertEquals(6, game.round);
        assertEquals(6, game.level);
        assertTrue(game.bannerTimer > 0);
        assertEquals(0x1ea0a0, phone.pixel(88, 85));
        assertEquals(0x32be3c, phone.pixel(88, 110 + 25 + 10 - 30 + 5));
        phone.frames(160);
        boolean sixth = false;
        for (int a = 0; a < 64; a++) {
            sixth |= game.cells[a].shape == 6;
        }
        assertTrue(sixth);
    }

    @Test
    public void timeAttackDrainsWithoutRefillAndEndlessHasNoTimer() {
        Phone phone = playing(TIME_ATTACK, 0);
        PuzzleGame game = phone.game;
        // Time Attack at difficulty 0 loses 2 over 8 frames and gets nothing back for the run. Its
        // timer colour shows at (5, 197), while Endless keeps 688 and shows no timer colour there.
        assertEquals(2, drainThenClear(phone, 8));
        assertTrue(game.timeLeft < 300);
        assertEquals(0xffdb55, phone.pixel(5, 197));

        phone = playing(ENDLESS, 0);
        game = phone.game;
        phone.frames(100);
        assertEquals(688, game.timeLeft);
        assertFalse(phone.pixel(5, 197) == 0xffdb55);
    }

    /** Runs the time out in the mode; the board scrolls away under the out-of-time banner. */
    static Phone timeUp(int mode, int score) {
        Phone phone = playing(mode, 0);
        PuzzleGame game = phone.game;
        game.score = score;
        game.timeLeft = 0;
        phone.frames(20);
        assertEquals(3, game.phase);
        // Normal switches to track 5, while the other modes keep their own track, mode + 1. The
        // 170 frames after this let the board scroll away.
        assertEquals(mode == NORMAL ? 5 : mode + 1, phone.screen.sound.currentTrack);
        assertEquals(0xc82828, phone.pixel(88, 110));
        phone.frames(170);
        return phone;
    }

    @Test
    public void timeUpWithAnOrdinaryScoreGoesToTheMainMenu() {
        // 100 is below the lowest entry, 500, so the game returns to the menu with track 1 and the
        // Depth table unchanged.
        Phone phone = timeUp(NORMAL, 100);
        assertEquals(4, phone.game.gameState);
        assertEquals(1, phone.screen.sound.currentTrack);
        assertEquals(500, PuzzleGame.depthRecords.getScore(0));
    }

    @Test
    public void aNewRecordShowsItsBannerThenTheNameFormWhoseOkStoresTheEntry() {
        // 850 beats all but the top default, so state 17 and track 6 show its banner, and after
        // 161 frames state 15 shows NameEntryForm. OK stores the name, padded to 4 characters, at
        // index 3. The lower entries move down one place, so 500 drops out and index 0 holds 600.
        Phone phone = timeUp(NORMAL, 850);
        PuzzleGame game = phone.game;
        assertEquals(17, game.gameState);
        assertEquals(6, phone.screen.sound.currentTrack);
        phone.frames(1);
        assertEquals(0xe6b414, phone.pixel(88, 110));
        phone.frames(161);
        assertEquals(15, game.gameState);
        NameEntryForm form = game.nameEntry;
        phone.settle();
        assertEquals(form, phone.screen.display.getCurrent());
        form.nameField.setString("ACE");
        form.commandAction(form.okCommand, form);
        phone.settle();
        phone.frames(1);
        assertEquals(4, game.gameState);
        assertEquals("ACE ", PuzzleGame.depthRecords.getName(3));
        assertEquals(850, PuzzleGame.depthRecords.getScore(3));
        assertEquals(900, PuzzleGame.depthRecords.getScore(4));
        assertEquals(600, PuzzleGame.depthRecords.getScore(0));
    }

    @Test
    public void aTimeAttackRecordGoesToItsTableAndCancelStoresNothing() {
        // 2000 tops the Time table at index 4 and leaves Depth unchanged. A Normal 5000 would top
        // Depth, but cancel stores nothing and returns to the menu.
        Phone phone = timeUp(TIME_ATTACK, 2000);
        PuzzleGame game = phone.game;
        phone.frames(162);
        NameEntryForm form = game.nameEntry;
        form.nameField.setString("TOP");
        form.commandAction(form.okCommand, form);
        assertEquals("TOP ", PuzzleGame.timeRecords.getName(4));
        assertEquals(2000, PuzzleGame.timeRecords.getScore(4));
        assertEquals(900, PuzzleGame.depthRecords.getScore(4));

        phone = timeUp(NORMAL, 5000);
        game = phone.game;
        phone.frames(162);
        form = game.nameEntry;
        form.nameField.setString("NOT");
        form.commandAction(form.cancelCommand, form);
        phone.settle();
        phone.frames(1);
        assertEquals(4, game.gameState);
        assertEquals(900, PuzzleGame.depthRecords.getScore(4));
    }

    @Test
    public void aBoardWithNoMoveLeftIsReplaced() {
        Phone phone = playing(ENDLESS, 0);
        PuzzleGame game = phone.game;
        board(game, false);
        phone.frames(1);
        // Without the move, one frame sets noMoreMoves and phase 2. About 45 frames later phase 0
        // returns with a new board, and the flag clears within 60 more frames.
        assertTrue(game.noMoreMoves);
        assertEquals(2, game.phase);
        phone.frames(30);
        assertTrue(phone.shows(0xffffff, 30, 108, 110, 14));
        phone.frames(15);
        assertEquals(0, game.phase);
        boolean fresh = false;
        for (int a = 0; a < 64; a++) {
            fresh |= game.cells[a].shape != 1 + (a % 8 + a / 8) % 5;
        }
        assertTrue(fresh);
        phone.frames(60);
        assertFalse(game.noMoreMoves);
    }

    @Test
    public void aBoardWithOneMoveOrABombLeftIsKept() {
        Phone phone = playing(ENDLESS, 0);
        PuzzleGame game = phone.game;
        board(game, true);
        phone.frames(5);
        assertFalse(game.noMoreMoves);
        assertEquals(0, game.phase);

        // The moveless board is also kept once cell 0 holds a bomb.
        board(game, false);
        game.cells[0].state = PuzzleGame.BOMB;
        phone.frames(5);
        assertFalse(game.noMoreMoves);
        assertEquals(0, game.phase);
    }
}

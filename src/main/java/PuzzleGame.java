/*
 * Runs a MIDP shape-matching puzzle as a frame-driven state machine. paint dispatches on gameState
 * to one update method, which both draws the screen and reads input. Every screen change runs
 * exitState for the old state, assigns gameState, then calls changeState for the new one. Input
 * arrives through pressKey and releaseKey into keyStates, and isKeyHeld reports only keys released
 * since the previous frame, because paint clears those marks after its dispatch. During play,
 * updateGame calls drawGame, which draws the board, runs updateCells for gravity, refills, runs
 * and removal, and runs updateCursor for selection, swaps, bombs and cycling shapes; updateGame
 * then uses phase to animate a cleared level, a stuck board or a time-up ending, and three static
 * score tables chosen by modeIndex decide whether a finished game leads to the record banner and
 * name entry.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleGame {

    /**
     * Replaced by paint at the start of every frame; the drawing helpers draw through this field
     * instead of taking a Graphics argument.
     */
    protected Graphics graphics;
    /**
     * The constructor leaves this unset, yet it supplies the screen size, the sound player, the
     * display and the midlet used below, so it has to be assigned before the first paint.
     */
    protected GameScreen canvas;
    /**
     * Text is read as strings.X[strings.languageIndex]; this object also loads, draws and clears
     * the help manual.
     */
    Strings strings;
    Random random;
    /**
     * Created with a reference to this game; it loads and saves options and saved games, and while
     * paused, updatePlaying hands it each frame's Graphics and acts on the value its update
     * returns.
     */
    SaveData controller;
    /**
     * Full-screen image for the logo, title, menu and intro screens; changeState and
     * loadMenuImages load it, and several exit paths set it to null.
     */
    Image background;
    /**
     * Static, so all instances share them. modeIndex 0 uses depthRecords, 1 timeRecords and 2
     * endlessRecords for record checks and name entry, while the high score pages show them in the
     * order depth, endless, time.
     */
    static ScoreTable depthRecords = new ScoreTable("Depth", 5, 4);
    static ScoreTable endlessRecords = new ScoreTable("Endless", 5, 4);
    static ScoreTable timeRecords = new ScoreTable("Time", 5, 4);

    /**
     * Created by changeState(15) for the current mode's table and score, polled by updateNameEntry
     * until it reports done, and dropped by exitState(15).
     */
    NameEntryForm nameEntry = null; // name entry screen

    /**
     * Indexed by key number 0..127: 0 is idle, 1 pressed, -1 released and not yet consumed.
     * isKeyHeld reports only -1, and paint turns those back to 0 after each frame, so every action
     * here fires on a key's release, for one frame. The pairs tested, 1/50, 6/56, 2/52, 5/54 and
     * 8/53, equal the MIDP Canvas values UP, DOWN, LEFT, RIGHT and FIRE and the number keys 2, 8,
     * 4, 6 and 5.
     */
    private int[] keyStates; // store the current state of each key
    /**
     * gameState follows paint's dispatch: 0 reads the screen size, 2 logo, 3 title, 4 main menu, 5
     * options, 6 help, 7 mode select, 8 playing, 10 reset confirmation, 11 to 13 the mode intros,
     * 14 high scores, 15 name entry, 17 record banner. frameCounter counts frames since entry or
     * the last accepted key and serves as the menus' debounce; selectedItem is the menu row under
     * the pointer.
     */
    int gameState, frameCounter, selectedItem, helpPage, screenWidth, screenHeight, centerX, centerY, pulseColor, soundEnabled, difficulty;
    /**
     * Follows difficulty: 2000 for 0, 1200 for 1 and 600 for 2, set in the constructor and
     * whenever the difficulty option changes.
     */
    int dropInterval = 0;
    /**
     * modeIndex is 0 for normal, 1 for time attack and 2 for endless and picks the score table and
     * music track. swapState is PLAIN while the player chooses a cell and SELECTED while one waits
     * for a direction. cursorColumn and cursorRow are the cursor's pixel offsets on the board,
     * kept as multiples of blockSize.
     */
    int modeIndex, score, swapState, cursorColumn, cursorRow;
    /**
     * menuY is the top text row of the current menu, recomputed every frame from centerY. boardX
     * and boardY copy the screen centre, and boardOffsetX and boardOffsetY place the grid's corner
     * on screen.
     */
    int menuY, timeLimit, boardWidth, boardHeight, boardX, boardY, spareX, spareY, boardOffsetX, boardOffsetY;
    /**
     * phase picks updateGame's animation: 0 play, 1 level cleared, 2 no moves left, 3 time up.
     * count1 to count7 tally removed shapes 1 to 7, and matchMinimum, recomputed each frame as
     * round + 2, is the tally each must reach to clear a level.
     */
    int scrollSpeed, phase, count1, count2, count3, count4, count5, count6, count7, matchMinimum, pendingShift, reserved1, baseStep, pendingResult, bonusTally;
    /**
     * movesEnabled gates the cursor, the normal and time attack clocks and the move search, and is
     * 0 while a cleared level waits. blinkPhase alternates 0 and 1 each frame and animTick cycles
     * 0..10. clearDelay counts the 40-frame wait before a cleared level scrolls away; blockSize is
     * the cell size in pixels and columns the row length.
     */
    int movesEnabled, sweepCount, blinkPhase,  animTick, clearDelay,
    blockSize,  columns, reserved2;
    /**
     * Set by updateCells when its move search finds no move; updateGame then switches to phase 2
     * and drawGame shows the no-more-moves text.
     */
    boolean noMoreMoves;
    /**
     * swapFirst and swapSecond hold the last swapped pair while swapPending is 1, so updateCursor
     * can swap their shapes back. timeUpFlag marks that the clock ran out and leads phase 3 into
     * finishGame; timeStep is what normal mode subtracts from timeLeft each frame; round is the
     * level number, starting at 1.
     */
    int movesLeft, flashDuration, movedFlag, pendingClear, clearing, needsRescan, timeUpFlag, timeStep, matchInProgress, swapFirst, swapSecond, swapPending, round;
    /**
     * bannerTimer counts down the 160 frames of the new-shape banner, during which drawGame
     * neither draws, updates nor moves cells. scrollOffset is the board's vertical offset; cells
     * are drawn at y - scrollOffset, so negative values push the board down. lockedFlag must be 0
     * for matched and bomb-hit cells to advance.
     */
    int bannerTimer, clearTicks, comboBonus, idleTicks, matchHold, matchEvents, scrollOffset, lockedFlag, reserved4;
    /**
     * level is the number of shape kinds in play, so new shapes are 1..level. maxCursorX and
     * maxCursorY bound the cursor in cells, timeLeft is the clock, kept at most TIME_LIMIT_MAX by
     * drawGame's clamp, and digitOffset slides the two digits of the level intro into place.
     */
    int level, gameKind,  maxCursorX, maxCursorY, timeLeft, digitOffset, needsFill, timeTick, blockType, idleCounter, comboTotal, lastBonus, labelX, labelY, flagA, flagB, cursorIndex,
    rightIndex, downIndex, leftIndex, upIndex, moveTimer, swapTemp, blinkTimer;
    /**
     * Stamped with the system clock by resetTimer when a game starts; elapsedTime, timerStep and
     * timerPhase are zeroed with it.
     */
    long startTime;
    int elapsedTime, timerStep, timerPhase;

    /**
     * menuSprites lives from leaving the title until a game starts: index 1 is the menu pointer
     * and 3 the menu panel. sprites holds the 35 game images loaded on entering play.
     */
    ImageSprite[] menuSprites, sprites;
    /**
     * 72 cells in row-major order, 8 per row; shapes are only given to the first 64, while the
     * ninth row receives positions.
     */
    Cell[] cells;
    Image copyrightImage;

    /**
     * While true, updatePlaying skips updateGame and lets the controller run the frame, and
     * drawCells draws nonempty cells as plain blocks.
     */
    boolean paused = false;

    /**
     * High score page: 0 normal, 1 endless, 2 time attack; changeState(14) resets it to 0.
     */
    int menuPage = 1;

    /**
     * Sets the defaults, seeds the generator from the clock and builds the cell array, then enters
     * state 0, whose entry touches neither canvas nor sound. loadOptions runs last, so anything it
     * loads is applied over these defaults.
     */
    public PuzzleGame() {
        pulseColor = 0;
        random = new Random(System.currentTimeMillis());
        strings = new Strings();
        helpPage = 1;
        soundEnabled = 1;
        selectedItem = 0;
        frameCounter = 0;
        // pressKey and releaseKey index this array directly, so a key number outside 0..127 throws
        // ArrayIndexOutOfBoundsException.
        keyStates = new int[128];
        background = null;
        controller = new SaveData(this);

        controller.reset();
        difficulty = 0;
        dropInterval = 2000;
        // Cells must exist before any fillBoard, which only rewrites their fields.
        createCells();

        // State 0 is the only state whose update runs before the screen size is known;
        // initScreenSize reads it on the first paint and moves to the logo.
        gameState = 0;
        changeState(gameState);

        controller.loadOptions();
    }

    /**
     * Entry actions for state, which callers have already stored in gameState. Every entry zeroes
     * frameCounter and selectedItem and clears all key marks, so the release that caused a
     * transition cannot also act on the new screen later in the same frame. Image loads that fail
     * are ignored.
     */
    public final void changeState(int state) {
        frameCounter = 0;
        selectedItem = 0;
        resetKeys();

        switch (state) {
            case 0:
                break;

            case 2: // logo
                try {
                    background = Image.createImage("/BGLogo.PNG");
                } catch (IOException ex) {
                }
                break;

            case 3: // title
                // Menu track 1 starts here only when sound is on.
                if (soundEnabled == 1) {
                    canvas.sound.playTrack(1);
                }
                try {
                    background = Image.createImage("/Title.PNG");
                } catch (IOException ex) {
                }
                try {
                    copyrightImage = Image.createImage("/copy.png");
                } catch (IOException ex) {
                }
                break;

            case 4: // main menu
                selectedItem = 0;
                break;

            case 5:
                break;

            case 6: // help
                // The manual is loaded on entry and released by exitState(6); helpPage starts on
                // page 0.
                strings.loadManual();
                helpPage = 0;
                break;

            case 7: // mode select
                // Mode select numbers its rows 1..4, so the pointer starts on the first row rather
                // than 0.
                selectedItem = 1;
                break;

            case 8: // playing
                if (soundEnabled != 0) {
                    canvas.sound.stopTrack(99);
                }
                frameCounter = 0;
                paused = false;

                // Game sprites must be loaded before drawGame's first frame; playMusic then starts
                // track 2, 3 or 4 by the current modeIndex.
                loadGameSprites();
                playMusic();
                break;

            case 10:
                break;

            case 11:
                break;

            case 12:
                break;

            case 13:
                break;

            case 14: // high score tables
                selectedItem = 0;
                menuPage = 0;
                break;

            case 15: // name entry
                // The form gets the table of the mode just played and the final score; with a
                // modeIndex outside 0..2 nameEntry keeps its previous value.
                if (modeIndex == 0) {
                    nameEntry = new NameEntryForm(depthRecords, score, canvas.display, canvas);
                } else if (modeIndex == 1) {
                    nameEntry = new NameEntryForm(timeRecords, score, canvas.display, canvas);
                } else if (modeIndex == 2) {
                    nameEntry = new NameEntryForm(endlessRecords, score, canvas.display, canvas);
                }
                break;

            case 16:
                selectedItem = 0;
                break;

            case 17:
                break;
        }
    }

    /**
     * One frame: stores g, lets the sound player update for the current state when sound is on,
     * runs the update method for gameState and finally clears released-key marks, so each release
     * is seen by exactly one frame's update. A gameState with no case here draws nothing.
     */
    public final void paint(Graphics g) {
        graphics = g;
        if (soundEnabled == 1) {
            canvas.sound.update(gameState);
        }

        switch (gameState) {
            case 0:
                initScreenSize();
                break;

            case 2:
                updateLogo();
                break;

            case 3:
                updateTitle();
                break;

            case 4:
                updateMenu();
                break;

            case 5:
                updateOptions();
                break;

            case 6:
                updateHelp();
                break;

            case 7:
                updateModeSelect();
                break;

            case 8:
                updatePlaying();
                break;

            case 10:
                updateResetConfirm();
                break;

            case 11:
                updateNormalIntro();
                break;

            case 12:
                updateTimeAttackIntro();
                break;

            case 13:
                updateEndlessIntro();
                break;

            case 14:
                updateHighScores();
                break;

            case 15:
                updateNameEntry();
                break;

            case 17:
                updateRecordBanner();
                break;
        }
        clearKeyMarks();
    }

    /**
     * Exit actions for the state being left; callers run it before assigning the new gameState.
     * Leaving the title or name entry loads the menu images, so the menu can draw on its first
     * frame, and leaving the record banner frees the game sprites that finishGame kept for it.
     */
    public final void exitState(int state) {
        switch (state) {
            case 0:
                break;

            case 2:
                // The logo image is dropped; the title loads its own background on entry.
                background = null;
                frameCounter = 0;
                break;

            case 3:
                copyrightImage = null;
                background = null;

                // The menu, options, mode select, intro and high score screens all draw the
                // menuSprites and Title background loaded here.
                loadMenuImages();
                break;

            case 4:
                selectedItem = 0;
                frameCounter = 0;
                break;

            case 5:
                selectedItem = 0;
                frameCounter = 0;
                break;

            case 6:
                // Releases the manual loaded by changeState(6).
                strings.clearManual();
                break;

            case 7:
                selectedItem = 0;
                frameCounter = 0;
                break;

            case 8:
                break;

            case 10:
                selectedItem = 0;
                frameCounter = 0;
                break;

            case 11:
                break;

            case 12:
                break;

            case 13:
                break;

            case 14:
                selectedItem = 0;
                frameCounter = 0;
                break;

            case 15:
                nameEntry = null;

                loadMenuImages();
                // start main menu music
                if (soundEnabled == 1) {
                    canvas.sound.stopTrack(99);
                    canvas.sound.playTrack(1);
                }
                break;

            case 16:
                selectedItem = 0;
                frameCounter = 0;
                break;

            case 17:
                background = null;
                releaseGameSprites();
                break;
        }
    }

    /**
     * Reads the screen size once; the centres are halves by right shift, so a 176-pixel width
     * gives centerX 88. It then leaves state 0 for the logo.
     */
    public final void initScreenSize() {
        screenHeight = canvas.getHeight();
        centerY = canvas.getHeight() >> 1;
        screenWidth = canvas.getWidth();
        centerX = canvas.getWidth() >> 1;

        exitState(gameState);
        gameState = 2;
        changeState(gameState);
    }

    public final void updateLogo() {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so subtracting half the image size centres
        // the logo.
        graphics.drawImage(background, centerX - (background.getWidth() >> 1), centerY - (background.getHeight() >> 1), 20);

        // Checked on every logo frame: while slot 1 of the depth table reports -1, initRecords
        // seeds all three tables with default names and scores.
        if (depthRecords.getScore(1) == -1) {
            initRecords();
        }

        frameCounter++;
        // The logo stays for 121 frames before the title opens.
        if (frameCounter > 120) {
            exitState(gameState);
            gameState = 3;
            changeState(gameState);
        }
    }

    /**
     * Title screen: the prompt appears after 20 frames, and any key release or a long enough wait
     * opens the main menu; releases during the first 20 frames are not checked.
     */
    public final void updateTitle() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(copyrightImage, centerX - 71, screenHeight - 15, 20);

        frameCounter++;
        if (frameCounter > 20) {
            drawPulseText(strings.pressAnyKey[strings.languageIndex], 1);

            // Past 20 frames the counter gains 2 per frame, so it is 22 after frame 21 and 602
            // after frame 311; the title therefore times out after 311 frames if no key is
            // released.
            frameCounter++;
            if (frameCounter > 600 || isKeyHeld(999)) {
                exitState(gameState);
                gameState = 4;
                changeState(gameState);
            }
        }
    }

    /**
     * Main menu: draws the panel, pointer and six rows, moves the pointer with the up and down
     * keys and opens the chosen screen on a select key. Row 1, loading a saved game, is shown in
     * red and skipped while the controller reports no stored game.
     */
    public final void updateMenu() {
        menuY = centerY - 37;
        graphics.drawImage(background, 0, 0, 20);
        // With centerX 88 the panel is drawn from x 0; the same call appears on every menu-style
        // screen.
        menuSprites[3].draw(centerX - 88, 53 + 5, graphics);
        drawBottomText();

        // The pointer sits 4 pixels above its row, row k being 17 k pixels below menuY, so
        // selectedItem 2 puts it at menuY + 30.
        menuSprites[1].draw(6 + 5, menuY - 4 + selectedItem * 17, graphics);

        // Rows are drawn one pixel higher than the pointer's reference.
        menuY--;

        drawCenteredText(0, strings.newGame[strings.languageIndex], menuY);
        // drawCenteredText paints id 99 in red.
        if (!controller.storeExists()) {
            drawCenteredText(99, strings.loadGame[strings.languageIndex], menuY + 17);
        } else {
            drawCenteredText(1, strings.loadGame[strings.languageIndex], menuY + 17);
        }
        drawCenteredText(2, strings.highScores[strings.languageIndex], menuY + 17 + 17);
        drawCenteredText(3, strings.settings[strings.languageIndex], menuY + 17 + 34);
        drawCenteredText(4, strings.help[strings.languageIndex], menuY + 17 + 51);
        drawCenteredText(5, strings.exit[strings.languageIndex], menuY + 17 + 68);

        frameCounter++;
        // Moves need frameCounter above 2 and selection above 3, and a move resets frameCounter to
        // 0, so a move and a selection never happen in the same frame and the pointer steps at
        // most once every three frames.
        if (frameCounter > 2) {
            if (isKeyHeld(6) || isKeyHeld(56)) {
                selectedItem++;
                if (selectedItem > 5) {
                    selectedItem = 0;
                }
                // Without a stored game, stepping down from row 0 lands on 2 and stepping up from
                // row 2 lands on 0.
                if (selectedItem == 1 && !controller.storeExists()) {
                    selectedItem = 2; // skip unavailable load item
                }
                frameCounter = 0;
            } else if (isKeyHeld(1) || isKeyHeld(50)) {
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = 5;
                }
                if (selectedItem == 1 && !controller.storeExists()) {
                    selectedItem = 0; // skip unavailable load item
                }
                frameCounter = 0;
            }
        }
        if (frameCounter > 3) {
            if (isKeyHeld(53) || isKeyHeld(8) || isKeyHeld(121)) {
                frameCounter = 0;
                switch (selectedItem) {
                    case 0: // new game
                        exitState(gameState);
                        gameState = 7;
                        changeState(gameState);
                        break;

                    case 1: // restore game
                        if (soundEnabled == 1) {
                            canvas.sound.stopTrack(99);
                        }
                        exitState(gameState);
                        gameState = 8;
                        changeState(gameState);
                        // Order matters: changeState(8) has loaded the sprites, this first
                        // loadState runs before modeIndex picks the start method that rebuilds the
                        // board and zeroes the score, and loadState runs again after it, so
                        // nothing it restores is overwritten by that start; playMusic repeats at
                        // the end for the modeIndex now in force.
                        controller.loadState();
                        if (modeIndex == 0) {
                            startGame();
                        } else if (modeIndex == 1) {
                            startTimeAttack();
                        } else {
                            startEndless();
                        }
                        controller.loadState();
                        canvas.sound.tickCount = 999;
                        playMusic();
                        break;

                    case 2: // records
                        exitState(gameState);
                        gameState = 14;
                        changeState(gameState);
                        break;

                    case 3: // settings
                        exitState(gameState);
                        gameState = 5;
                        changeState(gameState);
                        break;

                    case 4: // help
                        exitState(gameState);
                        gameState = 6;
                        changeState(gameState);
                        break;

                    case 5: // exit
                        if (soundEnabled == 1) {
                            canvas.sound.stopTrack(99);
                        }

                        // Leaving the app: the menu background, menu sprites and cells are
                        // released before destroyApp(false) is called on the midlet.
                        background = null;
                        exitState(gameState);

                        releaseMenuImages();
                        releaseCells();
                        canvas.midlet.destroyApp(false);
                        break;
                }
            }
        }
    }

    /**
     * Options screen: rows are difficulty, sound, reset scores and back. Unlike the main menu,
     * moving and selecting share one else-if chain behind the same three-frame gate, and both back
     * and the 120 key save the options before returning to the menu.
     */
    public final void updateOptions() {
        menuY = centerY - 37;
        graphics.drawImage(background, 0, 0, 20);
        menuSprites[3].draw(centerX - 88, 53 + 5, graphics);
        drawBottomText();
        drawHud();

        menuSprites[1].draw(6 + 5, menuY - 4 + selectedItem * 17, graphics);

        menuY--;

        if (difficulty == 0) {
            drawCenteredText(0, strings.easyLevel[strings.languageIndex], menuY);
        } else if (difficulty == 1) {
            drawCenteredText(0, strings.hardLevel[strings.languageIndex], menuY);
        } else {
            drawCenteredText(0, strings.insaneLevel[strings.languageIndex], menuY);
        }
        if (soundEnabled == 1) {
            drawCenteredText(1, strings.soundOn[strings.languageIndex], menuY + 17);
        } else {
            drawCenteredText(1, strings.soundOff[strings.languageIndex], menuY + 17);
        }
        drawCenteredText(2, strings.resetScores[strings.languageIndex], menuY + 17 + 17);
        drawCenteredText(3, strings.back[strings.languageIndex], menuY + 17 + 34);

        frameCounter++;
        if (frameCounter > 2) {
            if (isKeyHeld(6) || isKeyHeld(56)) {
                selectedItem++;
                if (selectedItem > 3) {
                    selectedItem = 0;
                }
                frameCounter = 0;
            } else if (isKeyHeld(1) || isKeyHeld(50)) {
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = 3;
                }
                frameCounter = 0;
            } else if (isKeyHeld(53) || isKeyHeld(8) || isKeyHeld(121)) {
                frameCounter = 0;
                switch (selectedItem) {
                    case 0: // difficulty
                        // Difficulty cycles 0, 1, 2, 0 and sets dropInterval to 2000, 1200 or 600;
                        // the intros and start methods read it to pick shape counts and clock
                        // speed.
                        difficulty++;
                        if (difficulty > 2) {
                            difficulty = 0;
                        }
                        if (difficulty == 0) {
                            dropInterval = 2000;
                        } else if (difficulty == 1) {
                            dropInterval = 1200;
                        }
                        if (difficulty == 2) {
                            dropInterval = 600;
                        }
                        break;

                    case 1: // sound
                        // Sound toggles between 1 and 0. Turning it on stops the current track and
                        // starts menu track 1; turning it off only stops.
                        soundEnabled++;
                        if (soundEnabled > 1) {
                            soundEnabled = 0; // OFF
                        }
                        if (soundEnabled == 0) {
                            canvas.sound.stopTrack(99);
                        } else if (soundEnabled == 1) {
                            canvas.sound.stopTrack(99);
                            canvas.sound.playTrack(1);
                        }
                        break;

                    case 2: // reset
                        // Resetting scores goes through the yes/no screen, state 10, which returns
                        // here.
                        exitState(gameState);
                        gameState = 10;
                        changeState(gameState);
                        break;

                    case 3: // back
                        controller.saveOptions();
                        exitState(gameState);
                        gameState = 4;
                        changeState(gameState);
                        break;
                }
            } else if (isKeyHeld(120)) {
                controller.saveOptions();
                exitState(gameState);
                gameState = 4;
                changeState(gameState);
            }
        }
    }

    /**
     * Help screen: draws the manual page on black, pages with up and down without wrapping, and
     * returns to the menu.
     */
    public final void updateHelp() {
        frameCounter++;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawHud();
        // helpPage selects the manual page for drawManual and is kept within 0..5. Select leaves
        // only after 10 frames on this screen.
        strings.drawManual(graphics, helpPage);

        if (isKeyHeld(6) || isKeyHeld(56)) {
            helpPage++;
            if (helpPage > 5) {
                helpPage = 5;
            }
        } else if (isKeyHeld(1) || isKeyHeld(50)) {
            helpPage--;
            if (helpPage < 0) {
                helpPage = 0;
            }
        } else if ((isKeyHeld(53) || isKeyHeld(8)) && frameCounter > 10) {
            exitState(gameState);
            gameState = 4;
            changeState(gameState);
        } else if (isKeyHeld(120)) {
            exitState(gameState);
            gameState = 4;
            changeState(gameState);
        }
    }

    /**
     * Mode select: rows 1..4 are normal, time attack, endless and back. Choosing a mode opens its
     * intro screen; the game itself starts from there.
     */
    public final void updateModeSelect() {
        menuY = centerY - 37;
        graphics.drawImage(background, 0, 0, 20);
        menuSprites[3].draw(centerX - 88, 53 + 5, graphics);
        drawBottomText();
        drawHud();
        // selectedItem starts at 1, so the extra -17 puts row 1's pointer where the main menu puts
        // row 0.
        menuSprites[1].draw(6 + 5, menuY - 4 - 17 + selectedItem * 17, graphics);

        menuY--;

        drawCenteredText(1, strings.normalMode[strings.languageIndex], menuY);
        drawCenteredText(2, strings.timeAttack[strings.languageIndex], menuY + 17);
        drawCenteredText(3, strings.endless[strings.languageIndex], menuY + 17 + 17);
        drawCenteredText(4, strings.back[strings.languageIndex], menuY + 17 + 34);

        frameCounter++;
        // Every key here needs more than 5 frames since entry or the last move.
        if (frameCounter > 5) {
            if (isKeyHeld(6) || isKeyHeld(56)) {
                selectedItem++;
                if (selectedItem > 4) {
                    selectedItem = 1;
                }
                frameCounter = 0;
            } else if (isKeyHeld(1) || isKeyHeld(50)) {
                selectedItem--;
                if (selectedItem < 1) {
                    selectedItem = 4;
                }
                frameCounter = 0;
            } else if (frameCounter > 5) {
                if (isKeyHeld(53) || isKeyHeld(8) || isKeyHeld(121)) {
                    frameCounter = 0;

                    // Item 1 leads to state 11 and startGame (gameKind 1), item 2 to state 12 and
                    // startTimeAttack (gameKind 2), and item 3 to state 13 and startEndless
                    // (gameKind 3). modeIndex 0, 1 and 2 follow the same order and later choose
                    // the record table and music track.
                    switch (selectedItem) {
                        case 1:
                            exitState(gameState);
                            gameState = 11;
                            changeState(gameState);
                            paused = false;
                            modeIndex = 0;
                            break;

                        case 2:
                            exitState(gameState);
                            gameState = 12;
                            changeState(gameState);
                            paused = false;
                            modeIndex = 1;
                            break;

                        case 3:
                            exitState(gameState);
                            gameState = 13;
                            changeState(gameState);
                            paused = false;
                            modeIndex = 2;
                            break;

                        case 4:
                            exitState(gameState);
                            gameState = 4;
                            changeState(gameState);
                            break;
                    }
                } else if (isKeyHeld(120)) {
                    exitState(gameState);
                    gameState = 4;
                    changeState(gameState);
                }
            }
        }
    }

    /**
     * While paused, the controller runs the frame: its result 1 resumes and 2 returns to the main
     * menu with menu images and track 1. Otherwise one frame of play runs, then the 121 or 120 key
     * toggles the pause, and entering pause resets the controller first.
     */
    public final void updatePlaying() {
        if (paused) {
            int action;
            if ((action = controller.update(graphics)) == 1) { // play game
                paused = !paused;
            }
            if (action == 2) { // quit game
                exitState(gameState);
                gameState = 4;
                changeState(gameState);
                loadMenuImages();
                if (soundEnabled == 1) {
                    canvas.sound.stopTrack(99);
                    canvas.sound.playTrack(1);
                }
            }
            return;
        }
        updateGame();
        if (isKeyHeld(121) || isKeyHeld(120)) {
            paused = !paused;
            if (paused) {
                controller.reset();
            }
        }
    }

    /**
     * Record banner: the game background, the high score sprite and the status bar stay on screen
     * for 161 frames, then name entry opens. It relies on the game sprites that finishGame left
     * loaded.
     */
    public final void updateRecordBanner() {
        sprites[0].draw(0, 0, graphics);
        sprites[30 + 1].draw(centerX - 37, centerY - 27, graphics);
        drawStatusBar();

        frameCounter++;
        if (frameCounter > 160) {
            exitState(gameState);
            gameState = 15;
            changeState(gameState);
        }
    }

    /**
     * Reset confirmation: row 0 is No and row 1 Yes, and since changeState zeroes selectedItem, No
     * is preselected. Either answer and the 120 key return to options; only Yes calls
     * resetRecords.
     */
    public final void updateResetConfirm() {
        menuY = centerY - 27;
        graphics.drawImage(background, 0, 0, 20);
        menuSprites[3].draw(centerX - 88, 53 + 5, graphics);

        drawCenteredText(666, strings.resetHighScores[strings.languageIndex], menuY);
        drawCenteredText(666, strings.areYouSure[strings.languageIndex], menuY + 17);
        drawBottomText();
        drawHud();

        // The pointer starts 50 pixels below menuY, under the two centred question lines.
        menuSprites[1].draw(6 + 5, menuY + 50 + selectedItem * 17, graphics);

        drawCenteredText(0, strings.no[strings.languageIndex], menuY + 50 + 1);
        drawCenteredText(1, strings.yes[strings.languageIndex], menuY + 17 + 50 + 1);

        frameCounter++;
        if (frameCounter > 2) {
            if (isKeyHeld(6) || isKeyHeld(56)) {
                selectedItem++;
                if (selectedItem > 1) {
                    selectedItem = 0;
                }
                frameCounter = 0;
            } else if (isKeyHeld(1) || isKeyHeld(50)) {
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = 1;
                }
                frameCounter = 0;
            } else if (isKeyHeld(53) || isKeyHeld(8) || isKeyHeld(121)) {
                frameCounter = 0;
                switch (selectedItem) {
                    case 0:
                        exitState(gameState);
                        gameState = 5;
                        changeState(gameState);
                        break;

                    case 1:
                        resetRecords();

                        exitState(gameState);
                        gameState = 5;
                        changeState(gameState);
                        break;
                }
            } else if (isKeyHeld(120)) {
                exitState(gameState);
                gameState = 5;
                changeState(gameState);
            }
        }
    }

    /**
     * High score screen: up, down and the 121 key change page with wrap-around, select leaves once
     * more than 10 frames have passed since entry or the last page change, and the 120 key leaves
     * at once.
     */
    public final void updateHighScores() {
        menuY = centerY - 47;
        graphics.drawImage(background, 0, 0, 20);
        menuSprites[3].draw(centerX - 88, 53 + 5, graphics);
        // The heading follows the same page order as drawScoreTable: normal (depth table),
        // endless, then time attack.
        if (menuPage == 0) {
            drawCenteredText(666, strings.normalMode[strings.languageIndex], 75);
        } else if (menuPage == 1) {
            drawCenteredText(666, strings.endless[strings.languageIndex], 75);
        } else {
            drawCenteredText(666, strings.timeAttack[strings.languageIndex], 75);
        }

        drawScoreTable();
        drawHud();
        drawFooter();

        frameCounter++;
        if (isKeyHeld(6) || isKeyHeld(56)) {
            menuPage++;
            if (menuPage > 2) {
                menuPage = 0;
            }
            frameCounter = 0;
        } else if (isKeyHeld(1) || isKeyHeld(50)) {
            menuPage--;
            if (menuPage < 0) {
                menuPage = 2;
            }
            frameCounter = 0;
        } else if ((isKeyHeld(53) || isKeyHeld(8)) && frameCounter > 10) {
            exitState(gameState);
            gameState = 4;
            changeState(gameState);
        } else if (isKeyHeld(120)) {
            exitState(gameState);
            gameState = 4;
            changeState(gameState);
        } else if (isKeyHeld(121)) {
            menuPage++;
            if (menuPage > 2) {
                menuPage = 0;
            }
            frameCounter = 0;
        }
    }

    /**
     * Draws the five entries of the table for menuPage, slot i at y 165 - 15 i with rank label 5 -
     * i, so slot 0, the score isNewRecord compares against, is the bottom row labelled 5 and slot
     * 4 the top row labelled 1.
     */
    public final void drawScoreTable() {
        String text = null;
        String scoreText = null;

        // Style 1 and size 8 are MIDP's Font.STYLE_BOLD and Font.SIZE_SMALL; most text helpers
        // here use the same font.
        Font currentFont = Font.getFont(Font.FACE_MONOSPACE, 1, 8);
        graphics.setFont(currentFont);
        for (int i = 0; i < 5; i++) {
            String id1 = String.valueOf(5 - i);
            if (menuPage == 0) {
                text = depthRecords.getName(i);
                scoreText = String.valueOf(depthRecords.getScore(i));
            } else if (menuPage == 1) {
                text = endlessRecords.getName(i);
                scoreText = String.valueOf(endlessRecords.getScore(i));
            } else {
                text = timeRecords.getName(i);
                scoreText = String.valueOf(timeRecords.getScore(i));
            }

            drawOutlinedText(id1 + ".", 30, 165 + 0 - i * 15);
            drawOutlinedText(text, 55, 165 + 0 - i * 15);
            // Scores are right-aligned on x 147 by subtracting their width.
            drawOutlinedText(scoreText, 147 - currentFont.stringWidth(scoreText), 165 + 0 - i * 15);
        }
    }

    /**
     * Draws text with anchor TOP | LEFT: four near-black copies offset one pixel left, right, up
     * and down form an outline, and the white copy goes on top.
     */
    public final void drawOutlinedText(String text, int x, int y) {
        Font currentFont = Font.getFont(Font.FACE_MONOSPACE, 1, 8);
        graphics.setFont(currentFont);

        graphics.setColor(0x06, 0x08, 0x03);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);

        graphics.setColor(0xff, 0xff, 0xff);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Draws the back label in the bottom-right corner with a black outline, as the hint for
     * leaving a screen.
     */
    public final void drawHud() {
        Font currentFont = Font.getFont(Font.FACE_MONOSPACE, 1, 8);
        graphics.setFont(currentFont);

        // The label's right edge sits 5 pixels from the screen edge; a 30-pixel label on a
        // 176-pixel screen gives x 141.
        int xPosition = screenWidth - (currentFont.stringWidth(strings.back[strings.languageIndex]) + 5);
        int yPosition = screenHeight - 16;
        String menuItem = strings.back[strings.languageIndex];
        graphics.setColor(0, 0, 0);
        graphics.drawString(menuItem, xPosition - 1, yPosition, 20);
        graphics.drawString(menuItem, xPosition + 1, yPosition, 20);
        graphics.drawString(menuItem, xPosition, yPosition - 1, 20);
        graphics.drawString(menuItem, xPosition, yPosition + 1, 20);
        graphics.setColor(0xff, 0xff, 0xff);
        graphics.drawString(menuItem, xPosition, yPosition, 20);
    }

    /**
     * Draws the next-table hint at the bottom left, at x 5 and 16 pixels above the bottom,
     * outlined in black around that point.
     */
    public final void drawFooter() {
        Font currentFont = Font.getFont(Font.FACE_MONOSPACE, 1, 8);
        graphics.setFont(currentFont);

        String menuItem = strings.nextTable[strings.languageIndex];

        int xPosition = 0;
        int yPosition = screenHeight - 16;

        graphics.setColor(0, 0, 0);
        graphics.drawString(menuItem, xPosition + 4, yPosition, 20);
        graphics.drawString(menuItem, xPosition + 6, yPosition, 20);
        graphics.drawString(menuItem, xPosition + 5, yPosition - 1, 20);
        graphics.drawString(menuItem, xPosition + 5, yPosition + 1, 20);

        graphics.setColor(0xff, 0xff, 0xff);
        graphics.drawString(menuItem, xPosition + 5, yPosition, 20);
    }

    /**
     * Same layout as drawFooter, with the play-game hint used on the intro screens.
     */
    public final void drawFooterTwo() {
        Font currentFont = Font.getFont(Font.FACE_MONOSPACE, 1, 8);
        graphics.setFont(currentFont);

        int xPosition = 0;
        int yPosition = screenHeight - 16;

        String menuItem = strings.playGame[strings.languageIndex];
        graphics.setColor(0, 0, 0);
        graphics.drawString(menuItem, xPosition + 4, yPosition, 20);
        graphics.drawString(menuItem, xPosition + 6, yPosition, 20);
        graphics.drawString(menuItem, xPosition + 5, yPosition - 1, 20);
        graphics.drawString(menuItem, xPosition + 5, yPosition + 1, 20);

        graphics.setColor(0xff, 0xff, 0xff);
        graphics.drawString(menuItem, xPosition + 5, yPosition, 20);
    }

    /**
     * Same layout again, with the select hint used on the menus.
     */
    public final void drawBottomText() {
        Font currentFont = Font.getFont(Font.FACE_MONOSPACE, 1, 8);
        graphics.setFont(currentFont);

        int xPosition = 0;
        int yPosition = screenHeight - 16;

        String menuItem = strings.select[strings.languageIndex];
        graphics.setColor(0, 0, 0);
        graphics.drawString(menuItem, xPosition + 4, yPosition, 20);
        graphics.drawString(menuItem, xPosition + 6, yPosition, 20);
        graphics.drawString(menuItem, xPosition + 5, yPosition - 1, 20);
        graphics.drawString(menuItem, xPosition + 5, yPosition + 1, 20);
        graphics.setColor(0xff, 0xff, 0xff);
        graphics.drawString(menuItem, xPosition + 5, yPosition, 20);
    }

    /**
     * Draws text centred horizontally just above the bottom edge, in a colour that steps from
     * yellow toward white on each call; outlined 1 adds four diagonal black copies first.
     */
    public final void drawPulseText(String text, int outlined) {
        // pulseColor, the blue component, runs 32, 64, ..., 224 and then 256, which wraps to 0, so
        // the colour repeats every 8 calls.
        pulseColor += 32;
        if (pulseColor > 255) {
            pulseColor = 0;
        }

        // Size 0 is Font.SIZE_MEDIUM, larger than the size-8 font the other helpers use.
        Font currentFont = Font.getFont(Font.FACE_MONOSPACE, 1, 0);
        graphics.setFont(currentFont);

        int xPosition = centerX - (currentFont.stringWidth(text) >> 1);
        int yPosition = screenHeight - (currentFont.getHeight() + 16);

        if (outlined == 1) {
            graphics.setColor(0, 0, 0);
            graphics.drawString(text, xPosition - 1, yPosition - 1, 20);
            graphics.drawString(text, xPosition - 1, yPosition + 1, 20);
            graphics.drawString(text, xPosition + 1, yPosition - 1, 20);
            graphics.drawString(text, xPosition + 1, yPosition + 1, 20);
        }
        graphics.setColor(0xff, 0xff, pulseColor);
        graphics.drawString(text, xPosition, yPosition, 20);
    }
    
    /**
     * Despite its name, only id 666 centres the text; any other id draws it at x 37. id 99 turns
     * the fill red, the other ids only label the call, and all text gets the same near-black
     * outline.
     */
    public final void drawCenteredText(int id, String text, int yPos) {
        Font currentFont = Font.getFont(Font.FACE_MONOSPACE, 1, 8);
        graphics.setFont(currentFont);

        int xPos = 53 - 16;
        if (id == 666) {
            xPos = centerX - (currentFont.stringWidth(text) >> 1);
        }

        graphics.setColor(0x06, 0x08, 0x03);

        graphics.drawString(text, xPos - 1, yPos, 20);
        graphics.drawString(text, xPos + 1, yPos, 20);
        graphics.drawString(text, xPos, yPos - 1, 20);
        graphics.drawString(text, xPos, yPos + 1, 20);
        graphics.setColor(0xff, 0xff, 0xff);
        if (id == 99) {
            graphics.setColor(0xff, 0x00, 0x00);
        }
        if (id == 666) {
            graphics.setColor(0xff, 0xff, 0xff);
        }
        graphics.drawString(text, xPos, yPos, 20);
    }

    /**
     * Scales the low 8 bits of nextInt, 0..255, onto 0..maxValue - 1: with maxValue 5, byte 51
     * gives 255 >> 8 = 0, byte 52 gives 1 and byte 255 gives 1275 >> 8 = 4. maxValue 0 always
     * gives 0.
     */
    public final int randomInt(int maxValue) {
        return (maxValue * (random.nextInt() & 0xff)) >> 8;
    }
    
    // turn marked keys off
    final int clearKeyMarks() {
        // Only released marks are cleared; keys still held keep their 1 until released.
        for (int i = 0; i < 128; i++) {
            if (keyStates[i] == -1) {
                keyStates[i] = 0;
            }
        }
        return 1;
    }
    /**
     * Clears every mark, held keys included; a later releaseKey still marks such a key, since it
     * does not check the previous value.
     */
    public final void resetKeys() {
        for (int j = 0; j < 128; j++) {
            keyStates[j] = 0;
        }
    }

    /**
     * Records a press; a press alone never satisfies isKeyHeld.
     */
    public final void pressKey(int key) {
        keyStates[key] = 1;
    }

    /**
     * isKeyHeld sees this mark until paint clears it at the end of the next frame, unless a new
     * pressKey overwrites it first.
     */
    public final void releaseKey(int key) {
        keyStates[key] = -1;
    }

    /**
     * Despite the name, true only for a key released since the last frame; key 999 asks whether
     * any of the 128 keys was.
     */
    public final boolean isKeyHeld(int key) {
        // 999 checks every key
        if (key == 999) {
            for (int k = 0; k < 128; k++) {
                if (isKeyHeld(k)) {
                    return true;
                }
            }
            return false;
        }

        if (keyStates[key] == -1) {
            return true;
        }
        return false;
    }

    /**
     * Normal mode intro: shows the rules and the current difficulty. Select starts the game at
     * once, with no frame gate, and 120 goes back to mode select.
     */
    public final void updateNormalIntro() {
        menuY = centerY - 27;
        graphics.drawImage(background, 0, 0, 20);
        menuSprites[3].draw(centerX - 88, 53 + 5, graphics);

        drawFooterTwo();
        drawHud();

        drawCenteredText(666, strings.normalMode[strings.languageIndex], menuY - 18);
        drawCenteredText(666, strings.groupEnoughShapes[strings.languageIndex], menuY + 7);
        drawCenteredText(666, strings.toMoveTo[strings.languageIndex], menuY + 7 + 15);
        drawCenteredText(666, strings.theNextLevel[strings.languageIndex], menuY + 7 + 15 + 15);
        drawCenteredText(666, strings.levelSuffix[strings.languageIndex], menuY + 7 + 15 + 15 + 15);
        drawCenteredText(666, strings.gameSpeed[strings.languageIndex], menuY + 7 + 15 + 15 + 15 + 13);
        if (difficulty == 0) {
            drawCenteredText(666, strings.easyLevel[strings.languageIndex], menuY + 7 + 15 + 15 + 15 + 28);
        } else if (difficulty == 1) {
            drawCenteredText(666, strings.hardLevel[strings.languageIndex], menuY + 7 + 15 + 15 + 15 + 28);
        } else {
            drawCenteredText(666, strings.insaneLevel[strings.languageIndex], menuY + 7 + 15 + 15 + 15 + 28);
        }

        if (isKeyHeld(53) || isKeyHeld(8) || isKeyHeld(121)) {
            if (soundEnabled == 1) {
                canvas.sound.stopTrack(99);
            }
            // Order matters: menu images are released, startGame builds the board and resets the
            // score, and changeState(8) then loads the game sprites and the mode's music.
            releaseMenuImages();
            startGame();
            exitState(gameState);
            gameState = 8;
            changeState(gameState);
        } else if (isKeyHeld(120)) {
            exitState(gameState);
            gameState = 7;
            changeState(gameState);
        }
    }

    /**
     * Starts normal mode: resets the board and counters, enters with the board drawn 800 pixels
     * lower, needs 3 of each shape in round 1 with 5 shape kinds, and sets the clock drain from
     * difficulty. fillBoard runs last, after level is set, because it draws shapes from 1..level.
     */
    public final void startGame() {
        timeLimit = 0;
        initBoard();
        score = 0;
        sweepCount = 0;
        pendingShift = 0;
        matchEvents = 0;
        bonusTally = 0;
        gameKind = 1;
        timerStep = 0;
        elapsedTime = 0;
        scrollOffset = -800;
        scrollSpeed = 80;
        matchMinimum = 3;
        flashDuration = 20;
        clearDelay = 0;
        movesEnabled = 1;
        round = 1;
        level = 5;
        matchHold = 20;
        // timeStep is both the clock drain per frame and the base of the time bonus; with baseStep
        // 0 it is 1, 2 or 4, so a full clock of 688 lasts 688, 344 or 172 frames.
        if (difficulty == 0) {
            timeStep = baseStep + 1;
        } else if (difficulty == 1) {
            timeStep = (baseStep + 1) * 2;
        } else {
            timeStep = (baseStep + 2) * 2;
        }

        resetTimer();
        fillBoard();
    }

    /**
     * Loads the four menu sprites and the Title background used by every menu-style screen.
     */
    public final void loadMenuImages() {
        menuSprites = new ImageSprite[4];
        menuSprites[0] = new ImageSprite("/menu/menu_butt0.png");
        menuSprites[1] = new ImageSprite("/menu/menu_butt1.png");
        menuSprites[2] = new ImageSprite("/menu/sliderbutt.png");
        menuSprites[3] = new ImageSprite("/menu/menu_bg.png");
        try {
            background = Image.createImage("/Title.PNG");
        } catch (IOException ex) {
        }
    }

    /**
     * Drops the menu images before a game; loadMenuImages has to run again before any menu screen
     * draws.
     */
    public final void releaseMenuImages() {
        background = null;
        for (int i = 0; i < 4; i++) {
            menuSprites[i] = null;
        }
    }

    /**
     * Seeds each table with five names scored 900 down to 500, added from the best down.
     */
    public final void initRecords() {
        depthRecords.addEntry("Dep1", 900);
        depthRecords.addEntry("Dep2", 800);
        depthRecords.addEntry("Dep3", 700);
        depthRecords.addEntry("Dep4", 600);
        depthRecords.addEntry("Dep5", 500);
        
        endlessRecords.addEntry("End1", 900);
        endlessRecords.addEntry("End2", 800);
        endlessRecords.addEntry("End3", 700);
        endlessRecords.addEntry("End4", 600);
        endlessRecords.addEntry("End5", 500);
        
        timeRecords.addEntry("Tim1", 900);
        timeRecords.addEntry("Tim2", 800);
        timeRecords.addEntry("Tim3", 700);
        timeRecords.addEntry("Tim4", 600);
        timeRecords.addEntry("Tim5", 500);
    }

    /**
     * Time attack intro: rules and the shape count 5, 6 or 7 by difficulty, matching the level
     * startTimeAttack sets. Keys count only after more than 5 frames.
     */
    public final void updateTimeAttackIntro() {
        menuY = centerY - 27;
        graphics.drawImage(background, 0, 0, 20);
        menuSprites[3].draw(centerX - 88, 53 + 5, graphics);
        drawFooterTwo();
        drawHud();

        drawCenteredText(666, strings.timeAttack[strings.languageIndex], menuY - 18);
        drawCenteredText(666, strings.howManyShapes[strings.languageIndex], menuY + 7);
        drawCenteredText(666, strings.canYouGroup[strings.languageIndex], menuY + 7 + 15);
        drawCenteredText(666, strings.beforeTimeRunsOut[strings.languageIndex], menuY + 7 + 15 + 15);
        drawCenteredText(666, strings.timeUpSuffix[strings.languageIndex], menuY + 7 + 15 + 15 + 15);
        drawCenteredText(666, strings.numberOfShapes[strings.languageIndex], menuY + 7 + 15 + 15 + 15 + 13);
        if (difficulty == 0) {
            drawCenteredText(666, "5", menuY + 7 + 15 + 15 + 15 + 28);
        } else if (difficulty == 1) {
            drawCenteredText(666, "6", menuY + 7 + 15 + 15 + 15 + 28);
        } else {
            drawCenteredText(666, "7", menuY + 7 + 15 + 15 + 15 + 28);
        }

        frameCounter++;
        if (frameCounter > 5) {
            if (isKeyHeld(53) || isKeyHeld(8) || isKeyHeld(121)) {
                // The track is stopped here whether or not sound is on.
                canvas.sound.stopTrack(99);
                releaseMenuImages();
                startTimeAttack();
                exitState(gameState);
                gameState = 8;
                changeState(gameState);
            } else if (isKeyHeld(120)) {
                exitState(gameState);
                gameState = 7;
                changeState(gameState);
            }
        }
    }

    /**
     * Starts time attack: same setup as normal mode, but the shape count follows difficulty and
     * the clock is driven by drawGame's four-frame tick rather than timeStep. resetTimer runs near
     * the end, so the timerStep of 2 set above is back to 0 when this returns.
     */
    public final void startTimeAttack() {
        timeLimit = 0;
        initBoard();
        timeLimit = 0;
        score = 0;
        sweepCount = 0;
        pendingShift = 0;
        matchEvents = 0;
        bonusTally = 0;
        gameKind = 2;
        timerStep = 2;
        elapsedTime = 0;
        scrollOffset = -800;
        scrollSpeed = 80;
        matchMinimum = 3;
        flashDuration = 20;
        clearDelay = 0;
        movesEnabled = 1;
        round = 1;
        timeStep = (baseStep + 1) * 2;
        matchHold = 20;
        if (difficulty == 0) {
            level = 5;
        } else if (difficulty == 1) {
            level = 6;
        } else {
            level = 7;
        }

        resetTimer();
        fillBoard();
    }

    /**
     * Endless intro: same layout and keys as the time attack intro, with the endless texts.
     */
    public final void updateEndlessIntro() {
        menuY = centerY - 27;
        graphics.drawImage(background, 0, 0, 20);
        menuSprites[3].draw(centerX - 88, 53 + 5, graphics);
        drawFooterTwo();
        drawHud();

        drawCenteredText(666, strings.endless[strings.languageIndex], menuY - 18);
        drawCenteredText(666, strings.relaxWithNoTime[strings.languageIndex], menuY + 7);
        drawCenteredText(666, strings.limitCollectAll[strings.languageIndex], menuY + 7 + 15);
        drawCenteredText(666, strings.theShapesYouCan[strings.languageIndex], menuY + 7 + 15 + 15);
        drawCenteredText(666, strings.shapesSuffix[strings.languageIndex], menuY + 7 + 15 + 15 + 15);
        drawCenteredText(666, strings.numberOfShapes[strings.languageIndex], menuY + 7 + 15 + 15 + 15 + 13);
        if (difficulty == 0) {
            drawCenteredText(666, "5", menuY + 7 + 15 + 15 + 15 + 28);
        } else if (difficulty == 1) {
            drawCenteredText(666, "6", menuY + 7 + 15 + 15 + 15 + 28);
        } else {
            drawCenteredText(666, "7", menuY + 7 + 15 + 15 + 15 + 28);
        }

        frameCounter++;
        if (frameCounter > 5) {
            if (isKeyHeld(53) || isKeyHeld(8) || isKeyHeld(121)) {
                canvas.sound.stopTrack(99);
                releaseMenuImages();
                startEndless();
                exitState(gameState);
                gameState = 8;
                changeState(gameState);
            } else if (isKeyHeld(120)) {
                exitState(gameState);
                gameState = 7;
                changeState(gameState);
            }
        }
    }

    /**
     * Starts endless mode: gameKind 3, which neither drains the clock nor clears levels, with 5, 6
     * or 7 shape kinds by difficulty.
     */
    public final void startEndless() {
        timeLimit = 0;
        initBoard();
        timeLimit = 0;
        score = 0;
        sweepCount = 0;
        pendingShift = 0;
        matchEvents = 0;
        bonusTally = 0;
        gameKind = 3;
        timerStep = 0;
        elapsedTime = 0;
        scrollOffset = -800;
        scrollSpeed = 80;
        matchMinimum = 3;
        flashDuration = 20;
        clearDelay = 0;
        movesEnabled = 1;
        round = 1;
        matchHold = 20;
        if (difficulty == 0) {
            level = 5;
        } else if (difficulty == 1) {
            level = 6;
        } else {
            level = 7;
        }

        resetTimer();
        fillBoard();
    }

    /**
     * Compares the score with slot 0 of the current mode's table; only a strictly higher score
     * counts, so against 500 a score of 500 is not a record and 501 is. A modeIndex outside 0..2
     * compares against 0.
     */
    final boolean isNewRecord() {
        int lowestScore = 0;
        if (modeIndex == 0) {
            lowestScore = depthRecords.getScore(0);
        } else if (modeIndex == 1) {
            lowestScore = timeRecords.getScore(0);
        } else if (modeIndex == 2) {
            lowestScore = endlessRecords.getScore(0);
        }

        if (score > lowestScore) {
            return true;
        }
        return false;
    }

    /**
     * Waits for the form to report done, then returns to the main menu and restarts track 1 when
     * sound is on.
     */
    public final void updateNameEntry() {
        if (nameEntry.isDone()) {
            exitState(gameState);
            gameState = 4;
            changeState(gameState);
            // change back to main menu music
            if (soundEnabled == 1) {
                canvas.sound.playTrack(1);
            }
        }
    }

    /**
     * Track 2 for normal, 3 for time attack, 4 for endless; nothing plays with sound off.
     */
    public final void playMusic() {
        if (soundEnabled == 1) {
            if (modeIndex == 0) {
                canvas.sound.playTrack(2);
            } else if (modeIndex == 1) {
                canvas.sound.playTrack(3);
            } else if (modeIndex == 2) {
                canvas.sound.playTrack(4);
            }
        }
    }

    /**
     * Pushes each table's five defaults from 500 up to 900, the reverse of initRecords' order.
     */
    public final void resetRecords() {
        depthRecords.pushEntry("Dep5", 500);
        depthRecords.pushEntry("Dep4", 600);
        depthRecords.pushEntry("Dep3", 700);
        depthRecords.pushEntry("Dep2", 800);
        depthRecords.pushEntry("Dep1", 900);
        
        endlessRecords.pushEntry("End5", 500);
        endlessRecords.pushEntry("End4", 600);
        endlessRecords.pushEntry("End3", 700);
        endlessRecords.pushEntry("End2", 800);
        endlessRecords.pushEntry("End1", 900);
        
        timeRecords.pushEntry("Tim5", 500);
        timeRecords.pushEntry("Tim4", 600);
        timeRecords.pushEntry("Tim3", 700);
        timeRecords.pushEntry("Tim2", 800);
        timeRecords.pushEntry("Tim1", 900);
    }

    /**
     * The states of a cell; 0, as in shape, means empty. swapState uses the first two: PLAIN while
     * a cell is being chosen and SELECTED once one is selected.
     */
    static final int PLAIN = 1;
    static final int SELECTED = 2;
    /**
     * CYCLING and BOMB are special cells made from runs of five and four; MATCHED cells flash and
     * are removed, BOMB_HIT cells explode and are removed. All run tests need states below
     * SELECTED, so cells in these states never join a new run.
     */
    static final int CYCLING = 3;
    static final int BOMB = 4;
    static final int MATCHED = 5;
    static final int BOMB_HIT = 6;

    /**
     * Nine rows of 8: the game plays on 64 cells, and the ninth row gets positions in fillBoard
     * but no shapes.
     */
    static final int ARRAY_SIZE = 72;
    static final int GRID_WIDTH = 8;
    static final int GRID_HEIGHT = 8;
    /**
     * Full clock; the time bar draws timeLeft >> 2 pixels, 172 at full.
     */
    static final int TIME_LIMIT_MAX = 688;

    /**
     * Sets the board geometry from the screen and resets the round's counters. Only widths 128 and
     * 176 set blockSize and offsets; any other width keeps the previous values.
     */
    public final void initBoard() {
        boardWidth  = screenWidth;
        boardHeight = screenHeight;
        boardX      = centerX;
        boardY      = centerY;
        
        // shape counts
        count1 = 0;
        count2 = 0;
        count3 = 0;
        count4 = 0;
        count5 = 0;
        count6 = 0;
        count7 = 0;
        
        swapState = PLAIN;
        columns = GRID_WIDTH;
        timeLeft = TIME_LIMIT_MAX;
        noMoreMoves = false;
        pendingResult = 0;
        maxCursorX = 7;
        maxCursorY = 7;
        
        if (boardWidth == 128) {
            blockSize = 11;
            boardOffsetX = 11;  // frame space
            boardOffsetY = 15;
            spareX = 33 + 11;
            spareY  = 77;
        } else if (boardWidth == 176) {
            blockSize = 21;
            boardOffsetX = 4;
            boardOffsetY = 18;
            spareX = 87;
            spareY = 106;
        }
    }

    /**
     * Loads the 35 game images: 0 background, 1 to 7 shapes, 8 to 14 their highlighted forms, 15
     * the number block, 16 and 17 bomb frames, 18 to 24 status icons, 25 and 26 cursor frames, 27
     * and 28 mode icons, 29 to 31 banners and 32 to 34 explosion frames.
     */
    public final void loadGameSprites() {
        sprites = new ImageSprite[35];

        sprites[0] = new ImageSprite("/game/gamebg.png"); //  background
        
        sprites[1] = new ImageSprite("/game/square3.png");
        sprites[2] = new ImageSprite("/game/ring3.png");
        sprites[3] = new ImageSprite("/game/triangle4.png");
        sprites[4] = new ImageSprite("/game/heart4.png");
        sprites[5] = new ImageSprite("/game/star1.png");
        sprites[6] = new ImageSprite("/game/circle3.png");
        sprites[7] = new ImageSprite("/game/rombus3.png");

        // selected shapes
        sprites[8] = new ImageSprite("/game/square3b.png");
        sprites[9] = new ImageSprite("/game/ring3b.png");
        sprites[10] = new ImageSprite("/game/triangle4b.png");
        sprites[11] = new ImageSprite("/game/heart4b.png");
        sprites[12] = new ImageSprite("/game/star1b.png");
        sprites[13] = new ImageSprite("/game/circle3b.png");
        sprites[14] = new ImageSprite("/game/rombus3b.png");
        
        sprites[15] = new ImageSprite("/game/bignumblock.png"); // block used to draw large numbers
        
        // Both bomb frames use the same image; drawCells places them one pixel apart, which makes
        // the bomb wobble.
        sprites[16] = new ImageSprite("/game/bomb.png");
        sprites[17] = new ImageSprite("/game/bomb.png");
        
        // status bar
        sprites[18] = new ImageSprite("/game/ricon2.png");
        sprites[19] = new ImageSprite("/game/yicon2.png");
        sprites[20] = new ImageSprite("/game/bicon4.png");
        sprites[21] = new ImageSprite("/game/oicon2.png");
        sprites[22] = new ImageSprite("/game/sicon1.png");
        sprites[23] = new ImageSprite("/game/gicon2.png");
        sprites[24] = new ImageSprite("/game/picon2.png");
        
        sprites[25] = new ImageSprite("/game/cursor1.png");
        sprites[26] = new ImageSprite("/game/cursor2.png");
        
        sprites[27] = new ImageSprite("/game/time.png");
        sprites[28] = new ImageSprite("/game/mobius.png"); // Endless symbol
        
        sprites[29] = new ImageSprite("/game/newshape.png");   //   'NEW SHAPE' appeared
        sprites[30] = new ImageSprite("/game/outatime.png"); // 'OUT OF TIME'
        sprites[30 + 1] = new ImageSprite("/game/hscore.png");
        
        sprites[30+2] = new ImageSprite("/game/xp1.png");
        sprites[30+3] = new ImageSprite("/game/xp2.png");
        sprites[30+4] = new ImageSprite("/game/xp3.png");
    }

    public final void releaseGameSprites() {
        for (int i = 0; i < 35; i++) {
            sprites[i] = null;
        }
    }

    /**
     * One frame of play: drawGame draws and updates the board first, then this method advances the
     * level-clear, no-moves and time-up animations and the blink and animation counters, and
     * refills the board when a new one is needed. Phase changes made here show on the next frame.
     */
    public final void updateGame() {
        int cellIndex = 0;
        drawGame(boardWidth);
        // Round 1 needs 3 of each shape, round 4 needs 6.
        matchMinimum = round + 2;
        
        // In normal mode the tallies of shapes beyond level are forced to the target, so only
        // shapes in play must be collected: with level 5, count6 and count7 count as done.
        if (gameKind == 1) {
            if (level == 4) {
                count5 = matchMinimum;
                count6 = matchMinimum;
                count7 = matchMinimum;
            } else if (level == 5) {
                count6 = matchMinimum;
                count7 = matchMinimum;
            } else if (level == 6) {
                count7 = matchMinimum;
            }
        }
        
        // all shape counts reached: start clearing the level
        if (count1 >= matchMinimum && count2 >= matchMinimum && count3 >= matchMinimum && count4 >= matchMinimum && count5 >= matchMinimum && count6 >= matchMinimum && count7 >= matchMinimum) {
            // Triggered once, while clearDelay and pendingClear are both 0; moves stop at once
            // while the 40-frame wait runs.
            if (clearDelay == 0 && pendingClear == 0) {
                if (gameKind == 1) {
                    pendingClear = 1;
                    clearDelay = 40;
                    movesEnabled = 0;
                }
            }
        }
        // clearDelay goes 39, 38, ... 1, so phase 1 starts on the 40th frame, counting the one
        // that set it.
        if (pendingClear == 1) {
            if (clearDelay > 1) {
                clearDelay--;
            } else {
                if (clearing == 0) {
                    // digitOffset 100 makes the intro digits start 100 pixels out; drawGame slides
                    // them in by 10 per frame.
                    digitOffset = 100;
                }
                phase = 1;
                clearDelay = 0;
                pendingClear = 0;
            }
        }
        // noMoreMoves overrides any other phase chosen above.
        if (noMoreMoves) {
            phase = 2;
        }
        if (phase == 1) {
            // Phase 1 scrolls the board up 20 pixels per frame; from the resting -9 it takes 80
            // frames to pass -1600, and the intro for the next level shows meanwhile.
            if (scrollOffset > -1600) {
                scrollOffset -= 20;
                clearing = 1;
            } else {
                clearing = 0;
                // The level set from the finishing round applies to the next one: rounds 1 to 5
                // play with 5 shapes, 6 to 9 with 6 and 10 on with 7, and reaching round 6 or 10
                // shows the 160-frame new-shape banner.
                if (round < 5) {
                    level = 5;
                }
                if (round > 4) {
                    level = 6;
                }
                if (round > 8) {
                    level = 7;
                }
                // needsRescan makes the end of this same call refill the board for the new round.
                needsRescan = 1;
                count1 = 0;
                count2 = 0;
                count3 = 0;
                count4 = 0;
                count5 = 0;
                count6 = 0;
                count7 = 0;
                round++;
                if (round == 6 || round == 10) {
                    bannerTimer = 160;
                }
                phase = 0;
                timeLeft = TIME_LIMIT_MAX;
                timeUpFlag = 0;
                movesEnabled = 1;
                pendingClear = 0;
                swapState = 1;
            }
        } else if (phase == 3) {
            // Phase 3 scrolls to -3600, 180 frames from the resting -9, showing the out-of-time
            // sprite outside endless mode, then ends the game through finishGame and resets the
            // round fields.
            if (scrollOffset > -3600) {
                scrollOffset -= 20;
                if (gameKind != 3) {
                    sprites[30].draw((boardWidth >> 1) - 33, (boardHeight >> 1) - 25, graphics);
                }
            } else {
                clearing = 0;
                if (timeUpFlag == 1) {
                    clearTicks = 0;
                    pendingResult = 1;
                }
                if (pendingResult == 1) {
                    clearDelay = 40;
                    finishGame();
                }
                phase = 0;
                timeLeft = TIME_LIMIT_MAX;
                timeUpFlag = 0;
                movesEnabled = 1;
                pendingClear = 0;
                swapState = 1;
            }
        } else if (phase == 2) {
            // Phase 2 scrolls to -800, 40 frames from rest, with the no-more-moves text, then asks
            // for a new board; only normal mode refills the clock.
            if (scrollOffset > -800) {
                scrollOffset -= 20;
                drawCenteredText(666, strings.noMoreMoves[strings.languageIndex], centerY);
            } else {
                needsRescan = 1;
                phase = 0;
                if (gameKind == 1) {
                    timeLeft = TIME_LIMIT_MAX;
                }
                movesEnabled = 1;
                swapState = 1;
            }
        } else {
            // Phase 0 eases the board back by a tenth of the offset per frame: -800 becomes -720,
            // then -648. Java's division truncates, so -10 / 10 moves it to -9 and -9 / 10 is 0,
            // and the board rests at -9; that is why the play checks test scrollOffset > -10 or >
            // -20 rather than 0.
            scrollSpeed = scrollOffset / 10;
            if (scrollOffset < 0) {
                scrollOffset -= scrollSpeed;
            } else {
                scrollOffset = 0;
            }
        }
        // drawStatusBar blinks the time bar's frame on blinkPhase 0 once timeLeft is below 200.
        blinkPhase++;
        if (blinkPhase > 1) {
            blinkPhase = 0;
        }
        // animTick runs 0..10, 11 frames per cycle; cycling shapes step at 0 and 5, and the bomb
        // uses its second frame for 7..10.
        animTick++;
        if (animTick > 10) {
            animTick = 0;
        }

        // refill the board, refilling again where a match is already present
        if (needsRescan == 1) {
            fillBoard();
            // check for horizontal and vertical matches
            for (cellIndex = 0; cellIndex < ARRAY_SIZE - columns; cellIndex++) {
                // These bounds admit cellIndex 0..47 only, since the column test reaches two rows
                // down, so no checked triple starts in the last two of the eight rows.
                if(cellIndex+1 <= 63 && cellIndex+2 <= 63 && cellIndex+columns <= 63 && cellIndex+columns * 2 <= 63){
                    // Refills when the new board already holds three in a row. The row test
                    // compares x offsets: cells a and a + 2 share a row only when x grows
                    // by exactly 2 * blockSize. With blockSize 21, a = 6 has x 126, but a +
                    // 2 = 8 starts the next row at 0, so that triple is ignored. The column test
                    // needs no such check, because a + columns always lies directly below a.
                    if ((cells[cellIndex].shape == cells[cellIndex + 1].shape && cells[cellIndex].shape == cells[cellIndex + 2].shape && cells[cellIndex].x == cells[cellIndex + 2].x - 2 * blockSize) || (cells[cellIndex].shape == cells[cellIndex + columns].shape && cells[cellIndex].shape == cells[cellIndex + columns * 2].shape && cells[cellIndex].x == cells[cellIndex + columns * 2].x)) {
                        fillBoard();
                    }
                }
            }
            needsRescan = 0;
        }
    }

    /**
     * Draws and updates the board, but only when pixelDim is 176; for any other width nothing in
     * this method runs. During the new-shape banner the cells are neither drawn nor updated and
     * the cursor is frozen.
     */
    public final void drawGame(int pixelDim) {
        if (pixelDim == 176) {
            sprites[0].draw(0, 0, graphics);

            if (noMoreMoves) {
                drawCenteredText(666, strings.noMoreMoves[strings.languageIndex], centerY);
            } 
            // The banner shows the shape added by the round: sprite 6 on reaching round 6, sprite
            // 7 on round 10.
            if (bannerTimer > 0) {
                sprites[29].draw((boardWidth >> 1) - 37, (boardHeight >> 1) - 25 - 30, graphics);
                if (round == 6) {
                    sprites[6].draw((boardWidth >> 1) - (blockSize >> 1), (boardHeight >> 1) + 25 + (blockSize >> 1) - 30, graphics);
                }
                if (round == 10) {
                    sprites[7].draw((boardWidth >> 1) - (blockSize >> 1), (boardHeight >> 1) + 25 + (blockSize >> 1) - 30, graphics);
                }
                bannerTimer--;
            } else {
                // Order matters: cells are drawn before updateCells changes them, so falls and
                // removals show on the next frame, and the cursor reads cell states after the
                // update. With movesEnabled 0 the cursor is neither moved nor drawn.
                drawCells();
                updateCells(); 
                if (movesEnabled == 1) {
                    updateCursor();
                }
            }
            drawStatusBar();

            if (gameKind == 1) {
                if (timeLeft > 0) {
                    // Normal mode drains timeStep per frame only while the board rests, moves are
                    // enabled, no match is in progress and no level clear or banner is running. At
                    // 0 or below, the time-up track starts once, guarded by timeUpFlag, and phase
                    // 3 begins.
                    if (scrollOffset > -10 && movesEnabled == 1 && matchInProgress == 0 && clearing <= 0 && bannerTimer <= 0) {
                        timeLeft -= timeStep;
                    }
                } else {
                    if (timeUpFlag == 0 && soundEnabled == 1) {
                        canvas.sound.stopTrack(99);
                        canvas.sound.playTrack(5);
                    }
                    phase = 3;
                    timeUpFlag = 1;
                }
            }
            if (gameKind == 2) {
                if (timeLeft > 0) {
                    // Time attack loses 1 every 4 frames; ++timeTick only runs once the other
                    // conditions hold, so a full clock of 688 lasts 2752 such frames.
                    if (scrollOffset > -10 && movesEnabled == 1 && clearing <= 0 && bannerTimer <= 0 && ++timeTick > 3) {
                        timeTick = 0;
                        timeLeft--;
                    }
                } else {
                    phase = 3;
                    timeUpFlag = 1;
                }
            }

            // Time bonuses can push timeLeft past the limit; the clamp keeps the bar inside its
            // frame.
            if (timeLeft > TIME_LIMIT_MAX) {
                timeLeft = TIME_LIMIT_MAX;
            }

            // level intro
            if (clearing > 0 && phase == 1 && scrollOffset > -4500 && scrollOffset < -100) {
                // The heading shows round + 1 because round only rises when phase 1 ends.
                drawCenteredText(666, (new StringBuffer().append(strings.level[strings.languageIndex]).append(round + 1)).toString(), 28);

                if (digitOffset > 0) {
                    digitOffset -= 10;
                } else {
                    digitOffset = 0;
                }
                drawCenteredText(666, strings.youNeed[strings.languageIndex], 42);
                drawCenteredText(666, strings.ofEachShape[strings.languageIndex], 168);

                // matchMinimum + 1 is the next round's target, round + 3: finishing round 1 shows
                // 04.
                drawNumber(matchMinimum + 1);
            }
        }
    }

    /**
     * Builds a fresh board: every cell is emptied and placed, the first 64 get random shapes, and
     * the cursor returns to column 4, row 4.
     */
    public final void fillBoard() {
        int cellCount = 0;
        // reset cell positions
        for (int i = 0; i < ARRAY_SIZE; i++) {
            cells[i].state = 0;
            cells[i].shape = 0;
            cells[i].dropDelay = 0;
            // x and y are the offsets of cell i: (i % columns) *
            // blockSize and (i / columns) * blockSize. With blockSize 21, i = 10 gives x 42 and y
            // 21. The loop covers all 72 cells, so the ninth row has positions too.
            cells[i].x = i * blockSize - (i / columns) * (columns * blockSize);
            cells[i].y = (i / columns) * blockSize;
        }

        // assign shapes to board step by step
        for (cellCount = 0; cellCount < ARRAY_SIZE - columns; cellCount++) {
            
            // Only the first 64 cells (eight rows) get shapes; the ninth row is left empty with
            // state 0.
            cells[cellCount].state = PLAIN;
            // randomInt(level) is 0..level - 1, so shapes are 1..level.
            cells[cellCount].shape = 1 + randomInt(level);
            
            // Each rule rerolls once, which lowers but does not remove the chance of a repeat;
            // updateGame's rescan refills again when a triple is found.
            if (cellCount > 0 && cells[cellCount].shape == cells[cellCount - 1].shape) { // avoid repeating the left neighbour
                cells[cellCount].shape = 1 + randomInt(level);
            }
            if (cellCount >= 8 && cells[cellCount].shape == cells[cellCount - 8].shape) { // avoid repeating the cell above
                cells[cellCount].shape = 1 + randomInt(level);
            }
        }
        // Pixel offsets of 4 * blockSize select cell 36.
        cursorColumn = 4 * blockSize;
        cursorRow = 4 * blockSize;

        needsFill = 1;
    }

    /**
     * Allocates the 72 Cell objects once; later boards reuse them.
     */
    public final void createCells() {
        cells = new Cell[ARRAY_SIZE];
        for (int cellCount = 0; cellCount < ARRAY_SIZE; cellCount++) {
            cells[cellCount] = new Cell();
        }
    }

    public final void releaseCells() {
        for (int cellCount = 0; cellCount < ARRAY_SIZE; cellCount++) {
            cells[cellCount] = null;
        }
    }

    /**
     * Restarts the wall-clock timer fields at game start.
     */
    public final void resetTimer() {
        startTime = System.currentTimeMillis();
        elapsedTime = 0;
        timerStep = 0;
        timerPhase = 0;
    }

    /**
     * Draws each cell by state at board origin plus its offset, minus scrollOffset: PLAIN and
     * SELECTED shapes, cycling shapes, which it also advances, and bombs. MATCHED and BOMB_HIT
     * cells are drawn by updateCells instead.
     */
    public final void drawCells() {
        // draw all 72 cells
        for (int a = 0; a < ARRAY_SIZE; a++) {
            if (paused) {
                if (cells[a].shape > 0) {
                    sprites[15].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                }
            } else {
                if (cells[a].state == PLAIN) {
                    // Shape 4 uses sprite 5 and shape 5 sprite 4; the highlighted and status-bar
                    // tables swap the same pair.
                    switch (cells[a].shape) {
                        case 1:
                            sprites[1].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 2:
                            sprites[2].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 3:
                            sprites[3].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 4:
                            sprites[5].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 5:
                            sprites[4].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 6:
                            sprites[6].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 7:
                            sprites[7].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                    }
                }
                if (cells[a].state == SELECTED) {
                    switch (cells[a].shape) {
                        case 1:
                            sprites[8].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 2:
                            sprites[9].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 3:
                            sprites[10].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 4:
                            sprites[12].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 5:
                            sprites[11].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 6:
                            sprites[13].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 7:
                            sprites[14].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                    }
                }
                // cycling shape
                if (cells[a].state == CYCLING) {
                    // A cycling cell steps to the next shape twice per animTick cycle and wraps
                    // past level to 1, so selecting it picks whatever shape it shows at that
                    // moment.
                    if (animTick == 0 || animTick == 5) {
                        if (cells[a].shape < level + 1) {
                            cells[a].shape++;
                        }
                    }
                    if (cells[a].shape > level) {
                        cells[a].shape = 1;
                    }
                    switch (cells[a].shape) {
                        case 1: 
                            sprites[1].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 2:
                            sprites[2].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 3:
                            sprites[3].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 4:
                            sprites[5].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 5:
                            sprites[4].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 6:
                            sprites[6].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                        case 7:
                            sprites[7].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                            break;
                    }
                }
                // bomb cell
                if (cells[a].state == BOMB) {
                    // Frames with animTick 7..10 draw sprite 17 one pixel further left than sprite
                    // 16.
                    if (animTick > 6) {
                        sprites[17].draw(boardOffsetX + cells[a].x + 1, boardOffsetY + cells[a].y + 3 - scrollOffset, graphics);
                    } else {
                        sprites[16].draw(boardOffsetX + cells[a].x + 2, boardOffsetY + cells[a].y + 3 - scrollOffset, graphics);
                    }
                }
            }
        }
    }

    /**
     * Per frame over the first 64 cells in index order: drops shapes into empty cells below,
     * refills the top row, marks runs, advances matched and bomb-hit cells to removal with
     * scoring, then searches for a possible move and sets noMoreMoves.
     */
    public final void updateCells() {
        // check for matches
        movesLeft = 0;
        noMoreMoves = false;
        movedFlag = 0;
        int i = 0;
        int x = 0;
        
        for (int a = 0; a < ARRAY_SIZE - columns; a++) {
            if(a + columns <= 63){
                // Because a rises, a shape moved from a to a + 8 is tested again when the loop
                // reaches a + 8, so it can fall several rows in one pass. The vacated slot gets
                // dropDelay 10, which counts down only on frames when the slot below is full.
                if (cells[a + columns].shape == 0) { // shape dropping
                    cells[a].dropDelay = 10; // drop delay
                    cells[a + columns].shape = cells[a].shape;
                    cells[a + columns].state = cells[a].state;
                    
                    cells[a].shape = 0;
                    cells[a].state = 0;
                    movedFlag = 1;
                } else {
                    if (cells[a].dropDelay > 0) {
                        cells[a].dropDelay--;
                    } else {
                        cells[a].dropDelay = 0;
                    }
                }
            }
            // A top-row cell emptied by the drop above is refilled in the same pass, rerolled once
            // against its left neighbour and once against the cell below.
            if (cells[a].shape == 0 && a < 8) { // spawn new shapes in the top row
                cells[a].shape = 1 + randomInt(level);
                if (a > 0 && cells[a].shape == cells[a - 1].shape) {
                    cells[a].shape = 1 + randomInt(level);
                }
                if (a + 8 <= 63 && cells[a].shape == cells[a + 8].shape) {
                    cells[a].shape = 1 + randomInt(level);
                }
                cells[a].state = 1;
            }
            i = 1;
            while (i < 8) {
                // Runs are looked for only once the board has nearly settled, for each shape id
                // 1..7. i starts at 1, so empty cells (shape 0) never form a run.
                if (scrollOffset > -20) {
                    // horizontal
                    if(a+1 <= 63 && a+2 <= 63 && a+3 <= 63 && a+4 <= 63 && a+5 <= 63){
                        // Longer runs are tested first and claim their cells. Every test needs all
                        // its cells below SELECTED, so once six cells are marked MATCHED, the
                        // five-, four- and three-cell tests at this index fail. A horizontal run
                        // also needs equal y at both ends, so it cannot wrap onto the next row.
                        if (cells[a].shape == i && cells[a + 1].shape == i && cells[a + 2].shape == i && cells[a + 3].shape == i && cells[a + 4].shape == i && cells[a + 5].shape == i && cells[a].y == cells[a + 5].y && cells[a].state < SELECTED && cells[a + 1].state < SELECTED && cells[a + 2].state < SELECTED && cells[a + 3].state < SELECTED && cells[a + 4].state < SELECTED && cells[a + 5].state < SELECTED) {
                            cells[a].state = MATCHED;
                            cells[a + 1].state = MATCHED;
                            cells[a + 2].state = MATCHED;
                            cells[a + 3].state = MATCHED;
                            cells[a + 4].state = MATCHED;
                            cells[a + 5].state = MATCHED;
                            // comboTotal grows by run length minus 2, 4 for six down to 1 for
                            // three, and idleCounter restarts, so runs that follow within 40
                            // frames keep raising what later removals score.
                            comboTotal += 4;
                            idleCounter = 0;
                            cells[a].flashTimer = flashDuration;
                            cells[a + 1].flashTimer = flashDuration;
                            cells[a + 2].flashTimer = flashDuration;
                            cells[a + 3].flashTimer = flashDuration;
                            cells[a + 4].flashTimer = flashDuration;
                            cells[a + 5].flashTimer = flashDuration;
                            lastBonus = 180;
                            labelX = cells[a + 2].x + (blockSize >> 2);
                            labelY = cells[a].y;
                        }
                    }
                    if(a+1 <= 63 && a+2 <= 63 && a+3 <= 63 && a+4 <= 63){
                        if (cells[a].shape == i && cells[a + 1].shape == i && cells[a + 2].shape == i && cells[a + 3].shape == i && cells[a + 4].shape == i && cells[a].y == cells[a + 4].y && cells[a].state < SELECTED && cells[a + 1].state < SELECTED && cells[a + 2].state < SELECTED && cells[a + 3].state < SELECTED && cells[a + 4].state < SELECTED) {
                            cells[a].state = MATCHED;
                            cells[a + 1].state = MATCHED;
                            // A run of five leaves a cycling shape (CYCLING) in its middle cell
                            // instead of clearing it.
                            cells[a + 2].state = CYCLING;
                            cells[a + 3].state = MATCHED;
                            cells[a + 4].state = MATCHED;
                            comboTotal += 3;
                            idleCounter = 0;
                            cells[a].flashTimer = flashDuration;
                            cells[a + 1].flashTimer = flashDuration;
                            cells[a + 2].flashTimer = flashDuration;
                            cells[a + 3].flashTimer = flashDuration;
                            cells[a + 4].flashTimer = flashDuration;
                            lastBonus = 150;
                            labelX = cells[a + 2].x - (blockSize >> 1);
                            labelY = cells[a].y;
                            comboBonus = 50;
                        }
                    }
                    if(a+1 <= 63 && a+2 <= 63 && a+3 <= 63){
                        if (cells[a].shape == i && cells[a + 1].shape == i && cells[a + 2].shape == i && cells[a + 3].shape == i && cells[a].y == cells[a + 3].y && cells[a].state < SELECTED && cells[a + 1].state < SELECTED && cells[a + 2].state < SELECTED && cells[a + 3].state < SELECTED) {
                            // A run of four leaves a bomb (BOMB) in its first cell.
                            cells[a].state = BOMB;
                            cells[a + 1].state = MATCHED;
                            cells[a + 2].state = MATCHED;
                            cells[a + 3].state = MATCHED;
                            comboTotal += 2;
                            idleCounter = 0;
                            cells[a].flashTimer = flashDuration;
                            cells[a + 1].flashTimer = flashDuration;
                            cells[a + 2].flashTimer = flashDuration;
                            cells[a + 3].flashTimer = flashDuration;
                            lastBonus = 120;
                            labelX = cells[a + 1].x + (blockSize >> 2);
                            labelY = cells[a].y;
                            comboBonus = 50;
                        }
                    }
                    // Unlike the longer runs and the vertical tests, a horizontal three also waits
                    // until none of its cells has drop delay left (dropDelay 0).
                    if(a+1 <= 63 && a+2 <= 63){
                        if (cells[a].shape == i && cells[a + 1].shape == i && cells[a + 2].shape == i && cells[a].y == cells[a + 2].y && cells[a].dropDelay == 0 && cells[a + 1].dropDelay == 0 && cells[a + 2].dropDelay == 0 && cells[a].state < SELECTED && cells[a + 1].state < SELECTED && cells[a + 2].state < SELECTED) {
                            cells[a].state = MATCHED;
                            cells[a + 1].state = MATCHED;
                            cells[a + 2].state = MATCHED;
                            comboTotal++;
                            idleCounter = 0;
                            cells[a].flashTimer = flashDuration;
                            cells[a + 1].flashTimer = flashDuration;
                            cells[a + 2].flashTimer = flashDuration;
                            lastBonus = 90;
                            labelX = cells[a + 1].x;
                            labelY = cells[a].y;
                        }
                    }

                    // vertical
                    if(a+8 <= 63 && a+16 <= 63 && a+24 <= 63 && a+32 <= 63 && a+40 <= 63){
                        if (cells[a].shape == i && cells[a + 8].shape == i && cells[a + 16].shape == i && cells[a + 24].shape == i && cells[a + 32].shape == i && cells[a + 40].shape == i && cells[a].state < SELECTED && cells[a + 8].state < SELECTED && cells[a + 16].state < SELECTED && cells[a + 24].state < SELECTED && cells[a + 32].state < SELECTED && cells[a + 40].state < SELECTED) {
                            cells[a].state = MATCHED;
                            cells[a + 8].state = MATCHED;
                            cells[a + 16].state = MATCHED;
                            cells[a + 24].state = MATCHED;
                            cells[a + 32].state = MATCHED;
                            cells[a + 40].state = MATCHED;
                            comboTotal += 4;
                            idleCounter = 0;
                            cells[a].flashTimer = flashDuration;
                            cells[a + 8].flashTimer = flashDuration;
                            cells[a + 16].flashTimer = flashDuration;
                            cells[a + 24].flashTimer = flashDuration;
                            cells[a + 32].flashTimer = flashDuration;
                            cells[a + 40].flashTimer = flashDuration;
                            lastBonus = 180;
                            labelX = cells[a].x;
                            labelY = cells[a].y;
                        }
                    }
                    if(a+8 <= 63 && a+16 <= 63 && a+24 <= 63 && a+32 <= 63){
                        if (cells[a].shape == i && cells[a + 8].shape == i && cells[a + 16].shape == i && cells[a + 24].shape == i && cells[a + 32].shape == i && cells[a].state < SELECTED && cells[a + 8].state < SELECTED && cells[a + 16].state < SELECTED && cells[a + 24].state < SELECTED && cells[a + 32].state < SELECTED) {
                            cells[a].state = MATCHED;
                            cells[a + 8].state = MATCHED;
                            cells[a + 16].state = CYCLING;
                            cells[a + 24].state = MATCHED;
                            cells[a + 32].state = MATCHED;
                            comboTotal += 3;
                            idleCounter = 0;
                            cells[a].flashTimer = flashDuration;
                            cells[a + 8].flashTimer = flashDuration;
                            cells[a + 16].flashTimer = flashDuration;
                            cells[a + 24].flashTimer = flashDuration;
                            cells[a + 32].flashTimer = flashDuration;
                            lastBonus = 150;
                            labelX = cells[a].x;
                            labelY = cells[a].y;
                            comboBonus = 50;
                        }
                    }
                    if(a+8 <= 63 && a+16 <= 63 && a+24 <= 63){
                        if (cells[a].shape == i && cells[a + 8].shape == i && cells[a + 16].shape == i && cells[a + 24].shape == i && cells[a].state < SELECTED && cells[a + 8].state < SELECTED && cells[a + 16].state < SELECTED && cells[a + 24].state < SELECTED) {
                            cells[a].state = BOMB;
                            cells[a + 8].state = MATCHED;
                            cells[a + 16].state = MATCHED;
                            cells[a + 24].state = MATCHED;
                            comboTotal += 2;
                            idleCounter = 0;
                            cells[a].flashTimer = flashDuration;
                            cells[a + 8].flashTimer = flashDuration;
                            cells[a + 16].flashTimer = flashDuration;
                            cells[a + 24].flashTimer = flashDuration;
                            lastBonus = 120;
                            labelX = cells[a].x;
                            labelY = cells[a].y;
                            comboBonus = 50;
                        }
                    }
                    if(a+8 <= 63 && a+16 <= 63){
                        if (cells[a].shape == i && cells[a + 8].shape == i && cells[a + 16].shape == i && cells[a].state < SELECTED && cells[a + 8].state < SELECTED && cells[a + 16].state < SELECTED) {
                            cells[a].state = MATCHED;
                            cells[a + 8].state = MATCHED;
                            cells[a + 16].state = MATCHED;
                            comboTotal++;
                            idleCounter = 0;
                            cells[a].flashTimer = flashDuration;
                            cells[a + 8].flashTimer = flashDuration;
                            cells[a + 16].flashTimer = flashDuration;
                            lastBonus = 90;
                            labelX = cells[a].x;
                            labelY = cells[a].y;
                        }
                    }
                }
                i++;
            }
            // matched cell: flash, then count and remove it
            if (cells[a].state == MATCHED && lockedFlag == 0) {
                // matchInProgress 1 holds normal mode's clock still; a removal sets it back to 0.
                idleTicks = 0;
                matchEvents++;
                matchInProgress = 1;
                
                switch (cells[a].shape) {
                    case 1:
                        sprites[8].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                        break;
                    case 2:
                        sprites[9].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                        break;
                    case 3:
                        sprites[10].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                        break;
                    case 4:
                        sprites[12].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                        break;
                    case 5:
                        sprites[11].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                        break;
                    case 6:
                        sprites[13].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                        break;
                    case 7:
                        sprites[14].draw(boardOffsetX + cells[a].x, boardOffsetY + cells[a].y - scrollOffset, graphics);
                        break;
                }
                // A matched cell shows its highlighted sprite while flashTimer counts down from
                // flashDuration. After that, removalStage rises once per frame and the cell is
                // counted and emptied when it reaches 3. With flashDuration 20 the cell is
                // removed on its 22nd frame. Each removed cell adds 3 * comboTotal, so with
                // comboTotal 3 it is worth 9.
                if (--cells[a].flashTimer <= 0) {
                    cells[a].removalTick = 0;
                    cells[a].removalStage++;
                    flagA = 1;
                    
                    if (cells[a].removalStage >= 3) {
                        // Only cells removed this way count toward the level's tallies.
                        if (cells[a].shape == 1) {
                            count1++;
                        } else if (cells[a].shape == 2) {
                            count2++;
                        } else if (cells[a].shape == 3) {
                            count3++;
                        } else if (cells[a].shape == 4) {
                            count4++;
                        } else if (cells[a].shape == 5) {
                            count5++;
                        } else if (cells[a].shape == 6) {
                            count6++;
                        } else if (cells[a].shape == 7) {
                            count7++;
                        }
                        cells[a].state = 0;
                        cells[a].shape = 0;
                        cells[a].removalStage = 0;

                        // Normal mode adds 30 * timeStep per removed cell: with timeStep 2, a run
                        // of three gives back 180 of the 688.
                        if (gameKind == 1) {
                            timeLeft += timeStep * 30;
                        }
                        
                        matchInProgress = 0;
                        score += 3 * comboTotal;
                        flagA = 0;
                        flagB = 0;
                    }
                }
            }
            // cell hit by a bomb
            if (cells[a].state == BOMB_HIT && lockedFlag == 0) {
                idleTicks = 0;
                matchEvents++;
                matchInProgress = 1;
                // Bomb-hit cells get no flash of their own; flashTimer only has to go negative.
                // From then on removalTick cycles 0..4 and removalStage rises each time it wraps,
                // so the cell is emptied 15 frames later. Score, and in normal mode time, are
                // added on every one of those frames, not once per cell. Cells removed this way
                // are not added to the shape counts.
                if (--cells[a].flashTimer < 0) {
                    if (cells[a].removalTick < 4) {
                        cells[a].removalTick++;
                    } else {
                        cells[a].removalTick = 0;
                        cells[a].removalStage++;
                    }
                    flagA = 1;
                    if (cells[a].removalStage >= 3) {
                        cells[a].state = 0;
                        cells[a].shape = 0;
                        cells[a].removalStage = 0;
                    }
                    if (gameKind == 1) {
                        timeLeft += timeStep * 20;
                    }
                    matchInProgress = 0;
                    score += 3 * comboTotal;
                    flagA = 0;
                    flagB = 0;
                    // One of the three explosion frames is picked at random on every frame, so the
                    // blast flickers.
                    if ((x = randomInt(3)) == 0) {
                        sprites[32].draw(boardOffsetX + (blockSize / 4) + cells[a].x - 6, boardOffsetY + (blockSize / 4) + cells[a].y - 3 - scrollOffset, graphics);
                    } else if (x == 1) {
                        sprites[33].draw(boardOffsetX + (blockSize / 4) + cells[a].x - 6, boardOffsetY + (blockSize / 4) + cells[a].y - 3 - scrollOffset, graphics);
                    } else {
                        sprites[34].draw(boardOffsetX + (blockSize / 4) + cells[a].x - 6, boardOffsetY + (blockSize / 4) + cells[a].y - 3 - scrollOffset, graphics);
                    }
                }
            }
        }
       
        // After 41 frames without a new run, comboTotal drops back to 1, and idleCounter is held
        // at 41 so it cannot overflow. comboTotal is not reset by the start methods.
        idleCounter++;
        if (idleCounter > 40) {
            comboTotal = 1;
            idleCounter = 41;
        }

        // Once the board has settled, movesLeft counts the moves left: a cycling shape or a bomb to
        // select, or a swap of two neighbours after which three equal shapes stand in a row or a
        // column. The search stops at the first move; an empty, matched or bomb-hit cell ends it.
        if (movedFlag == 0 && swapPending == 0 && movesEnabled == 1 && scrollOffset > -20 && phase == 0) {
            for (int a = 0; a < ARRAY_SIZE - columns && movesLeft == 0; a++) {
                // Returning here also skips the noMoreMoves assignment, so it stays false for this
                // frame.
                if (cells[a].state == 0 || cells[a].state > BOMB) {
                    return;
                }
                // A cycling shape or a bomb counts as a move by itself.
                if (cells[a].state > SELECTED) {
                    movesLeft++;
                }
                // b is the right neighbour, then the one below.
                for (int b = a + 1; b <= a + columns && movesLeft == 0; b += columns - 1) {
                    // b < 64 keeps the partner on the board, and b % columns > 0 drops a right
                    // neighbour that would wrap into the next row: a = 7 gives b = 8, which is
                    // skipped.
                    if (b < ARRAY_SIZE - columns && (b > a + 1 || b % columns > 0)) {
                        swapTemp = cells[a].shape;
                        cells[a].shape = cells[b].shape;
                        cells[b].shape = swapTemp;
                        for (int c = 0; c < ARRAY_SIZE - columns; c++) {
                            // c % columns < 6 keeps a horizontal triple in one row and c < 48
                            // keeps a vertical one on the board; any triple anywhere counts, not
                            // only one through the swapped pair.
                            if ((c % columns < columns - 2 && cells[c].shape == cells[c + 1].shape && cells[c].shape == cells[c + 2].shape) || (c < ARRAY_SIZE - columns * 3 && cells[c].shape == cells[c + columns].shape && cells[c].shape == cells[c + columns * 2].shape)) {
                                movesLeft++;
                            }
                        }
                        // The trial swap is undone before the next candidate, so the board leaves
                        // this method as it came.
                        cells[b].shape = cells[a].shape;
                        cells[a].shape = swapTemp;
                    }
                }
            }
            noMoreMoves = movesLeft == 0;
        }
    }

    /**
     * Draws the shape icons and tallies for shapes 1..level along the top, the time bar and score
     * on fixed rows 199 to 217, and the mode icon: sprite 27 for normal and time attack, sprite 28
     * for endless.
     */
    public final void drawStatusBar() {
        if (gameKind < 5) {
            // shape icons
            
            if (level >= 1) {
                sprites[18].draw(0, -1, graphics); 
            }
            if (level >= 2) {
                sprites[19].draw(25, -1, graphics);
            }
            if (level >= 3) {
                sprites[20].draw(50, -1, graphics);
            }
            if (level >= 4) {
                // Icons swap 21 and 22 just as drawCells swaps shapes 4 and 5, so each icon sits
                // at its shape's position.
                sprites[22].draw(75, -1, graphics);
            }
            if (level >= 5) {
                sprites[21].draw(100, -1, graphics);
            }
            if (level >= 6) {
                sprites[23].draw(125, -1, graphics);
            }
            if (level >= 7) {
                sprites[24].draw(150, -1, graphics);
            }
                       
            if (level >= 1) {
                // Each tally is drawn 2 pixels right of its icon and tinted by drawScoreLabel once
                // it reaches matchMinimum.
                drawScoreLabel(2, 9, (new StringBuffer()).append("").append(count1).toString(), 1);
            }
            if (level >= 2) {
                drawScoreLabel(27, 9, (new StringBuffer()).append("").append(count2).toString(), 2);
            }
            if (level >= 3) {
                drawScoreLabel(52, 9, (new StringBuffer()).append("").append(count3).toString(), 3);
            }
            if (level >= 4) {
                drawScoreLabel(77, 9, (new StringBuffer()).append("").append(count4).toString(), 4);
            }
            if (level >= 5) {
                drawScoreLabel(102, 9, (new StringBuffer()).append("").append(count5).toString(), 5);
            }
            if (level >= 6) {
                drawScoreLabel(127, 9, (new StringBuffer()).append("").append(count6).toString(), 6);
            }
            if (level >= 7) {
                drawScoreLabel(152, 9, (new StringBuffer()).append("").append(count7).toString(), 7);
           }

            // Below 200 the frame is drawn black on alternate frames, making it blink.
            if (timeLeft < 200 && blinkPhase == 0) {
                graphics.setColor(0, 0, 0);
            } else {
                graphics.setColor(0xff, 0xff, 0xff);
            }
            
            graphics.drawLine(0, 199, boardWidth, 199);
            graphics.drawLine(0, 217, boardWidth, 217);
            graphics.drawLine(0, 199, 0, 217);
            graphics.drawLine(boardWidth - 1, 199, boardWidth - 1, 217);
            graphics.setColor(0, 0, 0);
            graphics.drawLine(1, 200, boardWidth - 2, 200);
            graphics.drawLine(1, 216, boardWidth - 2, 216);
            graphics.drawLine(1, 200, 1, 216);
            graphics.drawLine(boardWidth - 2, 200, boardWidth - 2, 216);
            
            graphics.setColor(0xff, 0xdb, 0x55);
            
            if (timeLeft > 0) {
                // The fill is 2 + timeLeft / 4 pixels wide: 174 at a full 688, 52 at 200.
                graphics.fillRect(2, 201, 2 + (timeLeft >> 2), 15);
            }
            graphics.setColor(0, 0, 0);
            // This edge line is drawn again after the fill, which at full time covers it.
            graphics.drawLine(boardWidth - 2, 200, boardWidth - 2, 216);
            
            if (gameKind == 1 || gameKind == 2) {
                sprites[27].draw(4, 196, graphics);
            }
            if (gameKind == 3) {
                sprites[28].draw(4, 203, graphics);
            }
            drawScoreLabel(90, 201, (new StringBuffer()).append(strings.score[strings.languageIndex]).append(score).toString(), 0);
        }
    }

    /**
     * Draws s outlined in black; i selects which tally to test, and a tally at or above
     * matchMinimum is drawn in its shape's own colour instead of white. i 0 is used for the score.
     */
    public final void drawScoreLabel(int SX, int SY, String s, int i) {
        Font currentFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, 8);
        graphics.setFont(currentFont);
        
        graphics.setColor(0, 0, 0);
        graphics.drawString(s, SX - 1, SY, 20);
        graphics.drawString(s, SX + 1, SY, 20);
        graphics.drawString(s, SX, SY - 1, 20);
        graphics.drawString(s, SX, SY + 1, 20);
        
        graphics.setColor(0xff, 0xff, 0xff);
        switch (i) {
            case 0:
                break;
            case 1: // 1st
                if (count1 >= matchMinimum) {
                    graphics.setColor(0xff, 0xb6, 0xaa);
                }
                break;
            case 2: // 2nd
                if (count2 >= matchMinimum) {
                    graphics.setColor(0xff, 0xff, 0xaa);
                }
                break;
            case 3: // 3rd
                if (count3 >= matchMinimum) {
                    graphics.setColor(0x6d, 0xdb, 0xff);
                }
                break;
            case 4: // 4th
                if (count4 >= matchMinimum) {
                    graphics.setColor(0xff, 0xb6, 0xff);
                }
                break;
            case 5: // 5th
                if (count5 >= matchMinimum) {
                    graphics.setColor(0xff, 0xb6, 0x55);
                }
                break;
            case 6:
                if (count6 >= matchMinimum) {
                    graphics.setColor(0xb6, 0xff, 0xaa);
                }
                break;
            case 7:
                if (count7 >= matchMinimum) {
                    graphics.setColor(0xdb, 0xb6, 0xff);
                }
                break;  
        }
        graphics.drawString(s, SX, SY, 20);
    }

    /**
     * Runs each frame of play after updateCells: moves the cursor, selects cells, fires bombs and
     * cycling shapes, swaps the selected cell with a neighbour, undoes a swap that made no run,
     * and draws the cursor.
     */
    public final void updateCursor() {
        int middle = 0;
        int up = 0;
        int down = 0;
        int left = 0;
        int right = 0;
        // Cell index from pixel offsets, with GRID_HEIGHT as the row stride: column 84 and row 63
        // at blockSize 21 give 4 + 3 * 8 = 28, so up is 20 and right 29.
        middle = cursorColumn / blockSize + (cursorRow / blockSize) * GRID_HEIGHT;
        right = middle + 1;
        down = middle + GRID_HEIGHT;
        left = middle - 1;
        up = middle - GRID_HEIGHT;

        // if we are allowed to make a move
        moveTimer++;
        // moveTimer rises every frame and each accepted action resets it, so actions come at least
        // five frames apart, and only while moves are enabled and the board rests.
        if (moveTimer > 4 && movesEnabled == 1 && scrollOffset > -10) {
            // select a cell
            if (swapState == 1) {
                if (isKeyHeld(1) || isKeyHeld(50)) {
                    // Cursor moves stop at the edges, rows and columns 0..7.
                    if (cursorRow > 0) {
                        cursorRow -= blockSize;
                    }
                    moveTimer = 0;
                } else if (isKeyHeld(6) || isKeyHeld(56)) {
                    if (cursorRow < blockSize * maxCursorY) {
                        cursorRow += blockSize;
                    }
                    moveTimer = 0;
                } else if (isKeyHeld(2) || isKeyHeld(52)) {
                    if (cursorColumn > 0) {
                        cursorColumn -= blockSize;
                    }
                    moveTimer = 0;
                } else if (isKeyHeld(5) || isKeyHeld(54)) {
                    if (cursorColumn < blockSize * maxCursorX) {
                        cursorColumn += blockSize;
                    }
                    moveTimer = 0; 
                }
                if (isKeyHeld(8) || isKeyHeld(53)) {
                    // Select acts by the cell's state. A normal cell becomes selected for
                    // swapping. A cycling cell (CYCLING) marks every cell holding its current shape
                    // as matched, itself included. A bomb (BOMB) marks every cell sharing its row
                    // or column, across all 72 cells, as bomb-hit. Each branch changes state, so at
                    // most one of the three fires per press.
                    if (cells[middle].state == PLAIN) {
                        // moveTimer 0 also keeps the SELECTED block below from running in this
                        // same frame.
                        cells[middle].state = SELECTED;
                        swapState = SELECTED;
                        moveTimer = 0;
                    }
                    if (cells[middle].state == CYCLING) {
                        cells[middle].state = SELECTED;
                        comboBonus = 0;
                        for (int i = 0; i < ARRAY_SIZE; i++) {
                            if (cells[i].shape == cells[middle].shape) { 
                                cells[i].state = MATCHED;
                            }
                        }
                    }
                    if (cells[middle].state == BOMB) {
                        cells[middle].state = BOMB_HIT;
                        for (int j = 0; j < ARRAY_SIZE; j++) {
                            // Same row or column is found by equal x or y offsets across all 72
                            // cells.
                            if (cells[j].x == cells[middle].x || cells[j].y == cells[middle].y) {
                                cells[j].state = BOMB_HIT;
                            }
                        }
                    }
                    moveTimer = 0;
                }
                // undo the last swap unless it produced a match. The selected cell was plain, so
                // a bomb or cycling shape there now comes from the swap's run.
                if (swapPending == 1) {
                    // After a swap moveTimer is 0, so this runs five frames later at the earliest,
                    // after updateCells has scanned the swapped board at least five times. The
                    // shapes go back unless the first cell has reached CYCLING or a later state,
                    // or the second MATCHED or later.
                    if (cells[swapFirst].state < CYCLING && cells[swapSecond].state < MATCHED) {
                        swapTemp = cells[swapFirst].shape;
                        cells[swapFirst].shape = cells[swapSecond].shape;
                        cells[swapSecond].shape = swapTemp;
                    }
                    swapPending = 0;
                }
            }
            // cell movement
            if (swapState == SELECTED && moveTimer > 2){
                // A direction swaps only the shape ids of the selected cell and its
                // neighbour; the state flags stay where they are. The cursor follows the moved
                // shape, and swapFirst and swapSecond remember the pair for the undo check.
                if ((isKeyHeld(1) || isKeyHeld(50)) && cursorRow > 0) {
                    // A direction at the board edge swaps nothing but still ends the selection
                    // below.
                    swapTemp = cells[middle].shape;
                    cells[middle].shape = cells[up].shape;
                    cells[up].shape = swapTemp;
                    
                    if (cursorRow > 0) {
                        cursorRow -= blockSize;
                    }
                    swapFirst = middle;
                    swapSecond = up;
                    swapPending = 1;
                } else if ((isKeyHeld(6) || isKeyHeld(56)) && cursorRow < blockSize * maxCursorY) {
                    swapTemp = cells[middle].shape;
                    cells[middle].shape = cells[down].shape;
                    cells[down].shape = swapTemp;
                    
                    if (cursorRow < blockSize * maxCursorY) {
                        cursorRow += blockSize;
                    }
                    swapFirst = middle;
                    swapSecond = down;
                    swapPending = 1;
                } else if ((isKeyHeld(2) || isKeyHeld(52)) && cursorColumn > 0) {
                    swapTemp = cells[middle].shape;
                    cells[middle].shape = cells[left].shape;
                    cells[left].shape = swapTemp;
                    
                    if (cursorColumn > 0) {
                        cursorColumn -= blockSize;
                    }
                    swapFirst = middle;
                    swapSecond = left;
                    swapPending = 1;
                } else if ((isKeyHeld(5) || isKeyHeld(54)) && cursorColumn < blockSize * maxCursorX) {
                    swapTemp = cells[middle].shape;
                    cells[middle].shape = cells[right].shape;
                    cells[right].shape = swapTemp;
                    
                    if (cursorColumn < blockSize * maxCursorX) {
                        cursorColumn += blockSize;
                    }
                    swapFirst = middle;
                    swapSecond = right;
                    swapPending = 1;
                }
                // Any move key ends the selection, and a select key does once moveTimer is past 8.
                // middle was computed before the cursor moved, so it is the originally selected
                // cell that goes back to PLAIN.
                if (isKeyHeld(1)
                        || isKeyHeld(50)
                        || isKeyHeld(6)
                        || isKeyHeld(56)
                        || isKeyHeld(2)
                        || isKeyHeld(52)
                        || isKeyHeld(5)
                        || isKeyHeld(54)
                        || (isKeyHeld(8)
                        || isKeyHeld(53)) && moveTimer > 8) {
                    cells[middle].state = PLAIN;
                    swapState = PLAIN;
                    moveTimer = 0;
                }
            }
        }
        
        // restrict allowed move positions
        if (cursorRow < 1)  cursorRow = 0; 
        // These clamps bound cursorRow to 0..blockSize * 8, wider than the 0..blockSize * 7 the
        // keys allow.
        if (cursorRow > blockSize * 8 - 1) cursorRow = blockSize * 8; 
        // blinkTimer runs 0..20; values 11..20 draw the first cursor frame.
        blinkTimer++;
        if (blinkTimer > 20) {
            blinkTimer = 0;
        }
        
        // On 128-wide screens the cursor ignores scrollOffset and always blinks; on 176 it blinks
        // while choosing and stays solid while a cell is selected.
        if (boardWidth == 128) {
            if (blinkTimer > 10) {
                sprites[25].draw(boardOffsetX + cursorColumn - 2, boardOffsetY + cursorRow - 2, graphics);
            } else {
                sprites[26].draw(boardOffsetX + cursorColumn - 2, boardOffsetY + cursorRow - 2, graphics);
            }
        } else if (boardWidth == 176) {
                if (swapState == 1) {
                    if (blinkTimer > 10) {
                        sprites[25].draw(boardOffsetX + cursorColumn - 3, boardOffsetY + cursorRow - 3 - scrollOffset, graphics);
                    } else {
                        sprites[26].draw(boardOffsetX + cursorColumn - 3, boardOffsetY + cursorRow - 3 - scrollOffset, graphics);
                    }
                } else if (swapState == SELECTED) {
                    sprites[25].draw(boardOffsetX + cursorColumn - 3, boardOffsetY + cursorRow - 3 - scrollOffset, graphics);
                }
            
        }
    }
    // pattern to draw numbers
    public static final int digitPattern1[] = {0, 1, 0, 1, 1, 0, 0, 1, 0, 0, 1, 0, 1, 1, 1}; // 1
    public static final int digitPattern2[] = {1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1}; // 2
    public static final int digitPattern3[] = {1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1}; // 3
    public static final int digitPattern4[] = {1, 0, 1, 1, 0, 1, 1, 1, 1, 0, 0, 1, 0, 0, 1}; // 4
    public static final int digitPattern5[] = {1, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 1}; // 5
    public static final int digitPattern6[] = {1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1}; // 6
    public static final int digitPattern7[] = {1, 1, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1}; // 7
    public static final int digitPattern8[] = {1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1}; // 8
    public static final int digitPattern9[] = {1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1}; // 9
    public static final int digitPattern0[] = {1, 1, 1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1, 1, 1}; // 0

    /**
     * Draws value as two digits built from sprite 15 blocks: each pattern is a 3 by 5 grid read
     * row by row, index d at column d % 3 and row d / 3, 21 pixels apart. Tens go left of centre
     * and ones right, each pushed out by digitOffset so they slide in. Only 0..99 draws both
     * digits; for 100 or more the tens digit is skipped.
     */
    public final void drawNumber(int value) {
        for (int d = 0; d < 15; d++) {
            // value / 10 picks the tens pattern, so 4 draws a leading 0.
            if (((value) / 10 == 0) && (digitPattern0[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) - 64 + (d * 21 - digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) / 10 == 1) && (digitPattern1[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) - 64 + (d * 21 - digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) / 10 == 2) && (digitPattern2[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) - 64 + (d * 21 - digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) / 10 == 3) && (digitPattern3[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) - 64 + (d * 21 - digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) / 10 == 4) && (digitPattern4[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) - 64 + (d * 21 - digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) / 10 == 5) && (digitPattern5[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) - 64 + (d * 21 - digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) / 10 == 6) && (digitPattern6[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) - 64 + (d * 21 - digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) / 10 == 7) && (digitPattern7[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) - 64 + (d * 21 - digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) / 10 == 8) && (digitPattern8[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) - 64 + (d * 21 - digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) / 10 == 9) && (digitPattern9[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) - 64 + (d * 21 - digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            }
        }
        for (int d = 0; d < 15; d++) {
            // value - (value / 10) * 10 is value % 10.
            if (((value) - ((value) / 10) * 10 == 0) && (digitPattern0[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) + 2 + (d * 21 + digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) - ((value) / 10) * 10 == 1) && (digitPattern1[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) + 2 + (d * 21 + digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) - ((value) / 10) * 10 == 2) && (digitPattern2[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) + 2 + (d * 21 + digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) - ((value) / 10) * 10 == 3) && (digitPattern3[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) + 2 + (d * 21 + digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) - ((value) / 10) * 10 == 4) && (digitPattern4[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) + 2 + (d * 21 + digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) - ((value) / 10) * 10 == 5) && (digitPattern5[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) + 2 + (d * 21 + digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) - ((value) / 10) * 10 == 6) && (digitPattern6[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) + 2 + (d * 21 + digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) - ((value) / 10) * 10 == 7) && (digitPattern7[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) + 2 + (d * 21 + digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) - ((value) / 10) * 10 == 8) && (digitPattern8[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) + 2 + (d * 21 + digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            } else if (((value) - ((value) / 10) * 10 == 9) && (digitPattern9[d] == 1)) {
                sprites[15].draw((boardWidth >> 1) + 2 + (d * 21 + digitOffset) - (d / 3) * 63, (boardHeight >> 1) - 50 + (d / 3) * 21, graphics);
            }
        }
    }

    /**
     * Ends a game: a record switches straight to the banner, state 17, keeping the game sprites it
     * draws and playing track 6; otherwise the sprites are freed and the main menu opens with its
     * images and track 1.
     */
    public final void finishGame() {
        if (isNewRecord()) {
            gameState = 17;
            changeState(gameState);
            if (soundEnabled == 1) {
                canvas.sound.stopTrack(99);
                canvas.sound.playTrack(6);
            }
        } else {
            releaseGameSprites();
            gameState = 4; 
            changeState(gameState);

            loadMenuImages();
            if (soundEnabled == 1) {
                canvas.sound.stopTrack(99);
                canvas.sound.playTrack(1);
            }
        }
    }
}

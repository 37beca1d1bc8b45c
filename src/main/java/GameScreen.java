/*
 * Runs one play session of a maze chase game. update() is called once per frame: it fires the
 * timed tasks in settings.tasks that are due, then advances a numeric phase kept in
 * settings.state. paint() drains settings.events, a queue of byte codes that each redraw one piece
 * of the scene, so most methods change the display only by queueing codes. A separate number,
 * screenState, records which overlay setState built into menu and dialog, and onKeyPressed routes
 * keys by it. Loading the next level runs on another thread through run().
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run() can prepare the next level away from the frame loop; update
 * starts that thread when settings.state reaches 32.
 */
public class GameScreen implements BasicScreen, Runnable {
    private MsPacman midlet;
    private GameCanvas canvas;

    /**
     * While this or dialog is non-null and the phase is below 38, update skips all game logic and
     * paint repaints the whole scene beneath the overlay every frame.
     */
    public MenuOverlay menu;
    private TextBox infoBox;
    /**
     * Prompt drawn with the menu; setState places its bottom edge 3 pixels above y=80 and starts
     * the menu at y=83, so the two never overlap.
     */
    public TextBox dialog;

    /**
     * Counts frames of a held navigation key; it is set back to 0 whenever the selection moves.
     */
    private int repeatCount;
    /**
     * Holds the selection taken from the overlay that the last setState replaced, so a later call
     * with keepSelection can restore it.
     */
    private int menuCursor;

    /**
     * Overlay id set by setState, where -1 means no overlay; it is separate from settings.state
     * even where the numbers coincide, as with 32 and 38.
     */
    private int screenState = -1;
    private int previousState = -1;
    private int textScroll = 0;
    /**
     * True while setState swaps menu and dialog, so paint skips overlays that may be half built.
     */
    private boolean rebuilding = false;
    /**
     * When set during phase 3, the next update queues a full clear and redraw and then clears the
     * flag.
     */
    public boolean levelStarted = false;

    private Maze maze;
    public GameSettings settings;

    public int[] blinkFrames = new int[]{43, 44, 42, 43, 41};
    public int[] blinkFramesAlt = new int[]{51, 52, 50, 51, 49};

    private int[] palette = new int[]{16693399, 4373949, 15181122, 2171334, 15189702, 0};

    /**
     * Codes queued by resetEvents to rebuild the scene, in this order: maze first, then score,
     * level icons, sound and vibration icons, lives, the drawReady output and the timer.
     */
    private final byte[] cleanupEvents = new byte[]{0, 2, 1, 3, 4, 5, 10, 19, 29};
    /**
     * Set while the sprite drawn by event code 9 is on screen, so resetEvents queues it again
     * after a full repaint; a type-5 task clears it.
     */
    public boolean playerOneShown = false;
    /**
     * The same for the sprite drawn by code 8: a type-3 task sets it and a type-4 task clears it.
     */
    public boolean readyShown = false;
    public boolean fruitScoreShown = false;

    /**
     * Static text shown in the end-screen dialog; it is written just before the phase moves to 37
     * or 38 and read when setState(38) builds the dialog.
     */
    private static String message = "";
    /**
     * Chase animation on the end screen: pacmanX is the left edge of the player sprite, and ghostX
     * is the left edge of the lead ghost, with three more ghosts at 11-pixel steps to its left.
     */
    private int pacmanX = 0;
    private int ghostX = 0;
    /**
     * Kept in 0..9 by update; paint uses it mod 2 for ghost frames and mod 3 for player frames.
     */
    private int animFrame = 0;
    private boolean movingLeft = false;
    private int digitHeight = 0;
    private int digitWidth = 0;
    /**
     * Width of "." in font -1, used as the gap between the seconds digit and the tenths digit in
     * the timer.
     */
    private int digitSpacing = GameFont.measureWidth(-1, ".");
    private Font timerFont = GameFont.getFont(-1);
    /**
     * Static so it can be checked from outside; advanceLevel sets it while it reports loading
     * progress and clears it on exit.
     */
    public static boolean loading = false;

    /**
     * initMode 13 builds the screen without closing other players, reporting progress or starting
     * a level. Mode 9 starts a demo with one life. Any other mode starts a normal game with 5
     * lives in gameMode 2 and 3 otherwise. Exceptions are swallowed, so a failure leaves the
     * screen partly built.
     */
    public GameScreen(GameCanvas gameCanvas, int initMode) {
        try {
            canvas = gameCanvas;
            midlet = SystemData.midlet;
            if (initMode != 13) {
                canvas.onScreenEvent(0);
                SystemData.soundEngine.closeOtherPlayers(-1);
            }

            settings = SystemData.settings;
            if (initMode != 13) {
                maze = new Maze(this, 20);
            } else {
                maze = new Maze(this, 0);
            }

            // Images are loaded only when settings has none yet, so screens that share the same
            // GameSettings reuse them.
            if (settings.images == null) {
                SystemData.loadSpriteSet(2);
                settings.images = SystemData.loadImages(40);
            }

            if (initMode != 13) {
                maze.load(10);
            } else {
                maze.load(0);
            }

            if (initMode == 9) {
                settings.demo = true;
                settings.lives = 1;
                // startLevel's last report is the current GameCanvas.inputLocked plus this
                // argument. Passing 100 minus that value therefore makes the final report exactly
                // 100: inputLocked 30 gives an argument of 70 and a final report of 100.
                startLevel(100 - GameCanvas.inputLocked);
            } else if (initMode != 13) {
                settings.demo = false;
                if (settings.demo) {
                    settings.lives = 1;
                } else if (SystemData.gameMode == 2) {
                    settings.lives = 5;
                } else {
                    settings.lives = 3;
                }
                startLevel(100 - GameCanvas.inputLocked);
            }

            // Both codes go to the front, so code 12 (screen clear) ends up ahead of code 0
            // (maze); the later codes follow in queue order.
            queueEvent(0, true, null);
            queueEvent(12, true, null);
            queueEvent(2, false, null);
            queueEvent(1, false, null);
            queueEvent(3, false, null);
            queueEvent(4, false, null);
            queueEvent(5, false, null);
            queueEvent(10, false, null);
            queueEvent(19, false, null);
            queueEvent(29, false, null);

            // digitWidth covers the three 5-pixel digit cells of the timer plus its dot, and it is
            // the width drawTimer blanks before drawing.
            digitHeight = settings.images[57].getHeight();
            digitWidth = 15 + GameFont.measureWidth(0, ".");

            if (initMode != 13) {
                canvas.onScreenEvent(100);
            }
            // A demo advances only through the phase 9 that startLevel set; a normal game also
            // needs startRound's timed tasks and its countdown.
            if (initMode != 13 && !settings.demo) {
                startRound();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the thread that update starts in phase 32; advanceLevel moves the phase to 33 when
     * it completes, and update resumes normal work from there.
     */
    public void run() {
        try {
            advanceLevel();
        } catch (Exception e) {
        }
    }

    /**
     * Each unfrozen update checks the queued tasks; a due task goes to handleEvent and is then
     * removed.
     */
    public final void addTask(Task task) {
        settings.tasks.addElement(task);
    }

    /**
     * Applies one fired task. Type 0 advances settings.state by one, which is how every timed
     * phase steps forward. Types 4 and 5 erase the centre sprites of codes 8 and 9 by way of codes
     * 14 and 15, and clear their flags; type 3 redraws the code-8 sprite. Types 1, 2 and 8 queue
     * fruit and maze redraws, 7 clears bonusLife and redraws the lives, and 9 raises bonus. Any
     * other type does nothing.
     */
    private final void handleEvent(int type) {
        switch (type) {
            case 7:
                settings.bonusLife = false;
                queueEvent(10, false, null);
                break;
            case 5:
                queueEvent(15, false, null);
                playerOneShown = false;
                break;
            case 4:
                queueEvent(14, false, null);
                readyShown = false;
                if (settings.demo) {
                    // During a demo only a back label is offered; in a normal game the pause label
                    // appears once the centre sprite is erased.
                    canvas.setLabels(null, "Back");
                } else {
                    canvas.setLabels("Pause", null);
                }
                break;
            case 3:
                queueEvent(8, false, null);
                readyShown = true;
                break;
            case 2:
                queueEvent(17, false, null);
                break;
            case 1:
                settings.eatChain = 0;
                queueEvent(16, false, null);
                break;
            case 0:
                settings.state++;
                break;
            case 8:
                queueEvent(23, false, null);
                queueEvent(24, false, null);
                break;
            case 9:
                settings.bonus++;
                break;
        }
    }

    /**
     * Per-frame step. An open overlay pauses play. Otherwise due tasks fire, the current phase is
     * handled, and keys are read last.
     */
    public void update() {
        try {
            // Below phase 38, an overlay halts play: sound is stopped and only key input is
            // processed.
            if (settings.state < 38 && (menu != null || dialog != null)) {
                SystemData.soundEngine.stopSound();
                onKeyPressed(SystemData.pressedKeys);
                return;
            }

            if (settings.frozen) {
                SystemData.soundEngine.stopSound();
            } else {
                int i;
                // removeElementAt(i--) steps the index back so the task that slides into slot i is
                // not skipped; handleEvent never adds tasks, so the list only shrinks in this
                // loop.
                for (i = 0; i < settings.tasks.size(); ++i) {
                    Task task = (Task) settings.tasks.elementAt(i);
                    if (task.isDue(SystemData.frameTime)) {
                        handleEvent(task.getType());
                        settings.tasks.removeElementAt(i--);
                    }
                }

                // Phase 3 is live play, 4 settles the round, 6 handles a lost game, 9 and 33 set
                // up a round, 11 and 35 return to 3, 12 to 28 run a timed redraw sequence, 30
                // shows results, 32 and 36 load the next level, and 38 to 40 run the end screen.
                // Phases without a case simply wait for a type-0 task.
                switch (settings.state) {
                    case 3:
                        if (levelStarted) {
                            levelStarted = false;
                            queueEvent(12, true, null);
                            queueEvent(0, false, null);
                            resetEvents();
                            // maze.active chooses between code 19 (drawReady) and code 27
                            // (drawTitle).
                            queueEvent(maze.active ? 19 : 27, false, null);
                        }

                        if (settings.demo) {
                            queueEvent(11, false, null);
                        }

                        maze.update();
                        if (SystemData.soundEnabled) {
                            // While roundState.phase is 1 the clock stands still and the soft keys
                            // are hidden; lastTick is zeroed so counting restarts cleanly
                            // afterwards.
                            if (settings.roundState.phase == 1) {
                                settings.lastTick = 0L;
                                canvas.setLabels(null, null);
                                canvas.needsSoftKeyRepaint = true;
                            } else {
                                settings.now = System.currentTimeMillis();
                                // A gap of more than 500 ms since the last tick, such as time
                                // spent paused, is dropped: lastTick restarts and nothing is
                                // deducted. Ticks at 1000 and 1300 deduct 300, but a tick at 2000
                                // after one at 1000 deducts nothing.
                                if (settings.now - settings.lastTick > 500L) {
                                    settings.lastTick = 0L;
                                }

                                if (settings.lastTick == 0L) {
                                    settings.lastTick = System.currentTimeMillis();
                                } else {
                                    settings.timeLeft -= settings.now - settings.lastTick;
                                    settings.lastTick = settings.now;
                                }

                                queueEvent(29, false, null);
                                // When time runs out the phase jumps to 37, and a type-0 task
                                // later moves it to 38, where the end screen shows this message.
                                if (settings.timeLeft <= 0L) {
                                    SystemData.soundEngine.stopSound();
                                    canvas.setLabels(null, null);
                                    canvas.needsSoftKeyRepaint = true;
                                    settings.timeLeft = 0L;
                                    queueEvent(11, false, null);
                                    settings.state = 37;
                                    addTask(new Task(0, 2000));
                                    message = "Your time is up!";
                                }
                            }
                        }
                        break;
                    case 4:
                        finishLevel();
                        break;
                    case 6:
                        if (!SystemData.soundEnabled) {
                            // Without the soundEnabled flag, continuesUsed of 0, 1 or 2 opens the
                            // continue prompt and keeps the score in carriedScore. A fourth loss
                            // goes to canvas screen 0 with mode 8 and resets the count. The phase
                            // stays 6, but the prompt makes update return early.
                            if (SystemData.continuesUsed < 3) {
                                SystemData.carriedScore = settings.score;
                                setState(32, false);
                                ++SystemData.continuesUsed;
                            } else {
                                canvas.setScreen(0, 8);
                                SystemData.continuesUsed = 0;
                            }
                        } else {
                            settings.state = 38;
                            canvas.setLabels("Select", null);
                            message = "Game Over!";
                        }
                        break;
                    case 9:
                    case 33:
                        // startNewGame raises the phase to 10 or 34; its type-0 task then reaches
                        // 11 or 35, which the next case turns into 3.
                        startNewGame();
                        break;
                    case 11:
                    case 35:
                        settings.state = 3;
                        break;
                    case 12:
                        // startDeathSequence moves to 13, where labels are cleared every frame
                        // until a task reaches 14.
                        startDeathSequence();
                        break;
                    case 13:
                        canvas.clearLabels();
                        canvas.needsSoftKeyRepaint = true;
                        SystemData.soundEngine.stopSound();
                        break;
                    case 14:
                        canvas.clearLabels();
                        // From 14 onward, startRespawn and finishIntro alternate on even phases
                        // (14, 16, 18 up to 28), each queueing its redraws and a 200 task that
                        // steps past the odd phase between them; 28 leads on to 30.
                        startRespawn();
                        break;
                    case 16:
                    case 20:
                    case 24:
                    case 28:
                        finishIntro();
                        break;
                    case 18:
                    case 22:
                    case 26:
                        startRespawn();
                        break;
                    case 30:
                        showResults();
                        break;
                    case 32:
                        settings.state = 36;
                        (new Thread(this)).start();
                        break;
                    case 36:
                        return;
                    case 38:
                        // Builds the end-screen menu once and moves to 39; the fall-through into
                        // 40 and 39 starts the chase in the same frame.
                        setState(38, true);
                        canvas.setLabels("Select", null);
                        ++settings.state;
                        // falls through into the end-screen animation
                    case 40:
                        settings.state = 39;
                    case 39:
                        // Moving right, the group turns once ghostX passes 180, which puts the
                        // last ghost (at ghostX-33) beyond the 128-pixel width. Moving left, it
                        // turns once pacmanX drops below -9, when the 10-pixel player is fully off
                        // the left edge.
                        if (ghostX - 44 > 136) {
                            movingLeft = true;
                        } else if (pacmanX < -9) {
                            movingLeft = false;
                        }

                        if (movingLeft) {
                            ++animFrame;
                            ghostX -= 2;
                            // Moving left, the player trails 24 pixels behind the lead ghost;
                            // moving right, the lead ghost trails 24 pixels behind the player.
                            pacmanX = ghostX + 24;
                        } else {
                            ++animFrame;
                            pacmanX += 2;
                            ghostX = pacmanX - 24;
                        }

                        animFrame %= 10;
                }
            }

            // Keys are handled after the phase logic, so a key that opens an overlay takes effect
            // from the next frame.
            onKeyPressed(SystemData.pressedKeys);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the pause menu on return to a normal game in progress. It does nothing while
     * GameCanvas.inputLocked is non-negative, while an overlay is already shown, in a demo, in
     * phase 6 or in the end phases. Zeroing lastTick keeps the time away off the clock.
     */
    private final void refreshAfterResume() {
        try {
            if (GameCanvas.inputLocked >= 0 || menu != null || dialog != null) {
                return;
            }

            try {
                SystemData.soundEngine.stopSound();
                SystemData.soundEngine.cancelSound();
            } catch (Exception e) {
            }

            if (!settings.demo && settings.state < 38 && settings.state != 6) {
                settings.lastTick = 0L;
                resetEvents();
                SystemData.soundEngine.stopSound();
                SystemData.soundEngine.cancelSound();
                setState(27, false);
                settings.lastTick = 0L;
                canvas.syncReleasedKeys();
            }
        } catch (Throwable e) {
        }
    }

    public void resume() {
        refreshAfterResume();
    }

    public void pause() {
        try {
            if (GameCanvas.inputLocked >= 0) {
                return;
            }

            // A clear at the front followed by a full set of redraw codes makes the scene repaint
            // completely when play is shown again.
            queueEvent(12, true, null);
            resetEvents();
        } catch (Throwable e) {
        }
    }

    /**
     * Builds the overlay for newState and records it in screenState. menu and dialog are replaced
     * and soft labels chosen; when keepSelection is true, the selection saved by the previous call
     * is restored. The rebuilding flag brackets the work so paint never draws a half-built
     * overlay.
     */
    public void setState(int newState, boolean keepSelection) {
        rebuilding = true;

        try {
            // Leaving the pause menu from item 2 for help saves 2 in menuCursor; returning with
            // keepSelection true then selects item 2 again.
            int highlight = menuCursor;
            if (menu != null || dialog != null) {
                queueEvent(12, true, null);
                resetEvents();
                if (menu != null) {
                    menuCursor = menu.getSelectedIndex();
                }
            }

            previousState = screenState;
            screenState = newState;
            switch (newState) {
                case -1:
                    menu = null;
                    dialog = null;
                    // Demo offers only a back label; live play outside roundState phase 1 offers
                    // pause; otherwise both soft keys are blanked.
                    if (settings.demo) {
                        canvas.setLabels(null, "Back");
                    } else if (settings.state == 3 && settings.roundState.phase != 1) {
                        canvas.setLabels("Pause", null);
                    } else {
                        canvas.setLabels(null, null);
                        canvas.needsSoftKeyRepaint = true;
                    }
                    break;
                case 23:
                    String[] optionLabels = new String[]{
                            "SOUND     [*] <OFF>",
                            "VIBRATION [#] <OFF>"
                    };
                    int[] optionIcons = new int[]{2, 29};
                    menu = new MenuOverlay("OPTIONS", optionLabels, optionIcons, 0, false);
                    dialog = null;
                    int slot = 0;
                    String[] soundNames = new String[]{
                            "SOUND     [*]  <ON>",
                            "SOUND     [*] <OFF>"
                    };
                    // Each addOptions slot holds an ON and an OFF text, with choice 0 as ON, set
                    // from the current flag.
                    menu.addOptions(slot++, soundNames, SystemData.soundOn ? 0 : 1);
                    String[] vibrateNames = new String[]{
                            "VIBRATION [#]  <ON>",
                            "VIBRATION [#] <OFF>"
                    };
                    menu.addOptions(slot++, vibrateNames, SystemData.vibrateOn ? 0 : 1);
                    break;
                case 25:
                    String[] helpLabels = new String[]{
                            "INTRO",
                            "GOAL",
                            "RULES",
                            "CONTROLS",
                            "HINTS & TIPS",
                            "ABOUT"
                    };
                    int[] helpIcons = new int[]{0, 1, 3, 4, 6, 7};
                    menu = new MenuOverlay("HELP", helpLabels, helpIcons, 0, false);
                    dialog = null;
                    canvas.setLabels("Select", "Back");
                    break;
                case 26:
                    // Reads the help list's selection before menu is replaced; the index serves
                    // both helpTopics and SystemData.helpText.
                    int selected = menu.getSelectedIndex();
                    String[] helpTopics = new String[]{
                            "INTRO",
                            "GOAL",
                            "RULES",
                            "CONTROLS",
                            "HINTS & TIPS",
                            "ABOUT"
                    };
                    String[] paragraphs = SystemData.helpText[selected];
                    try {
                        if (helpTopics[selected].equals("ABOUT")) {
                            String internalVersion = midlet.getAppProperty("Internal-Version");
                            if (internalVersion != null) {
                                // Writes into the shared helpText array, so the version line stays
                                // for later visits; a null property leaves the text unchanged.
                                paragraphs[paragraphs.length - 1] = "<BR><BR>" + internalVersion;
                            }
                        }
                    } catch (Exception e) {
                    }

                    menu = new MenuOverlay("HELP_TEXT", null, null, 1, false);
                    menu.setOptions(helpTopics[selected], paragraphs);
                    dialog = null;
                    canvas.setLabels(null, "Back");
                    break;
                case 27:
                    String[] pauseLabels;
                    int[] pauseIcons;
                    // An extra first entry exists only when soundEnabled is true and
                    // vibrationEnabled is false; the phase-27 key handling shifts its indexes to
                    // match.
                    if (SystemData.soundEnabled) {
                        if (SystemData.vibrationEnabled) {
                            pauseLabels = new String[]{"RESUME", "OPTIONS", "HELP", "END GAME"};
                            pauseIcons = new int[]{8, 2, 3, 33};
                        } else {
                            pauseLabels = new String[]{"Buy Ms. PAC-MAN", "RESUME", "OPTIONS", "HELP", "END GAME"};
                            pauseIcons = new int[]{35, 8, 2, 3, 33};
                        }
                    } else {
                        pauseLabels = new String[]{"RESUME", "OPTIONS", "HELP", "END GAME"};
                        pauseIcons = new int[]{8, 2, 3, 33};
                    }

                    menu = new MenuOverlay("PAUSED", pauseLabels, pauseIcons, 0, false);
                    dialog = null;
                    canvas.setLabels("Select", "Back");
                    break;
                case 31:
                    String[] endLabels = new String[]{"NO", "YES"};
                    int[] endIcons = new int[]{10, 33};
                    menu = new MenuOverlay(null, endLabels, endIcons, 0, false);
                    dialog = new TextBox("END CURRENT GAME?");
                    dialog.y = 80 - dialog.height - 3;
                    menu.setOffsetY(83);
                    canvas.setLabels("Select", "Back");
                    break;
                case 32:
                    String[] continueLabels = new String[]{"YES", "NO"};
                    int[] continueIcons = new int[]{10, 33};
                    menu = new MenuOverlay(null, continueLabels, continueIcons, 0, false);
                    // With continuesUsed at 1 the prompt reads 2 remaining.
                    dialog = new TextBox("CONTINUE GAME? " + (3 - SystemData.continuesUsed) + " REMAINING.");
                    dialog.y = 80 - dialog.height - 3;
                    menu.setOffsetY(83);
                    canvas.setLabels("Select", null);
                    break;
                case 38:
                    // With vibrationEnabled false there are two entries, the first leading to
                    // midlet.openFullVersion(); otherwise there is only the return entry.
                    if (!SystemData.vibrationEnabled) {
                        String[] buyLabels = new String[]{"Buy", "Title"};
                        int[] buyIcons = new int[]{10, 33};
                        menu = new MenuOverlay(null, buyLabels, buyIcons, 0, false);
                        dialog = new TextBox(message + " Select [BUY] to go to the download page and get the full version of Ms. PAC-MAN!");
                    } else {
                        String[] titleLabels = new String[]{"Title"};
                        int[] titleIcons = new int[]{33};
                        menu = new MenuOverlay(null, titleLabels, titleIcons, 0, false);
                        dialog = new TextBox(message);
                    }

                    dialog.y = 80 - dialog.height - 3;
                    menu.setOffsetY(83);
                    canvas.setLabels("Select", null);
            }

            // Applied after the new menu exists, so the restored index refers to the new list.
            if (keepSelection && menu != null) {
                menu.selectItem(highlight);
            }
        } catch (Exception e) {
        }

        rebuilding = false;
    }

    /**
     * The index++ == selected checks map 0 to sound and 1 to vibration; any other value toggles
     * nothing. Each toggle queues a redraw of its status icon.
     */
    private void toggleOption(int selected) {
        int index = 0;

        try {
            if (index++ == selected) {
                SystemData.soundEngine.setSoundEnabled(!SystemData.soundOn);
                queueEvent(4, false, null);
            }

            if (index++ == selected) {
                SystemData.soundEngine.setVibrationEnabled(!SystemData.vibrateOn);
                queueEvent(5, false, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Front insertion puts the code at index 0, so two front inserts run in reverse order of the
     * calls; a payload is placed directly after its code.
     */
    public final void queueEvent(int type, boolean front, Object[] payload) {
        int pos = front ? 0 : settings.events.size();
        settings.events.insertElementAt(new Byte((byte) type), pos);
        if (payload != null) {
            settings.events.insertElementAt(payload, pos + 1);
        }
    }

    /**
     * Four modes, in priority order: a black panel while the next level loads, the help text page
     * alone, the end-screen chase with its overlay, and otherwise the queued scene codes followed
     * by any overlay.
     */
    public void paint(Graphics g) {
        if (settings == null) {
            return;
        }

        // Phases 32 and 36 cover the loading time with a fixed black panel.
        if (settings.state == 32 || settings.state == 36) {
            g.setClip(8, 13, 112, 124);
            g.setColor(0);
            g.fillRect(8, 13, 112, 124);
        } else if (screenState == 26 && menu != null && !rebuilding) {
            // The help page clears the whole screen and shows only the menu, with no game scene
            // behind it.
            if (infoBox != null || textScroll != 0) {
                textScroll = 0;
                infoBox = null;
            }

            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            menu.paint(g);
        } else if (settings.state >= 38) {
            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);

            int charY = 12;
            int drawX;
            if (movingLeft) {
                drawX = ghostX;

                for (int i = 0; i < 4; ++i) {
                    int clipX = drawX;
                    int clipW = 8;
                    // Left-edge clipping: the clip starts at 0 and shrinks by the amount the
                    // sprite hangs off the edge, so drawX -3 gives a 5-pixel clip and anything
                    // below -8 gives none.
                    if (drawX < 0) {
                        clipX = 0;
                        clipW = drawX < -8 ? 0 : drawX + 8;
                    }

                    g.setClip(clipX, charY, clipW, 8);
                    // The strip image is shifted 8 pixels left per frame, so the 8-wide clip shows
                    // frame animFrame%2; the player uses 10-pixel frames and animFrame%3.
                    g.drawImage(settings.images[6], drawX - animFrame % 2 * 8, charY + 4, Graphics.VCENTER | Graphics.LEFT);
                    drawX -= 11;
                }

                Image playerFrame = settings.images[37];
                int clipX = pacmanX;
                int clipW = 10;
                if (clipX < 0) {
                    clipX = 0;
                    clipW = pacmanX < -10 ? 0 : pacmanX + 10;
                }

                g.setClip(clipX, charY, clipW, 10);
                g.drawImage(playerFrame, pacmanX - animFrame % 3 * 10, charY + 5, Graphics.VCENTER | Graphics.LEFT);
                g.setClip(0, 0, 128, 160);
            } else {
                drawX = ghostX;

                for (int i = 0; i < 4; ++i) {
                    Image ghostImg;
                    // Moving right, each ghost uses its own image; moving left, all four use image
                    // 6.
                    switch (i) {
                        case 1:
                            ghostImg = settings.images[47];
                            break;
                        case 2:
                            ghostImg = settings.images[31];
                            break;
                        case 3:
                            ghostImg = settings.images[10];
                            break;
                        default:
                            ghostImg = settings.images[4];
                    }

                    int clipX = drawX;
                    int clipW = 8;
                    if (drawX < 0) {
                        clipX = 0;
                        clipW = drawX < -8 ? 0 : drawX + 8;
                    }

                    g.setClip(clipX, charY, clipW, 8);
                    g.drawImage(ghostImg, drawX - animFrame % 2 * 8, charY + 4, Graphics.VCENTER | Graphics.LEFT);
                    drawX -= 11;
                }

                Image playerImg = settings.images[38];
                int clipX = pacmanX;
                int clipW = 10;
                if (clipX < 0) {
                    clipX = 0;
                    clipW = pacmanX < -10 ? 0 : pacmanX + 10;
                }

                g.setClip(clipX, charY, clipW, 10);
                g.drawImage(playerImg, pacmanX - animFrame % 3 * 10, charY + 5, Graphics.VCENTER | Graphics.LEFT);
                g.setClip(0, 0, 128, 160);
            }

            if (menu != null && !rebuilding) {
                menu.paint(g);
            }
            if (dialog != null && !rebuilding) {
                dialog.paint(g);
            }
        } else {
            // While frozen or under an overlay, the screen is cleared and resetEvents requeues the
            // whole scene every frame, so it stays intact beneath the overlay.
            if (settings.frozen || menu != null || dialog != null) {
                levelStarted = false;
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                resetEvents();
            }

            // Drains every queued code in this frame, resetting the clip before each. A failing
            // draw is swallowed so the rest still run, and codes without a case are simply
            // dropped.
            while (settings.events.size() != 0) {
                g.setClip(0, 0, 128, 160);
                byte eventType = (Byte) settings.events.firstElement();
                settings.events.removeElementAt(0);

                try {
                    switch (eventType) {
                        case 0:
                            maze.paint(g);
                            break;
                        case 2:
                            drawScore(g);
                            break;
                        case 3:
                            drawLevelIcons(g);
                            break;
                        case 4:
                            if (!settings.demo) {
                                drawSoundIcon(g);
                            }
                            break;
                        case 5:
                            if (!settings.demo) {
                                drawVibrateIcon(g);
                            }
                            break;
                        case 6:
                            maze.drawPlayer(g, settings.playerX, settings.playerY, settings.playerDir);
                            break;
                        case 7:
                            settings.fruit.drawBonus(g);
                            break;
                        case 8:
                            drawSprite(g, 59, 64, 81, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case 9:
                            // Code 9 falls through, so the lives row is redrawn with its sprite.
                            drawSprite(g, 58, 64, 57, Graphics.TOP | Graphics.HCENTER);
                            // the lives row is redrawn as well
                        case 10:
                            drawLives(g);
                            break;
                        case 11:
                            drawSprite(g, 56, 64, 81, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case 12:
                            // Code 12 blanks the whole screen and, outside a demo, puts back the
                            // two status icons.
                            g.setClip(0, 0, 128, 160);
                            g.setColor(0);
                            g.fillRect(0, 0, 128, 160);
                            if (!settings.demo) {
                                drawSoundIcon(g);
                                drawVibrateIcon(g);
                            }
                            break;
                        case 14:
                            // Codes 14 and 15 repaint the maze under the centred sprites of codes
                            // 8 and 9, using the same rectangles at y 81 and 57.
                            int iconW = settings.images[59].getWidth();
                            int iconH = settings.images[59].getHeight();
                            maze.repaintArea(g, 64 - (iconW >> 1), 81, iconW, iconH);
                            break;
                        case 15:
                            iconW = settings.images[58].getWidth();
                            iconH = settings.images[58].getHeight();
                            maze.repaintArea(g, 64 - (iconW >> 1), 57, iconW, iconH);
                            break;
                        case 16:
                            settings.fruit.drawBounds(g);
                            break;
                        case 17:
                            settings.fruit.drawEaten(g);
                            break;
                        case 19:
                            maze.drawReady(g);
                            break;
                        case 20:
                            maze.drawGameOver(g);
                            break;
                        case 21:
                            maze.drawDots(g);
                            break;
                        case 22:
                            settings.fruit.drawFruit(g);
                            break;
                        case 23:
                            maze.drawLevelIntro(g);
                            break;
                        case 24:
                            maze.drawFlash(g);
                            break;
                        case 25:
                            maze.drawBanner(g);
                            break;
                        case 26:
                            maze.drawPause(g);
                            break;
                        case 27:
                            maze.drawTitle(g);
                            break;
                        case 29:
                            drawTimer(g);
                    }
                } catch (Throwable ignored) {
                }
            }

            g.setClip(0, 0, 128, 160);

            // Overlays are drawn after the scene so they sit on top.
            if (menu != null && !rebuilding) {
                menu.paint(g);
            }
            if (dialog != null && !rebuilding) {
                dialog.paint(g);
            }
        }
    }

    /**
     * Shows timeLeft as seconds and tenths in the top left, only when soundEnabled is set; the
     * cells are blanked first so shorter values leave no old digits.
     */
    private void drawTimer(Graphics g) {
        if (SystemData.soundEnabled) {
            g.setFont(timerFont);
            int startX = 18;
            int startY = 13 - digitHeight - 1;
            int labelY = 13 - g.getFont().getHeight();
            // Despite the names, these hold whole seconds and tenths: 12345 ms gives 12 and 3,
            // drawn as 12.3.
            int minutes = (int) (settings.timeLeft / 1000L);
            int seconds = (int) (settings.timeLeft % 1000L / 100L);
            g.setColor(0);
            g.fillRect(startX - 1, startY, digitWidth + 1, digitHeight);
            g.setColor(16777215);
            // The tens cell is drawn only from 10 seconds up; below that the fill leaves it black.
            if (minutes >= 10) {
                drawDigit(g, minutes / 10, startX, startY);
            }

            startX += 5;
            drawDigit(g, minutes % 10, startX, startY);
            startX += 5;
            int dotX = startX;
            drawDigit(g, seconds, startX + digitSpacing, startY);
            g.setColor(16777215);
            // labelY is 13 minus the font height and can be negative, so the clip is widened
            // upward to let the dot draw.
            g.setClip(0, -30, 128, 190);
            g.drawString(".", dotX + 1, labelY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawScore(Graphics g) {
        // Aligns the score digits so they end just above y=13, one pixel higher than the digit
        // height alone would give.
        int startY = 13 - settings.images[57].getHeight();
        drawNumber(g, 105, startY - 1, settings.score);
    }

    /**
     * Image 57 is a strip of 5-pixel digits; shifting it left by 5*digit shows one digit through
     * the clip, so digit 3 draws the image 15 pixels left of x.
     */
    private final void drawDigit(Graphics g, int digit, int x, int y) {
        int w = 5;
        int h = settings.images[57].getHeight();
        int offset = w * digit;
        g.setClip(x, y, w, h);
        g.setColor(0);
        g.fillRect(x, y, w, h - 1);
        g.drawImage(settings.images[57], x - offset, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws a fixed 0 at x, then the digits of value right to left, each 5 pixels further left. A
     * score of 250 at x=105 draws 0 at 105, then 0, 5 and 2 at 100, 95 and 90, showing 2500. A
     * value of 0 draws only the fixed digit.
     */
    private void drawNumber(Graphics g, int x, int y, int value) {
        int pos;
        int gap = -5;
        drawDigit(g, 0, x, y);

        for (pos = x + gap; value != 0; value /= 10) {
            int digit = value % 10;
            drawDigit(g, digit, pos, y);
            pos += gap;
        }
    }

    private final void drawLives(Graphics g) {
        if (!settings.demo) {
            g.setColor(0);
            g.setClip(0, 0, 128, 160);
            g.fillRect(17, 140, 51, 10);

            // Shows one icon fewer than lives, capped at 5, plus one while bonusLife is set.
            int lives = settings.lives - 1;
            if (lives > 5) {
                lives = 5;
            }

            if (settings.bonusLife) {
                ++lives;
            }

            Image life = settings.images[37];
            int w = 10;

            for (int i = 0; i < lives; ++i) {
                // Icon i sits at x = 17 + 10i; the image is drawn 10 pixels left of its clip, so
                // the second 10-pixel frame of image 37 shows.
                g.setClip((2 + i * 2) * 5 - 1 + 8, 140, 10, life.getHeight());
                g.drawImage(life, (2 + i * 2) * 5 - 1 + 8 - w, 140, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, 128, 160);
        }
    }

    /**
     * The stage is capped at 6 and up to six fruit icons are drawn from right to left. Stage 2
     * draws fruitTable rows 0 to 2 at x 110, 103 and 96; stage 9 draws rows 1 to 6.
     */
    private final void drawLevelIcons(Graphics g) {
        if (!settings.demo) {
            g.setColor(0);
            g.setClip(0, 0, 128, 160);
            g.fillRect(68, 140, 50, 8);
            short max = 5;
            short level = settings.stage;
            if (level >= 7) {
                level = 6;
            }

            int first = level - max;
            if (first < 0) {
                first = 0;
            }

            if (level < max) {
                max = level;
            }

            int col = 0;

            for (int i = 0; i <= max; ++i) {
                g.drawImage(settings.images[settings.fruit.fruitTable[first++][0]], 120 - (1 + col++) * 7 - 8 + 5, 140, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private final void drawSoundIcon(Graphics g) {
        int y = 145;
        g.setClip(0, 0, 128, 160);
        // Off is shown by blanking the icon's area rather than drawing an alternate image.
        if (SystemData.soundOn) {
            g.drawImage(settings.images[54], 0, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.fillRect(0, y, 5, 5);
        }
    }

    private final void drawVibrateIcon(Graphics g) {
        int y = 145;
        g.setClip(0, 0, 128, 160);
        if (SystemData.vibrateOn) {
            g.drawImage(settings.images[60], 121, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.fillRect(121, y, 7, 5);
        }
    }

    /**
     * Two key codes toggle sound and vibration from any screen. Navigation masks then move or
     * cycle the menu, and the remaining keys act by screenState. Synchronized because it is called
     * from update.
     */
    public synchronized void onKeyPressed(int keyCode) {
        try {
            if (keyCode == 262144) {
                toggleOption(0);
                if (screenState == 23) {
                    menu.setChoice(0, SystemData.soundOn ? 0 : 1);
                }

                queueEvent(4, false, null);
            }

            if (keyCode == 524288) {
                toggleOption(1);
                if (screenState == 23) {
                    menu.setChoice(1, SystemData.vibrateOn ? 0 : 1);
                }

                queueEvent(5, false, null);
            }

            if (menu != null) {
                // A new press always moves the selection. A held key keeps moving it only while
                // menu.isLocked() is true and repeatCount has not gone negative; each move resets
                // the count.
                if ((keyCode & 65538) == 0 && ((SystemData.heldKeys & 65538) == 0 || !menu.isLocked() || repeatCount++ < 0)) {
                    if ((keyCode & 1025) == 0 && ((SystemData.heldKeys & 1025) == 0 || !menu.isLocked() || repeatCount++ < 0)) {
                        // Left and right cycle the current choice; on the options screen that
                        // choice is applied at once and both status icons are queued.
                        if ((keyCode & 4100) != 0) {
                            menu.cycleChoice(-1);
                            if (screenState == 23) {
                                toggleOption(menu.getSelectedIndex());
                                queueEvent(4, false, null);
                                queueEvent(5, false, null);
                                if (menu.getSelectedIndex() == 0) {
                                    queueEvent(4, false, null);
                                } else {
                                    queueEvent(5, false, null);
                                }
                            }
                        } else if ((keyCode & 16392) != 0) {
                            menu.cycleChoice(1);
                            if (screenState == 23) {
                                toggleOption(menu.getSelectedIndex());
                                queueEvent(4, false, null);
                                queueEvent(5, false, null);
                                if (menu.getSelectedIndex() == 0) {
                                    queueEvent(4, false, null);
                                } else {
                                    queueEvent(5, false, null);
                                }
                            }
                        }
                    } else {
                        repeatCount = 0;
                        menu.moveSelection(-1);
                    }
                } else {
                    repeatCount = 0;
                    menu.moveSelection(1);
                }
            }

            int slot;
            switch (screenState) {
                case -1:
                    // A demo exits on a back key. A normal game opens the pause menu only during
                    // unfrozen live play outside roundState phase 1, first dropping any queued
                    // codes.
                    if (settings.demo && (keyCode & 192) != 0) {
                        canvas.setScreen(0, 8);
                    } else if (!settings.demo && (keyCode & 160) != 0 && !settings.frozen && settings.state == 3 && settings.roundState.phase != 1) {
                        settings.events.removeAllElements();
                        resetEvents();
                        SystemData.soundEngine.stopSound();
                        SystemData.soundEngine.cancelSound();
                        setState(27, false);
                        canvas.syncReleasedKeys();
                    }
                    break;
                case 23:
                    // On the options screen a select key advances the current option and applies
                    // it; back returns to the pause menu.
                    if ((keyCode & 1056800) != 0) {
                        menu.cycleChoice(1);
                        toggleOption(menu.getSelectedIndex());
                    } else if ((keyCode & 192) != 0) {
                        setState(27, true);
                    }
                    break;
                case 25:
                    if ((keyCode & 1048576) != 0 || (keyCode & 32) != 0) {
                        if (menu.getSelectedIndex() > -1) {
                            setState(26, false);
                        }
                    } else if ((keyCode & 192) != 0) {
                        setState(27, true);
                        // Returning from help selects the HELP entry, which is index 3 when the
                        // extra first pause entry exists and 2 otherwise.
                        if (SystemData.soundEnabled && !SystemData.vibrationEnabled) {
                            menu.selectItem(3);
                        } else {
                            menu.selectItem(2);
                        }
                    }
                    break;
                case 26:
                    if ((keyCode & 192) != 0) {
                        setState(25, true);
                    }
                    break;
                case 27:
                    if ((keyCode & 1056800) != 0) {
                        slot = 0;
                        // When the extra entry is absent, the first two tests short-circuit and
                        // slot stays 0, so index 0 is RESUME. When it is present, the third test
                        // uses slot 0: index 0 opens the full version, and RESUME moves to index
                        // 1.
                        if (!SystemData.soundEnabled || SystemData.vibrationEnabled || menu.getSelectedIndex() != slot++) {
                            if (menu.getSelectedIndex() == slot++) {
                                setState(-1, false);
                            } else if (menu.getSelectedIndex() == slot++) {
                                setState(23, false);
                            } else if (menu.getSelectedIndex() == slot++) {
                                setState(25, false);
                            } else if (menu.getSelectedIndex() == slot++) {
                                // With soundEnabled the end screen is entered at once; otherwise a
                                // confirmation is asked first.
                                if (SystemData.soundEnabled) {
                                    settings.state = 38;
                                    canvas.setLabels("Select", null);
                                    message = "Game Over!";
                                } else {
                                    setState(31, false);
                                }
                            }
                        } else {
                            midlet.openFullVersion();
                        }
                    } else if ((keyCode & 192) != 0) {
                        setState(-1, false);
                    }
                    break;
                case 31:
                    // Confirming index 1 saves the high score for the current gameMode when
                    // soundEnabled is false, then leaves to screen 0 with mode 8.
                    if ((keyCode & 1056800) != 0 && menu.getSelectedIndex() != 0) {
                        if (!SystemData.soundEnabled) {
                            switch (SystemData.gameMode) {
                                case 0:
                                    if (settings.score > SystemData.originalHighScore) {
                                        SystemData.originalHighScore = settings.score;
                                    }
                                    break;
                                case 1:
                                    if (settings.score > SystemData.normalHighScore) {
                                        SystemData.normalHighScore = settings.score;
                                    }
                                    break;
                                case 2:
                                    if (settings.score > SystemData.easyHighScore) {
                                        SystemData.easyHighScore = settings.score;
                                    }
                            }

                            SystemData.dataStorage.save();
                        }

                        canvas.setScreen(0, 8);
                    } else if ((keyCode & 1056800) == 0 && (keyCode & 192) == 0) {
                        break;
                    } else {
                        setState(27, true);
                    }
                    break;
                case 32:
                    if ((keyCode & 1056800) != 0 && menu.getSelectedIndex() == 0) {
                        // Continuing builds a fresh GameSettings at the current stage and switches
                        // to canvas screen 1.
                        SystemData.settings = new GameSettings(settings.stage);
                        canvas.setScreen(1, 0);
                        canvas.setLabels(null, null);
                    } else if ((keyCode & 1056800) != 0 && menu.getSelectedIndex() == 1) {
                        canvas.setScreen(0, 8);
                    }
                    break;
                case 38:
                    // With vibrationEnabled the only entry, index 0, leaves; otherwise index 0
                    // opens the full version and index 1 leaves.
                    if (SystemData.vibrationEnabled) {
                        if ((keyCode & 1056800) != 0 && menu.getSelectedIndex() == 0) {
                            canvas.setScreen(0, 8);
                        }
                    } else if ((keyCode & 1056800) != 0 && menu.getSelectedIndex() == 0) {
                        midlet.openFullVersion();
                    } else if ((keyCode & 1056800) != 0 && menu.getSelectedIndex() == 1) {
                        canvas.setScreen(0, 8);
                    }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the maze for the current stage and reports the load to the canvas in quarter steps,
     * then sets a demo to phase 9 or queues a normal game's opening scene.
     */
    private final void startLevel(int progress) {
        int startProgress = GameCanvas.inputLocked;
        maze.clearPellets();
        short stage = settings.stage;
        // maze.setLevel gets at most 19, so stage 25 loads level 19.
        if (stage >= 20) {
            stage = 19;
        }

        maze.setLevel(stage);
        canvas.onScreenEvent(GameCanvas.inputLocked + progress / 4);
        maze.setTable(settings.mazeIndex, 5);
        canvas.onScreenEvent(GameCanvas.inputLocked + progress / 4);
        maze.setTable(settings.mazeIndex, settings.mazeVariant);
        canvas.onScreenEvent(GameCanvas.inputLocked + progress / 4);
        maze.resetGhosts();
        queueEvent(10, false, null);
        if (settings.demo) {
            settings.state = 9;
        } else {
            maze.active = true;
            queueEvent(0, false, null);
            queueEvent(19, false, null);
            queueEvent(2, false, null);
            queueEvent(9, false, null);
            queueEvent(8, false, null);
            playerOneShown = true;
            readyShown = true;
            maze.setActive(false);
            // Resets the pellet mask to the same pattern used by startNewGame and showResults.
            settings.pelletMask = 1431655765;
            settings.ghosts[0].released = 1;
            queueEvent(3, false, null);
        }

        canvas.onScreenEvent(startProgress + progress);
    }

    /**
     * Queues the opening timers for a normal game: type 0 at 4500 advances the phase, and types 5,
     * 4, 7 and 8 remove the centre sprites and refresh lives and fruit. It counts and saves the
     * game start before moving the phase on.
     */
    private final void startRound() {
        addTask(new Task(0, 4500));
        addTask(new Task(5, 2500));
        addTask(new Task(4, 4500));
        addTask(new Task(7, 2500));
        addTask(new Task(8, 2500));
        // 30000 ms of play time; totalTime keeps the start value so showResults can work out the
        // elapsed time.
        settings.totalTime = settings.timeLeft = 30000L;
        ++SystemData.gamesStarted;
        SystemData.dataStorage.save();
        SystemData.soundEngine.requestSound(7);
        ++settings.state;
    }

    /**
     * Rebuilds the maze and queues the full scene for a new round, then moves phase 9 to 10 or 33
     * to 34. The type-0 task continues the sequence, and the type-4 task removes the code-8
     * sprite.
     */
    private void startNewGame() {
        maze.reset(true);
        maze.active = true;
        maze.setLevel(settings.cycle);
        maze.setTable(settings.mazeIndex, settings.mazeVariant);
        queueEvent(12, false, null);
        queueEvent(0, false, null);
        queueEvent(2, false, null);
        maze.clearPellets();
        maze.setLevel(settings.cycle);
        maze.clearMaze();
        maze.prepareRound();
        maze.setActive(false);
        settings.roundState.reset();
        settings.pelletMask = 1431655765;
        settings.ghosts[0].released = 1;
        queueEvent(3, false, null);
        queueEvent(19, false, null);
        queueEvent(8, false, null);
        readyShown = true;
        addTask(new Task(0, 2000));
        queueEvent(10, false, null);
        addTask(new Task(4, 2000));
        queueEvent(1, false, null);
        queueEvent(3, false, null);
        queueEvent(4, false, null);
        queueEvent(5, false, null);
        ++settings.state;
    }

    /**
     * Moves phase 12 to 13 and lets a type-0 task reach 14, keeping the sound silent in between.
     */
    private void startDeathSequence() {
        addTask(new Task(0, 2000));
        ++settings.state;
        SystemData.soundEngine.stopSound();
    }

    /**
     * Clears the maze after a won level. Without soundEnabled it goes on to the background load in
     * phase 32; with it, it shows the end screen with the clear time.
     */
    private void showResults() {
        maze.reset(true);
        maze.clearPellets();
        maze.clearMaze();
        maze.setActive(true);
        settings.pelletMask = 1431655765;
        if (!SystemData.soundEnabled) {
            queueEvent(3, false, null);
            settings.state = 32;
            if (settings.stage == 1 || settings.stage == 4 || settings.stage == 8 || settings.stage == 12 || settings.stage == 16) {
                // Stage 1 passes 10, stage 4 passes 11, and stages 8, 12 and 16 pass 12; settings
                // is stored in SystemData so the next screen can reach this game.
                int title = settings.stage == 1 ? 10 : (settings.stage == 4 ? 11 : 12);
                SystemData.settings = settings;
                canvas.setScreen(3, title);
            }
        } else {
            settings.state = 38;
            canvas.setLabels("Select", null);
            // totalTime 30000 and timeLeft 12345 leave 17655 ms, shown as "Clear time: 17.6.".
            message = "Clear time: " + (settings.totalTime - settings.timeLeft) / 1000L + "." + (settings.totalTime - settings.timeLeft) % 1000L / 100L + ".";
        }

    }

    /**
     * Moves to the next stage on the worker thread and resets per-level counters and tables,
     * ending in phase 33. Progress values 0 to 100 are reported only when GameCanvas.inputLocked
     * was negative on entry.
     */
    private void advanceLevel() {
        loading = false;
        // Stage 255 or above ends the run, sets victorySequence and returns to screen 0 with mode
        // 8.
        if (settings.stage >= 255) {
            SystemData.victorySequence = true;
            canvas.onScreenEvent(-1);
            canvas.setScreen(0, 8);
        } else {
            if (GameCanvas.inputLocked < 0) {
                loading = true;
                canvas.onScreenEvent(0);
            }

            settings.setStage((short) (settings.stage + 1));
            if (loading) {
                canvas.onScreenEvent(10);
            }

            // Finishing into stage 5 with unlockedLevels at 5 raises it to 6 and saves.
            if (!SystemData.soundEnabled && SystemData.unlockedLevels <= settings.stage) {
                SystemData.unlockedLevels = settings.stage + 1;
                SystemData.dataStorage.save();
            }

            if (loading) {
                canvas.onScreenEvent(20);
            }

            // cycle stops rising at 20.
            if (settings.cycle != 20) {
                ++settings.cycle;
            }

            maze.setLevel(0);
            if (loading) {
                canvas.onScreenEvent(30);
            }

            settings.firstFruitOut = false;
            settings.secondFruitOut = false;
            settings.countE = 0;
            settings.countF = 0;
            settings.countG = 0;
            settings.countH = 0;
            settings.levelDone = false;
            if (loading) {
                canvas.onScreenEvent(40);
            }

            maze.setTable(settings.mazeIndex, 5);
            if (loading) {
                canvas.onScreenEvent(60);
            }

            maze.setTable(settings.mazeIndex, settings.mazeVariant);
            if (loading) {
                canvas.onScreenEvent(80);
            }

            maze.spawnPlayer();
            // Phase 33 makes the next update call startNewGame.
            settings.state = 33;
            if (loading) {
                canvas.onScreenEvent(100);
            }

            loading = false;
        }
    }

    /**
     * Queues code 20 at the front and code 23 behind it, sets all four ghosts' mode and timer to
     * 0, and advances the phase, with a 200 task to step it again.
     */
    private void startRespawn() {
        queueEvent(20, true, null);
        queueEvent(23, false, null);
        addTask(new Task(0, 200));

        for (int i = 0; i < 4; ++i) {
            settings.ghosts[i].mode = 0;
            settings.ghosts[i].timer = 0;
        }

        ++settings.state;
    }

    /**
     * Queues code 21 at the front and code 23 behind it, then advances the phase the same way as
     * startRespawn.
     */
    private void finishIntro() {
        queueEvent(21, true, null);
        queueEvent(23, false, null);
        addTask(new Task(0, 200));
        ++settings.state;
    }

    /**
     * Settles the score and finishes the maze. With lives left, phase 9 starts another round.
     * Otherwise the high score for the current mode is saved when soundEnabled is false, the final
     * sprites are queued, and either phase 5 waits for a task to reach 6 or a demo leaves.
     */
    private void finishLevel() {
        settings.updateScore();
        settings.levelDone = true;
        maze.finish();
        resetEvents();
        if (settings.lives > 0) {
            settings.state = 9;
            canvas.restoreLabels();
        } else {
            canvas.setLabels(null, null);
            canvas.needsSoftKeyRepaint = true;
            int newBest = 0;

            if (!SystemData.soundEnabled) {
                switch (SystemData.gameMode) {
                    case 0:
                        if (settings.score > SystemData.originalHighScore) {
                            SystemData.originalHighScore = settings.score;
                            newBest = 1;
                        }
                        break;
                    case 1:
                        if (settings.score > SystemData.normalHighScore) {
                            SystemData.normalHighScore = settings.score;
                            newBest = 1;
                        }
                        break;
                    case 2:
                        if (settings.score > SystemData.easyHighScore) {
                            SystemData.easyHighScore = settings.score;
                            newBest = 1;
                        }
                }

                SystemData.dataStorage.save();
            }

            queueEvent(11, false, null);
            queueEvent(19, false, null);
            if (!settings.demo) {
                SystemData.soundEngine.stopSound();
                ++settings.state;
                addTask(new Task(0, 2000));
            } else {
                canvas.setScreen(0, 8);
            }
        }

    }

    /**
     * Draws one image by its index in settings.images.
     */
    private final void drawSprite(Graphics g, int id, int x, int y, int anchor) {
        g.drawImage(settings.images[id], x, y, anchor);
    }

    /**
     * Queues the fixed redraw codes, then the overlay sprites that are still meant to be visible.
     * paint uses it to rebuild the scene under overlays, and other methods use it after a clear.
     */
    private final void resetEvents() {
        for (int idx = 0; idx < cleanupEvents.length; ++idx) {
            queueEvent(cleanupEvents[idx], false, null);
        }

        if (playerOneShown) {
            queueEvent(9, false, null);
        } else {
            if (settings.state == 3) {
                queueEvent(23, false, null);
            }

            // Code 24 is queued except in phase 10 and during live play in roundState phase 1.
            if (settings.state != 10 && (settings.state != 3 || settings.roundState.phase != 1)) {
                queueEvent(24, false, null);
            }
        }

        if (readyShown) {
            queueEvent(8, false, null);
        }

        // In phase 5 the game-over sprite (code 11) is put back after each full redraw.
        if (settings.state == 5) {
            queueEvent(11, false, null);
        }

    }
}

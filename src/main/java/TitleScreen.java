/*
 * Runs the title sequence as a frame-driven state machine: a sound prompt, a timed intro logo
 * animation, a title page with a blinking prompt, a tree of menus, and a purchase-check state with
 * its result dialogs. Each frame, update advances the top state in stateValues[3] and its step in
 * stateValues[4], using SystemData.frameTime for timing. paint draws whatever that same state
 * calls for. handleKey routes keys by screenId and calls setScreen, which rebuilds the shared menu
 * and messageBox pair and sets the soft-key labels. Many choices read or write SystemData flags,
 * so the items shown and the actions taken change with those flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements BasicScreen, so the owning canvas drives it by calling update, paint, handleKey,
 * pause and resume.
 */
public class TitleScreen implements BasicScreen
{
    /**
     * Read from SystemData.midlet in the constructor; used for the purchase-check results, opening
     * links and shutting the application down.
     */
    private MsPacman midlet;
    /**
     * Provides the soft-key labels, the screen-switching calls and the stopped flag set before
     * exiting.
     */
    private GameCanvas canvas;

    //menu bar, menu item
    public MenuOverlay menu;

    //messagebox
    private TextBox messageBox, infoBox;

    //general
    private Image[] images = new Image[9];
    /**
     * Slot 3 holds the top state and slot 4 its step. Slot 5 holds the intro transition flags and
     * slot 6 the intro timer in ms. Slot 1 counts idle ms on the title page and slot 2 is the
     * blink timer.
     */
    private int[] stateValues = new int[7];
    /**
     * keyRepeatCount is reset whenever a held UP or DOWN moves the selection. savedMenuIndex keeps
     * the selection of the menu being left, so a later setScreen with override can restore it.
     */
    private int keyRepeatCount, savedMenuIndex;
    /**
     * -1 means no menu or dialog: the bare title page, or nothing at all in the MENU and INTRO
     * states.
     */
    private int screenId = -1, previousScreenId = -1;
    /**
     * Only ever reset to 0 when the help text view is painted.
     */
    private int textScroll = 0;
    /**
     * transitioning is true only while setScreen swaps menu and messageBox, and paint skips both
     * of them while it is set.
     */
    private boolean blinkOn = false, transitioning = false;

    //state codes
    private static final int FADE = 4, INTRO = 5, MENU = 6, PRESENTED_BY = 8, CPM = 14, DEBUG = 16, CHALLENGE = 17;

    //screen ids
    static final int MAIN_MENU = 21, NEW_GAME_MENU = 22,
    OPTION_MENU = 23, HIGH_SCORE_MENU = 24, HELP_MENU = 25, HELP_MENU_TEXT = 26,
    QUIT_MENU = 28, SOUND_MENU = 29, VICTORY_MENU = 30, VERIFYING_DIALOG = 34;

    //presented by transition flags
    static final int TRANSITION_START = 1, TRANSITION_SPRAY_A = 2, TRANSITION_SPRAY_B = 4, TRANSITION_NAMCO = 8;

    /**
     * Indexes into images. IMG_PRESENT1 to IMG_PRESENT5 are freed when the intro ends; the other
     * three are loaded for the title page.
     */
    static final int IMG_PRESENT1 = 0, IMG_PRESENT2 = 1, IMG_PRESENT3 = 2,
    IMG_PRESENT4 = 3, IMG_PRESENT5 = 4,
    IMG_TITLE = 5, IMG_NAMCO = 7, IMG_MSPACMAN = 8;

    /**
     * state 0 picks the starting state from SystemData.soundEnabled: FADE when it is false, or CPM
     * (the purchase check) when it is true. Any other value is used as the starting state
     * directly.
     */
    public TitleScreen(GameCanvas gameCanvas, int state) {
      try {
        canvas = gameCanvas;
        midlet = SystemData.midlet;

        // Starts with no menu, so the first setScreen call records -1 as the previous screen.
        screenId = -1;

        if (state == 0) {
          //default state
          if (!SystemData.soundEnabled) {
           stateValues[3] = FADE;
          }
          else {
            //verify the purchase first
            stateValues[3] = CPM;
          }
        }
        else {
         //override state if non-zero
         stateValues[3] = state;
        }

        //sub-state step
        stateValues[4] = 0;
      }
      catch(Exception e){}
    }

    //==============================================================================
    public void update() {
        try {
            // The top state selects the work done this frame. States change by writing slot 3 and
            // resetting slot 4 to 0, so the new state starts at its first step on the next frame.
            switch (stateValues[3]) {
                case FADE: {
                    // Clears the soft-key labels and passes straight to MENU on the next frame.
                    canvas.clearLabels();
                    stateValues[3] = MENU;
                    stateValues[4] = 0;
                    break;
                }

                case MENU: {
                    // Step 0 shows the sound prompt (SOUND_MENU). Step 1 waits while handleKey
                    // runs. Choosing YES or NO in the prompt sets step 2, which clears the screen
                    // and moves on to INTRO.
                    switch (stateValues[4]) {
                        case 0: {
                            setScreen(29, false);
                            stateValues[4] = 1;
                            break;
                        }

                        case 2: {
                            setScreen(-1, false);
                            stateValues[3] = INTRO;
                            stateValues[4] = 0;
                            break;
                        }
                    }

                    handleKey(SystemData.pressedKeys);
                    break;
                }

                // Step 0 has no break, so the images load and the timer starts in the same frame.
                // Step 1 accumulates frame time and sets transition flags that paint reads.
                case INTRO: {
                    switch (stateValues[4]) {
                        case 0: {
                            //load presented image
                            images[IMG_PRESENT1] = Image.createImage("/presentedby_brick.png");
                            images[IMG_PRESENT5] = Image.createImage("/presentedby_namco.png");
                            images[IMG_PRESENT4] = Image.createImage("/presentedby_pb.png");
                            images[IMG_PRESENT2] = Image.createImage("/presentedby_spray_a.png");
                            images[IMG_PRESENT3] = Image.createImage("/presentedby_spray_b.png");

                            // TRANSITION_START makes the background and logo show at once. The
                            // other flags are ORed in as the timer passes each mark.
                            stateValues[5] = TRANSITION_START;
                            stateValues[6] = 0;
                            stateValues[4] = 1;
                        }

                        case 1: {
                            //transition timer
                            stateValues[6] += SystemData.frameTime;

                            if(stateValues[6] >= 500) {
                                //show first spray frame
                                stateValues[5] |= TRANSITION_SPRAY_A;
                            }

                            if(stateValues[6] >= 700) {
                                //show second spray frame
                                stateValues[5] |= TRANSITION_SPRAY_B;
                            }

                            if(stateValues[6] >= 1000) {
                                //show namco logo
                                stateValues[5] |= TRANSITION_NAMCO;
                            }

                            // Step 1 keeps running until 3000 ms, and the text animation in paint
                            // runs during this time; then step 2 frees the intro images.
                            if(stateValues[6] >= 3000) {
                                //end of transition
                                stateValues[4] = 2;
                            }

                            break;
                        }

                        case 2: {
                            // Drops every intro image before the title images load in
                            // PRESENTED_BY. System.gc then asks for the memory back.
                            images[IMG_PRESENT1] =
                                images[IMG_PRESENT5] =
                                    images[IMG_PRESENT4] =
                                       images[IMG_PRESENT2] =
                                          images[IMG_PRESENT3] = null;
                            System.gc();
                            stateValues[3] = PRESENTED_BY;
                            stateValues[4] = 0;
                            break;
                        }
                    }
                    break;
                }

                case PRESENTED_BY: {
                    switch (stateValues[4]) {
                        // Step 0 loads the title page images and falls through to step 1 in the
                        // same frame. paint draws nothing while step 0 is current, because these
                        // images are still null then.
                        case 0: {
                            try {
                                images[IMG_TITLE] = Image.createImage("/title.png");
                                images[IMG_NAMCO] = Image.createImage("/namco.png");
                                images[IMG_MSPACMAN] = Image.createImage("/mspacman_small.png");
                            }
                            catch(Exception e){}

                            // After a victory, the title page opens straight into the
                            // congratulations box instead of the "Menu" soft-key prompt.
                            if (SystemData.victorySequence) {
                                setScreen(30, false);
                            }
                            else {
                                canvas.setLabels("Menu", null);
                            }

                            stateValues[4] = 1;
                        }

                        case 1: {
                            // The timers only run on the bare title page, with no menu and no
                            // message box. Opening a menu and backing out to -1 resets slot 1
                            // through setScreen.
                            if (menu == null && messageBox == null) {
                                stateValues[1] += SystemData.frameTime;
                                stateValues[2] += SystemData.frameTime;

                                // The prompt starts blinking after 2.5 s idle and then flips every
                                // 500 ms. For example, at 3000 ms idle with the blink timer at
                                // 500, blinkOn toggles and the blink timer restarts from 0.
                                if (stateValues[1] > 2500) {
                                    if (stateValues[2] >= 500) {
                                      blinkOn =  (blinkOn ? false : true);
                                      stateValues[2] = 0;
                                    }
                                }

                                // After 7.5 s idle, when soundEnabled is false, control passes to
                                // canvas screen 2. The condition is checked every frame while it
                                // holds, not just once.
                                if (stateValues[1] >= 7500 && !SystemData.soundEnabled) {
                                  canvas.setScreen(2, 0);
                                }
                            }
                          break;
                        }
                    }

                    // Keys only reach the menus once a soft-key label is set, which happens in
                    // step 0 through setLabels or setScreen.
                    if(canvas.hasLabels()) {
                       handleKey(SystemData.pressedKeys);
                    }

                  break;
                }

                case CPM: {
                  // change marks an outcome that leads back to FADE and the normal title flow. The
                  // expired and canceled results switch to CHALLENGE instead.
                  boolean change = false;

                  // Until the midlet reports done, the verifying dialog is set up again on every
                  // frame (in the else branch below). Once it is done, results[0] decides the
                  // outcome.
                  if (midlet.done) {
                      try {
                        // "valid" and "valid1" set different SystemData flags. "expired" and
                        // "canceled" open dialog 35 or 36 in the CHALLENGE state. Any other
                        // non-null text clears debugMode and hintsEnabled and continues to the
                        // title flow.
                        if(midlet.results[0] != null && !midlet.results[0].equals("null")) {
                           if(midlet.results[0].equals("valid")) {
                             SystemData.soundEnabled = false;
                             SystemData.hintsEnabled = true;
                             SystemData.debugMode = true;
                             change = true;
                           }
                           else if(midlet.results[0].equals("valid1")) {
                             SystemData.soundEnabled = false;
                             SystemData.cheatMode = true;
                             change = true;
                           }
                           else {
                               SystemData.debugMode = false;
                               SystemData.hintsEnabled = false;
                               if (midlet.results[0].equals("expired") || midlet.results[0].equals("canceled")) {
                                   stateValues[3] = CHALLENGE;
                                   setScreen(midlet.results[0].equals("expired") ? 35 : 36, false);
                               }
                               else {
                               change = true;
                               }
                           }
                        }
                        else if(SystemData.hintsEnabled) {
                           SystemData.soundEnabled = false;
                           SystemData.hintsEnabled = false;
                           change = true;
                        }
                        else if(SystemData.debugMode) {
                           SystemData.vibrationEnabled = true;
                           stateValues[3] = CHALLENGE;
                           setScreen(37, false);
                        }
                        else {
                           change = true;
                        }

                        if(change) {
                           // Clearing screenId and messageBox here removes the verifying dialog,
                           // since no later setScreen call clears it before FADE runs.
                           screenId=-1;
                           messageBox = null;
                           stateValues[3] = FADE;
                        }
                      // The flags are saved after every finished check, including the outcomes
                      // that show a dialog.
                      SystemData.dataStorage.save();
                    }
                    catch(Exception e){}
                  }
                  else {
                    setScreen(VERIFYING_DIALOG, false);
                  }
                  break;
                }

                case 15:
                // States 15 and DEBUG only pass keys on to handleKey; nothing in update changes
                // the state from here.
                case DEBUG: {
                  handleKey(SystemData.pressedKeys);
                  break;
                }

                case CHALLENGE: {
                  // Dialogs 35, 36 and 37 are handled in handleKey, which can move the state back
                  // to CPM or FADE.
                  handleKey(SystemData.pressedKeys);
                  break;
                }

                default:
                    break;
            }
        }
        catch (Exception e) {}
    }

    //==============================================================================
    public void paint(Graphics graphics)
    {
        try {
            // The whole screen is cleared to black every frame before the current state draws over
            // it.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            switch (stateValues[3]) {
                case INTRO: {
                    // The intro is laid out on a fixed 128x160 area, whatever the real screen
                    // size.
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);

                    if ((stateValues[5] & TRANSITION_START) != 0) {
                        // Tiles the first image in 5 rows and 3 columns. Rows sit at y = 12, 39,
                        // 66, 93 and 120, and columns at x = 0, 45 and 90.
                        for (int i = 0; i < 5; i++) {
                            int ypos = 12 + 27 * i;

                            for (int j = 0; j < 3; j++) {
                                graphics.drawImage(images[IMG_PRESENT1], 45 * j, ypos, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        graphics.drawImage(images[IMG_PRESENT4], 6, 25, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(images[IMG_PRESENT5], 6, 35, Graphics.TOP | Graphics.LEFT);
                    }

                    if ((stateValues[5] & TRANSITION_SPRAY_A) != 0) {
                        // Both spray frames are drawn at the same spot. Once both flags are set,
                        // the second frame is drawn over the first.
                        graphics.drawImage(images[IMG_PRESENT2], 19, 50, Graphics.TOP | Graphics.LEFT);
                    }

                    if ((stateValues[5] & TRANSITION_SPRAY_B) != 0) {
                        graphics.drawImage(images[IMG_PRESENT3], 19, 50, Graphics.TOP | Graphics.LEFT);
                    }

                    if ((stateValues[5] & TRANSITION_NAMCO) != 0) {
                        // elapsed counts ms since the 1000 ms mark. The first call's last argument
                        // grows with no upper limit; for example, at 2000 ms it is 1000*55/1800 =
                        // 30.
                        int elapsed = stateValues[6] - 1000;
                        GameFont.drawFrame(10, graphics, 26, 91, 5, elapsed * 55 / 1800);

                        // Only the second call is capped. With elapsed capped at 1000, its last
                        // argument stops at 35 from the 2000 ms mark until the intro ends at 3000
                        // ms.
                        if (elapsed > 1000) {
                            elapsed = 1000;
                        }

                        GameFont.drawFrame(10, graphics, 33, 91, 5, elapsed * 35 / 1000);
                    }
                    break;
                }

                case PRESENTED_BY: {
                    // Step 0 is where the title images load, so painting before update has run it
                    // would draw null images.
                    if (stateValues[4] == 0) {
                        return;
                    }

                    try {
                        //reset scroller
                        if (screenId == HELP_MENU_TEXT && menu != null && !transitioning) {
                            if ((infoBox != null) || this.textScroll != 0) {
                                this.textScroll = 0;
                                infoBox = null;
                            }

                            menu.paint(graphics);
                            return;
                        }
                        else {
                            // Splits the free height into three equal gaps around the images. For
                            // example, with a screen 160 high and image heights 10 (bottom), 40
                            // (title) and 50 (small): (160 - 10 - 2 - 40 - 50) / 3 = 19.
                            int space = (GameCanvas.screenHeight -
                                images[IMG_NAMCO].getHeight() - 2 -
                                    images[IMG_TITLE].getHeight() -
                                        images[IMG_MSPACMAN].getHeight()) / 3;

                            //calculate space, use fixed spacing if there is none left
                            int spacing = (space > 0) ? space : 3;
                            // The small image sits under the title with one gap above and one
                            // below the title. With the numbers above, it starts at y = 19 + 40 +
                            // 19 = 78.
                            int y = spacing + images[IMG_TITLE].getHeight() + spacing;

                            graphics.drawImage(images[IMG_MSPACMAN], GameCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);

                            y = spacing;
                            graphics.drawImage(images[IMG_TITLE], (GameCanvas.screenWidth - images[IMG_TITLE].getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);

                            // The bottom image is fixed 11 px above the screen's lower edge, so it
                            // does not use spacing. For a 160 px screen and a 10 px image, it
                            // starts at y = 139.
                            int namcoY = GameCanvas.screenHeight - (images[IMG_NAMCO].getHeight() + 10 + 1);
                            graphics.drawImage(images[IMG_NAMCO], (GameCanvas.screenWidth - images[IMG_NAMCO].getWidth()) / 2, namcoY, Graphics.TOP | Graphics.LEFT);

                            // draw message
                            if ((messageBox != null) && !transitioning) {
                                messageBox.paint(graphics);
                            }
                            else if (blinkOn) {
                                if (menu == null) {
                                    //put the press menu text above the namco logo
                                    if (GameFont.measureWidth(0, "PRESS MENU KEY TO START") < GameCanvas.screenWidth) {
                                       y =  namcoY - GameFont.getLineHeight(0) - 5;

                                       graphics.setColor(0);
                                       graphics.fillRect(0, y - 2, GameCanvas.screenWidth, GameFont.getLineHeight(0) + 4);
                                       GameFont.drawText(0, "PRESS MENU KEY TO START", graphics, GameCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    else{
                                       y =  namcoY - 2 * GameFont.getLineHeight(0) - 5;

                                       graphics.setColor(0);
                                       graphics.fillRect(0, y - GameFont.getLineHeight(0) - 2, GameCanvas.screenWidth, GameFont.getLineHeight(0) * 3 + 4);
                                       GameFont.drawText(0, "PRESS MENU KEY", graphics, GameCanvas.screenWidth / 2, y - GameFont.getLineHeight(0), Graphics.TOP | Graphics.HCENTER);
                                       GameFont.drawText(0, "TO START", graphics, GameCanvas.screenWidth / 2, y + GameFont.getLineHeight(0), Graphics.TOP | Graphics.HCENTER);
                                    }

                                }
                            }

                            // draw menu
                            if ((menu != null) && !transitioning) {
                                menu.paint(graphics);
                            }
                        }
                    }
                    catch(Exception e) {}

                    break;
                }

                case CPM: {
                   // The verifying dialog is drawn alone on the black background.
                   if ((messageBox != null) && !transitioning) {
                      messageBox.paint(graphics);
                   }

                   break;
                }
                default: break;
            }

            if ((menu != null) && !transitioning) {
                menu.paint(graphics);
            }

            if ((messageBox != null) && !transitioning) {
                messageBox.paint(graphics);
            }
        }
        catch(Exception e){}
    }
    //==============================================================================
    public synchronized void handleKey(int key)
    {
        try {
            //[*] and [#] toggle sound and vibration
            if((stateValues[3] == PRESENTED_BY)) {
              if(key == 0x00040000) {
                 applyOption(0);
                 if(screenId == OPTION_MENU) {
                    menu.setChoice(0, SystemData.soundOn ? 0 : 1);
                 }
              }
              if(key == 0x00080000) {
                 applyOption(1);
                 if(screenId == OPTION_MENU) {
                    menu.setChoice(1, SystemData.vibrateOn ? 0 : 1);
                 }
              }
            }

            // Navigation is handled here before the per-screen switch below, so every menu moves
            // the same way. While menu.isLocked() is true, a held UP or DOWN moves the selection
            // again on each call.
            if(menu != null) {
              // DOWN
              if((key & 0x10002)!=0 || ((SystemData.heldKeys & 0x10002)!=0 && menu.isLocked()&& (keyRepeatCount++>=0))) {
                  keyRepeatCount = 0;
                  menu.moveSelection(1);
              }
              // UP
              else if((key & 0x401)!=0 || ((SystemData.heldKeys & 0x401)!=0 && menu.isLocked()&& (keyRepeatCount++>=0))) {
                  keyRepeatCount = 0;
                  menu.moveSelection(-1);
              }
              // LEFT
              else if((key & 0x1004)!=0      ) {
                  menu.cycleChoice(-1);
                  //apply settings immediately
                  if(screenId == OPTION_MENU) {
                     applyOption(menu.getSelectedIndex());
                  }
              }
              // RIGHT
              else if((key & 0x4008)!=0) {
                  menu.cycleChoice(1);
                  //apply settings immediately
                  if(screenId == OPTION_MENU) {
                     applyOption(menu.getSelectedIndex());
                  }
              }
            }

            // The switch on screenId uses the same confirm mask (0x00102020) and back mask (0xc0)
            // on every screen.
            switch (screenId) {
                case -1: {
                   //press Menu key to enter menu
                   if (stateValues[3] == PRESENTED_BY) {
                     // On the bare title page, only this key opens the main menu. Without this
                     // check, keys would fall through to nothing.
                     if ((key & 0x20) != 0) {
                       setScreen( MAIN_MENU, false);
                     }
                     break;
                   }
                   break;
                }

                case MAIN_MENU: {
                    if ((key & 0x00102020) != 0) {
                        // index walks the main menu items in the same order setScreen builds them.
                        // An item that is hidden never increments index, because its flag test
                        // fails first. For example, when soundEnabled is false there is no buy
                        // item, so NEW GAME is index 0 and HIGH SCORE is index 2.
                        int index = 0;
                        // The buy item exists only when soundEnabled is set and vibrationEnabled
                        // is not, which matches the seven-item layout in setScreen.
                        if (SystemData.soundEnabled && !SystemData.vibrationEnabled)
                        if (menu.getSelectedIndex() == index++) {
                            //buy full version
                            midlet.openFullVersion();
                            break;
                        }

                        if (menu.getSelectedIndex() == index++) {
                            //new game
                            setScreen(NEW_GAME_MENU, false);
                            break;
                        }

                        if (menu.getSelectedIndex() == index++) {
                            //settings
                            setScreen(OPTION_MENU, false);
                            break;
                        }

                        if (!SystemData.soundEnabled && menu.getSelectedIndex() == index++) {
                            //high score
                            setScreen(HIGH_SCORE_MENU, false);
                            break;
                        }

                        if (menu.getSelectedIndex() == index++) {
                            //help
                            setScreen(HELP_MENU, false);
                            break;
                        }

                        if (menu.getSelectedIndex() == index++) {
                            //demo
                            midlet.openDemoUrl();
                            break;
                        }

                        if (MsPacman.hasMoreNamcoGames && menu.getSelectedIndex() == index++) {
                            //more games
                            setScreen(40, false);
                            break;
                        }

                        if (menu.getSelectedIndex() == index++) {
                            //quit
                            setScreen(QUIT_MENU, false);
                            break;
                        }

                        break;
                    }

                    // Backing out of the main menu restores the "Menu" soft-key prompt on the bare
                    // title page.
                    if ((key & 0xc0) != 0) {
                        //back
                        setScreen(-1, false);
                        canvas.setLabels("Menu", null);
                    }

                    break;
                }

                case NEW_GAME_MENU: {
                  if ((key & 0x00102020) != 0) {
                    // Item 0 is START; confirming any other item cycles its choice, just like
                    // pressing RIGHT.
                    if (menu.getSelectedIndex() == 0) {
                        canvas.setLabels(null, null);

                        if (!SystemData.soundEnabled) {
                          // The level choice is zero-based. For example, picking "LEVEL <3>"
                          // passes 2 to GameSettings.
                          SystemData.settings = new GameSettings(menu.getChoice(2));
                        }
                        else {
                          SystemData.settings = new GameSettings(0);
                        }

                        SystemData.continuesUsed = 0;

                        // Turns the mode choice into gameMode the opposite way from how setScreen
                        // set it up: choice 0 (EASY) gives 2 and choice 2 (ORIGINAL) gives 0.
                        SystemData.gameMode = (byte) (2 - menu.getChoice(1));

                        // The mode is saved before the game starts, so the next visit to this menu
                        // opens on the same mode.
                        SystemData.dataStorage.save();

                        canvas.setScreen(1, 0);
                    }
                    else {
                        // cycle the selected option
                        menu.cycleChoice(1);
                    }
                    break;
                  }

                  if ((key & 0xc0) != 0) {
                        // Backing out also stores the chosen mode, so a changed mode is kept even
                        // without starting a game.
                        SystemData.gameMode = (byte) (2 - menu.getChoice(1));

                        SystemData.dataStorage.save();

                        setScreen(MAIN_MENU, true);
                  }

                  break;
                }

                case OPTION_MENU: {
                    if ((key & 0x00102020) != 0) {
                        // cycle the selected option
                        menu.cycleChoice(1);
                        applyOption(menu.getSelectedIndex());
                        break;
                    }

                    if ((key & 0xc0) != 0) {
                        setScreen(MAIN_MENU, true);
                    }

                    break;
                }

                case HIGH_SCORE_MENU: {
                    if ((key & 0xc0) != 0) {
                        setScreen(MAIN_MENU, true);
                    }

                    break;
                }

                case HELP_MENU: {
                    if ((key & 0x00102020) != 0) {
                        // The help text screen reads the selected index when it is built, so the
                        // text shown is the one for this selection.
                        if (menu.getSelectedIndex() > -1) {
                            setScreen(HELP_MENU_TEXT, false);
                        }
                        break;
                    }

                    if ((key & 0xc0) != 0) {
                        setScreen(MAIN_MENU, true);
                        // Runs after the main menu is rebuilt and moves its selection to the
                        // fourth item.
                        menu.selectItem(3);
                    }

                    break;
                }

                case HELP_MENU_TEXT: {
                    if ((key & 0xc0) != 0) {
                        setScreen(HELP_MENU, true);
                    }

                    break;
                }

                case QUIT_MENU: {
                    // The items are {"NO", "YES"}, so only index 1 quits. NO, or back on either
                    // item, returns to the main menu with its old selection restored.
                    if (((key & 0x00102020) != 0) && (menu.getSelectedIndex() == 1)) {
                        canvas.stopped = true;
                        midlet.destroyApp(false);
                        midlet.notifyDestroyed();
                    }
                    else if((((key & 0x00102020) != 0) || ((key & 0xc0) != 0)) && (menu.getSelectedIndex() == 0)) {
                        setScreen(MAIN_MENU, true);
                    }
                    else if ((key & 0xc0) != 0) {
                        setScreen(MAIN_MENU, true);
                    }

                    break;
                }

                case SOUND_MENU: {
                    // Either answer sets the sound setting and asks update for step 2, which
                    // starts the intro.
                    if (((key & 0x00102020) != 0) && (menu.getSelectedIndex() == 0)) {
                        SystemData.soundEngine.setSoundEnabled(true);

                        setScreen(-1, false);
                        stateValues[4] = 2;
                    }
                    else if (((key & 0x00102020) != 0) && (menu.getSelectedIndex() == 1)) {
                        SystemData.soundEngine.setSoundEnabled(false);

                        setScreen(-1, false);
                        stateValues[4] = 2;
                    }

                    break;
                }

                case VICTORY_MENU: {
                    if ((key & 0x00102020) != 0) {
                        // The soft-key labels are cleared when leaving for canvas screen 3.
                        canvas.setScreen(3, 10);
                        canvas.setLabels(null, null);
                    }
                    break;
                }

                case 35:
                case 36: {
                  // Dialogs 35 and 36 share their items: "Renew" calls renewLicense and "Demo"
                  // shuts the application down.
                  if (((key & 0x00102020) != 0) && (menu.getSelectedIndex() == 0)) {
                      midlet.renewLicense();
                  }
                  else if (((key & 0x00102020) != 0) && (menu.getSelectedIndex() == 1)) {
                          canvas.stopped = true;
                          midlet.destroyApp(false);
                          midlet.notifyDestroyed();
                  }
                  break;
                }

                case 37: {
                   if (((key & 0x00102020) != 0) && (menu.getSelectedIndex() == 0)) {
                         // RETRY goes back to CPM first, shows the verifying dialog, resets the
                         // midlet state and starts its network thread. update then waits for
                         // midlet.done.
                         stateValues[3] = CPM;
                         setScreen(VERIFYING_DIALOG, false);
                         midlet.resetState(true);
                         midlet.startNetworkThread();
                   }
                   else if (((key & 0x00102020) != 0) && (menu.getSelectedIndex() == 1)) {
                         // DEMO resets the midlet state and returns to the normal title flow
                         // through FADE.
                         midlet.resetState(true);
                         setScreen(-1, false);
                         stateValues[3] = FADE;
                   }
                   break;
                }

                case 40: {
                    // The items are {"NO", "YES"}: YES opens the other games and NO returns to the
                    // main menu.
                    if (((key & 0x00102020) != 0) && (menu.getSelectedIndex() == 1)) {
                        midlet.openMoreGames();
                    }
                    else if((((key & 0x00102020) != 0) || ((key & 0xc0) != 0)) && (menu.getSelectedIndex() == 0)) {
                        setScreen(MAIN_MENU, true);
                    }

                    break;
                }
                default: break;
            }
        }
        catch (Exception e) {}
    }
    //==============================================================================
    public void pause()
    {
    }
    //==============================================================================
    public void resume()
    {
    }
    //==============================================================================
    public synchronized void setScreen(int screen, boolean override)
    {
        // Asking again for the dialog already shown (35, 36 or 37) changes nothing. This keeps the
        // current menu and selection from being rebuilt.
        if ((screenId == screen && screenId == 37) ||
            (screenId == screen && screenId == 36) ||
            (screenId == screen && screenId == 35))
                return;

        // Set first so paint skips menu and messageBox while they are being replaced. It is
        // cleared at the end, even if building the screen throws an exception.
        transitioning = true;

		try {
            // index keeps the selection saved when this menu was last left. savedMenuIndex then
            // takes the selection of the menu being left now. For example, leaving the main menu
            // from OPTIONS (index 2) and later going back with override makes index 2 again, so
            // OPTIONS is selected once more.
            int index = savedMenuIndex;

            if (menu != null) {
                savedMenuIndex = menu.getSelectedIndex();
            }

            previousScreenId = screenId;
            screenId = screen;

            switch (screen) {
                case -1: {
                    //clean all
                    menu = null;
                    messageBox = null;
                    canvas.setLabels(null, null);

                    // Resets the idle timer, so the 2.5 s wait before blinking and the 7.5 s
                    // timeout start over on the bare title page.
                    stateValues[1] = 0;
                    blinkOn = false;

                    break;
                }

                case MAIN_MENU: {
                    String[] data;
                    int[] code;

                    // The labels and their codes run in parallel, and their order must match the
                    // index checks in handleKey. Both layouts with soundEnabled set leave out HIGH
                    // SCORE, and only the layout without vibrationEnabled adds the buy item.
                    if (SystemData.soundEnabled) {
                       if(SystemData.vibrationEnabled) {
                         data = new String[] {"NEW GAME", "OPTIONS", "HELP", "Get PAC-MAN Demo", "MORE NAMCO GAMES", "QUIT"};
                         code = new int[] {8, 2, 3, 35, 7, 33};
                       }
                       else {
                         data = new String[] {"Buy Ms. PAC-MAN", "NEW GAME", "OPTIONS", "HELP", "Get PAC-MAN Demo", "MORE NAMCO GAMES", "QUIT"};
                         code = new int[] {35, 8, 2, 3, 35, 7, 33};
                       }

                    }
                    else {
                        data = new String[] {"NEW GAME", "OPTIONS", "HIGH SCORE", "HELP", "Get PAC-MAN Demo", "MORE NAMCO GAMES", "QUIT"};
                        code = new int[] {8, 2, 6, 3, 35, 7, 33};
                    }

                    // Copies every entry except the one with code 7 into arrays one shorter. For
                    // example, a seven-item layout becomes six items, with later items moving up
                    // by one.
                    if(!MsPacman.hasMoreNamcoGames) {
                    //remove more namco
                      String[] labels = new String[data.length - 1];
                      int[] codes = new int[code.length - 1];
                      int r=0;
                      for(int p=0; p<data.length; p++) {
                        if(code[p] != 7) {
                             labels[r]  = data[p];
                             codes[r] = code[p];
                             r++;
                        }
                      }

                      data = labels;
                      code = codes;
                    }

                    menu = new MenuOverlay("MAIN MENU", data, code, 0, false);
                    messageBox = null;

                    canvas.setLabels("Select", "Back");
                    break;
                }

                case NEW_GAME_MENU: {
                    String[] data, mode, level;
                    int[] code;

                    // Loads the saved game first, so gameMode and unlockedLevels are current
                    // before the choices are built.
                    SystemData.dataStorage.loadGame();

                    if (!SystemData.soundEnabled) {
                        data = new String[] {"START", "MODE <ORIGINAL>", "LEVEL      <999>"};
                        code = new int[] {10, 15, 18};

                        mode = new String[] {"MODE     <EASY>", "MODE   <NORMAL>", "MODE <ORIGINAL>"};
                        level = new String[] {"LEVEL      <1>"};
                        // The level list has one entry per unlocked level; for example, 3 gives
                        // <1>, <2> and <3>. When the count is 0, only <1> is offered.
                        if (SystemData.unlockedLevels > 0) {
                            level = new String[SystemData.unlockedLevels];

                            for (int i = 0; i < level.length; i++) {
                                level[i] = "LEVEL      <" + (i + 1) + ">";
                            }
                        }

                        menu = new MenuOverlay("NEW GAME", data, code, 0, false);
                        // The starting choice is 2 - gameMode, the reverse of the mapping used
                        // when START is confirmed.
                        menu.addOptions(1, mode, 2 - SystemData.gameMode);
                        menu.addOptions(2, level, 0);
                    }
                    else {
                        data = new String[] {"START", "MODE <ORIGINAL>"};
                        code = new int[] {10, 15};

                        mode = new String[] {"MODE     <EASY>", "MODE   <NORMAL>", "MODE <ORIGINAL>"};
                        menu = new MenuOverlay("NEW GAME", data, code, 0, false);
                        menu.addOptions(1, mode, 2 - SystemData.gameMode);
                    }

                    messageBox = null;
                    break;
                }

                case OPTION_MENU: {
                    // The row order here is what applyOption relies on: row 0 is sound and row 1
                    // is vibration.
                    String[] list = {"SOUND     [*] <OFF>", "VIBRATION [#] <OFF>"};
                    int[] code = {2, 29};

                    menu = new MenuOverlay("OPTIONS", list, code, 0, false);
                    messageBox = null;

                    int choice = 0;

                    String[] sound = new String[2];
                        sound[0] = "SOUND     [*]  <ON>";
                        sound[1] = "SOUND     [*] <OFF>";
                    // Choice 0 is ON, so a setting that is on opens as ON. This overrides the
                    // <OFF> text in the base labels.
                    menu.addOptions(choice++, sound, SystemData.soundOn ? 0 : 1);

                    String[] music = new String[2];
                        music[0] = "VIBRATION [#]  <ON>";
                        music[1] = "VIBRATION [#] <OFF>";
                    menu.addOptions(choice++, music, SystemData.vibrateOn ? 0 : 1);

                    break;
                }

                case HIGH_SCORE_MENU: {
                    // The stored scores are shown times 10; for example, a stored 1234 shows as
                    // 12340.
                    String[] list = {"EASY:     " + Integer.toString(SystemData.easyHighScore * 10),
                                     "NORMAL:   " + Integer.toString(SystemData.normalHighScore * 10),
                                     "ORIGINAL: " + Integer.toString(SystemData.originalHighScore * 10)};

                    int[] code = {-1, -1, -1};

                    menu = new MenuOverlay("HIGH SCORE", list, code, 0, false);
                    // The score table is disabled, so it can only be left with the back key.
                    menu.setEnabled(false);
                    messageBox = null;

                    canvas.setLabels(null, "Back");

                    break;
                }

                case HELP_MENU: {
                    String[] list = {"INTRO", "GOAL", "RULES", "CONTROLS",  "HINTS & TIPS", "ABOUT"};
                    int[] code = {0, 1, 3, 4, 6, 7};

                    menu = new MenuOverlay("HELP", list, code, 0, false);
                    messageBox = null;

                    canvas.setLabels("Select", "Back");

                    break;
                }

                case HELP_MENU_TEXT: {
                    // This reads the help menu's selection before menu is replaced below. Building
                    // this screen from any other screen would read the wrong menu.
                    int selection = menu.getSelectedIndex();
                    String[] list = {"INTRO", "GOAL", "RULES", "CONTROLS", "HINTS & TIPS", "ABOUT"};
                    // info is the shared array from SystemData.helpText, so the version line
                    // written into it also stays there for later visits.
                    String[] info = SystemData.helpText[selection];

                    try {
                      if(list[selection].equals("ABOUT")) {
                         String version = midlet.getAppProperty("Internal-Version");

                         if(version != null) {
                            String label = "<BR><BR>" + version;
                            info[info.length - 1] = label;
                         }
                      }
                    }
                    catch(Exception e){}

                    menu = new MenuOverlay("HELP_TEXT", null, null, 1, false);
                    menu.setOptions(list[selection], info);
                    messageBox = null;

                    canvas.setLabels(null, "Back");
                    break;
                }

                case QUIT_MENU: {
                    String[] list = {"NO", "YES"};
                    int[] code = {10, 33};

                    menu = new MenuOverlay(null, list, code, 0, false);
                    messageBox = new TextBox("QUIT THE GAME?");

                    // figure out x & y
                    int y = (160 - (messageBox.height + menu.height + 3 + 10))/2;
                    messageBox.y = y;
                    menu.setOffsetY(messageBox.y + messageBox.height + 3);
                    break;
                }

                case SOUND_MENU: {
                    String[] list = {"YES", "NO"};
                    int[] code = {2, 33};

                    menu = new MenuOverlay(null, list, code, 0, false);
                    // This prompt is built by the MENU state. Its answers are handled under
                    // SOUND_MENU in handleKey.
                    messageBox = new TextBox("START MS. PAC-MAN WITH SOUND?");

                    // figure out x & y
                    int y = (160 - (messageBox.height + menu.height + 3 + 10))/2;
                    messageBox.y = y;
                    menu.setOffsetY(messageBox.y + messageBox.height + 3);

                    canvas.setLabels("Select", null);
                    break;
                }

                case VICTORY_MENU: {
                    // No menu is built, so a confirm key in handleKey leaves this box.
                    messageBox = new TextBox("CONGRATULATIONS! YOU ARE A DOT-CHOMPING CHAMP. PLAY SOME MORE FOR A HIGHER SCORE.");
                    menu = null;

                    canvas.setLabels("Victory", null);
                    break;
                }

                case VERIFYING_DIALOG: {
                    // Has no menu or soft keys; the box only goes away when the CPM state
                    // finishes.
                    messageBox = new TextBox("Verifying Purchase ...");
                    menu = null;

                    canvas.setLabels(null, null);
                    break;
                }

                case 35: {
                    String[] list = {"Renew", "Demo"};
                    int[] code = {10, 33};

                    menu = new MenuOverlay(null, list, code, 0, false);
                    // results[1] is added to the message when present; otherwise the message ends
                    // after "on".
                    if(midlet.results[1] != null) {
                      messageBox = new TextBox("Sorry, your subscription expired on " + midlet.results[1]);
                    }
                    else {
                      messageBox = new TextBox("Sorry, your subscription expired on ");
                    }

                    // figure out x & y
                    int y = (160 - (messageBox.height + menu.height + 3 + 10))/2;
                    messageBox.y = y;
                    menu.setOffsetY(messageBox.y + messageBox.height + 3);

                    canvas.setLabels("Select", null);
                    break;
                }

                case 36: {
                  String[] list = {"Renew", "Demo"};
                  int[] code = {10, 33};

                  menu = new MenuOverlay(null, list, code, 0, false);
                  if(midlet.results[1] != null) {
                    messageBox = new TextBox("Sorry, your subscription was canceled on " + midlet.results[1]);
                  }
                  else {
                    messageBox = new TextBox("Sorry, your subscription was canceled on ");
                  }

                  // figure out x & y
                  int y = (160 - (messageBox.height + menu.height + 3 + 10))/2;
                  messageBox.y = y;
                  menu.setOffsetY(messageBox.y + messageBox.height + 3);

                  canvas.setLabels("Select", null);
                  break;
                }


                case 37: {
                  String[] list = {"RETRY", "DEMO"};
                  int[] code = {10, 33};

                  menu = new MenuOverlay(null, list, code, 0, false);
                  messageBox = new TextBox("Subscription verification requires network coverage. Please enjoy this demo until coverage returns.");

                  // figure out x & y
                  int y = (160 - (messageBox.height + menu.height + 3 + 10))/2;
                  messageBox.y = y;
                  menu.setOffsetY(messageBox.y + messageBox.height + 3);

                  canvas.setLabels("Select", null);
                  break;
                }

                case 40: {
                  String[] list = {"NO", "YES"};
                  int[] code = {10, 33};

                  menu = new MenuOverlay(null, list, code, 0, false);
                  messageBox = new TextBox("SELECTING MORE NAMCO GAMES WILL EXIT THE GAME.  DO YOU WANT TO CONTINUE?");

                  // figure out x & y
                  int y = (160 - (messageBox.height + menu.height + 3 + 10))/2;
                  messageBox.y = y;
                  menu.setOffsetY(messageBox.y + messageBox.height + 3);
                  break;
                }
                default: break;
            }

            // selectItem(0) first resets the selection, then the saved index is applied. This only
            // matters when returning to a menu with override set.
            if (override && menu != null) {
                menu.selectItem(0);
                menu.selectItem(index);
            }
		}
        catch (Exception e) {}

        transitioning = false;
    }
    //==============================================================================
    private void applyOption(int index) {
      try {
            // choice counts up with each test, so index 0 toggles sound and index 1 toggles
            // vibration. Any other index changes nothing.
            int choice = 0;
            if (choice++ == index) {
              // Each call flips the current SystemData value through the sound engine instead of
              // setting a fixed value.
              SystemData.soundEngine.setSoundEnabled(!SystemData.soundOn);
            }
            if (choice++ == index) {
              SystemData.soundEngine.setVibrationEnabled(!SystemData.vibrateOn);
            }
        }
        catch(Exception e) {}
    }
}

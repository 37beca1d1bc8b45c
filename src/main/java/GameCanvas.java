import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas managing screens, input, and the game loop.
 */
public class GameCanvas extends Canvas implements Runnable {
	public Display display;
	public BasicScreen currentScreen = null;
	private int nextScreenId;
	private int nextScreenArg;
	// ---------------------------------------------------------------------
	// Screen transition state
	// ---------------------------------------------------------------------
	private boolean transitioning = false;
	// ---------------------------------------------------------------------
	// Lifecycle flags
	// ---------------------------------------------------------------------
	public boolean stopped = false;
	/**
	 * A negative value means unlocked. Any value of 0 or more drops key events, skips screen
	 * updates and makes the loop sleep 250 ms. paint() resets it to -1.
	 */
	public static int inputLocked = -1;
	private boolean paused = false;
	private boolean firstPaint = true;
	public boolean bottomDirty = false;
	// ---------------------------------------------------------------------
	// Dimensions
	// ---------------------------------------------------------------------
	public static int screenWidth = 128;
	public static int screenHeight = 160;
	// ---------------------------------------------------------------------
	// Input
	// ---------------------------------------------------------------------
	private int pressedKeys;
	private int releasedKeys; // keys just released this frame (cleared each update)
	private String leftLabel;
	private String rightLabel;
	private String savedLeftLabel = null;
	private String savedRightLabel = null;
	public boolean needsSoftKeyRepaint = false;
	
	// ---------------------------------------------------------------------
	/**
	 * Creates the full-screen canvas and requests the first screen.
	 */
	public GameCanvas() {
		try {
			GameCanvas.screenWidth = 128;
			GameCanvas.screenHeight = 160;
			setFullScreenMode(true);
			SystemData.gameFont = new GameFont();

			display = Display.getDisplay(SystemData.midlet);
			setScreen(0, 0);
			display.setCurrent(this);
		} catch (Throwable t) {
		}
	}
	
	// ---------------------------------------------------------------------
	/**
	 * Returns a bitmask for the given J2ME key code, or 0 if unrecognized.
	 */
	private int mapKey(int keyCode) {
		// Returns single bits that are ORed into the key masks. The negative codes are device key
		// codes matched alongside the Canvas constants.
		switch (keyCode) {
		case -7:
		case 10000002:
			return 64;

		case -6:
		case 10000001:
			return 32;

		case -5:
		case Canvas.FIRE:
			return 1048576;

		case -4:
		case Canvas.RIGHT:
			return 8;

		case -3:
		case Canvas.LEFT:
			return 4;

		case -2:
		case Canvas.DOWN:
			return 2;

		case -1:
		case Canvas.UP:
			return 1;

		case Canvas.KEY_POUND:
			return 524288;
		case Canvas.KEY_STAR:
			return 262144;
		case Canvas.KEY_NUM0:
			return 256; 
		case Canvas.KEY_NUM1:
			return 512; 
		case Canvas.KEY_NUM2:
			return 1024;
		case Canvas.KEY_NUM3:
			return 2048;
		case Canvas.KEY_NUM4:
			return 4096;
		case Canvas.KEY_NUM5:
			// 1056768 is 1048576 | 8192, so key 5 sets the fire bit as well as its own bit.
			return 1056768;
		case Canvas.KEY_NUM6:
			return 16384;
		case Canvas.KEY_NUM7:
			return 32768;
		case Canvas.KEY_NUM8:
			return 65536;
		case Canvas.KEY_NUM9:
			return 131072;
		}
		// Zero leaves the masks unchanged when ORed in.
		return 0;
	}

	/**
	 * Records a key press, ignoring input while the screen is locked.
	 */
	public synchronized void keyPressed(int keyCode) {
		// Synchronized with the consume block in updateFrame, so edges collected between frames
		// are handed over as a whole.
		if (inputLocked >= 0)
			return;
		int mapped = mapKey(keyCode);
		if (mapped >= 0)
			pressedKeys |= mapped;
	}

	/**
	 * Records a key release, ignoring input while the screen is locked.
	 */
	public synchronized void keyReleased(int keyCode) {
		if (inputLocked >= 0)
			return;
		int mapped = mapKey(keyCode);
		if (mapped >= 0)
			releasedKeys |= mapped;
	}

	/**
	 * Marks every key currently held as released.
	 */
	public void syncReleasedKeys() {
		// Sets a release edge for every held bit, so the next frame drops all of them from
		// heldKeys.
		for (int i = 0; i < 32; i++) {
			if ((SystemData.heldKeys & (1 << i)) != 0) {
				releasedKeys |= (1 << i);
			}
		}
	}

	// ---------------------------------------------------------------------
	// Frame timing: 60 ms per frame
	// ---------------------------------------------------------------------
	/**
	 * Game loop with frame rate limiting.
	 */
	public void run() {
		while (!stopped) {
			long startTime = System.currentTimeMillis();

			// Update game logic
			updateFrame();

			// Repaint and service the repaint queue synchronously
			repaint();
			serviceRepaints(); // force paint() to complete before we decide to sleep

			// Sleep for the rest of the frame, longer while the screen is locked.
			long sleepTime = 60 - (int) (System.currentTimeMillis() - startTime);
			// A frame that already took 60 ms or more gets no sleep, even while locked.
			if (sleepTime > 0) {
				try {
					if (inputLocked >= 0) {
						Thread.sleep(250);
					} else {
						Thread.sleep(sleepTime);
					}
				} catch (Exception e) {
				}
			}
			// frameTime includes the sleep, so it is about 60 ms in steady state. A frame of 500
			// ms or more makes updateFrame skip the screen update.
			SystemData.frameTime = System.currentTimeMillis() - startTime;
		}
		try {
			Thread.currentThread().join();
		} catch (Exception e) {
		}
	}

	public void onScreenEvent(int event) {
	}

	// ---------------------------------------------------------------------
	/**
	 * Per-frame logic: pause check, screen transitions and input processing. Catches all exceptions to prevent crashing the game loop.
	 */
	private void updateFrame() {
		try {

			// --- Pause state management ---
			// Pause the midlet while the canvas is not shown and resume it once
			// the canvas is shown again.
			if (!isShown() && !paused) {
				SystemData.midlet.pauseApp();
				paused = true;
			} else if (isShown() && paused) {
				SystemData.midlet.startApp();
				paused = false;
			}

			// --- Handle pending screen transition ---
			if (nextScreenId >= 0 && !transitioning) {
				switchScreen();
			} else {

				// --- Consume input ---
				// pressedKeys = newly-pressed bits snapshot; heldKeys = held bits.
				synchronized (this) {
					SystemData.pressedKeys = pressedKeys;
					// Presses are added before releases are removed. A key tapped within one frame
					// shows in pressedKeys for that frame but is not left held.
					SystemData.heldKeys |= pressedKeys; // add fresh presses to held bits
					SystemData.heldKeys &= ~releasedKeys; // remove keys released this frame
					pressedKeys = 0; // reset press edges for next frame
					releasedKeys = 0; // reset release edges for next frame
				}

				// --- Update current screen (logic only, no drawing here) ---
				// Skipped while paused, after a frame of 500 ms or more, or while
				// the screen is locked.
				if (!SystemData.paused && SystemData.frameTime < 500 && currentScreen != null && inputLocked < 0) {
					currentScreen.update();
				}
			}
		} catch (Exception e) {
			// Ignore errors in updates
		}
	}

	// ---------------------------------------------------------------------
	// Paint  called by serviceRepaints() from run() and directly by repaint()
	// ---------------------------------------------------------------------
	/**
	 * Renders the current screen and softkey labels.
	 */
	public void paint(Graphics g) 
	{
		try 
		{
			// The first paint blacks out the canvas, including 30 px below screenHeight.
			if (firstPaint) {
				g.setColor(0);
				g.setClip(0, 0, screenWidth, screenHeight+30);
				g.fillRect(0, 0, screenWidth, screenHeight+30);
				firstPaint = false;
			}
			if (bottomDirty) {
				g.setColor(0);
				g.setClip(0, 0, screenWidth, screenHeight+20);
				g.fillRect(0, 0, screenWidth, screenHeight+20);
				bottomDirty = false;
			}

			// the screen lock is released on every paint
			inputLocked = -1;

			if (currentScreen != null && inputLocked < 0) {
				try {
					// Clear the area below the screen before the screen paints itself.
					g.fillRect(0, screenHeight, screenWidth, 30);
					currentScreen.paint(g);
				} catch (Throwable t) {
				}
			}
		} catch (Exception e) {
			// Ignore errors in paint
		}
		// Clear the soft-key area when requested, then draw the labels on top
		// of the canvas content while a screen is active and not locked.
		if (needsSoftKeyRepaint) {
			needsSoftKeyRepaint = false;
			clearSoftKeys(g);
		}
		
		if (currentScreen != null
				&& inputLocked < 0) {
			// Labels are drawn after the screen so they sit on top of it.
			drawSoftKeys(g);
		}
	}

	// ---------------------------------------------------------------------
	// Soft-key label system
	// ---------------------------------------------------------------------

	/** Returns true if any soft-key labels are currently active. */
	public boolean hasLabels() {
		return leftLabel != null || rightLabel != null;
	}
	
	public void restoreLabels() {
		setLabels(savedLeftLabel, savedRightLabel);
	}

	public void clearLabels() {
		setLabels(null, null);
	}

	public void setLabels(String leftLabel, String rightLabel) {
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
	}

	// ---------------------------------------------------------------------
	// Screen management
	// ---------------------------------------------------------------------

	/** Requests a deferred screen switch with an optional argument. */
	public synchronized void setScreen(int screenId, int arg) {
		// Screen 0 with argument 8 resets the counter and clears the
		// running game's intro flag.
		if (screenId == 0 && arg == 8) {
			SystemData.carriedScore = 0;
			if (currentScreen instanceof GameScreen) {
				((GameScreen) currentScreen).settings.introPending = false;
			}
		}
		// The switch happens on the next updateFrame, not here.
		this.nextScreenId = screenId;
		this.nextScreenArg = arg;
	}

	private void switchScreen() 
	{
    	// Keys and labels are cleared so nothing from the old screen carries over.
    	SystemData.pressedKeys = 0;
    	SystemData.heldKeys = 0;
		clearLabels();
		// The old screen is dropped and collected first, so its memory can be reclaimed before the
		// new screen is allocated.
		currentScreen = null;
		System.gc();
		try {
			// An unknown id leaves currentScreen null.
			switch (nextScreenId) {
			case 0:
				currentScreen = new TitleScreen(this, nextScreenArg);
				break;
			case 1:
				currentScreen = new GameScreen(this, nextScreenArg);
				break;
			case 2:
				currentScreen = new AttractScreen(this);
				break;
			case 3:
				currentScreen = new CoffeebreakScreen(this, nextScreenArg);
				break;
			}
			GameCanvas.screenWidth = 128;
			GameCanvas.screenHeight = 160;
		} 
		catch (Throwable t) 
		{
			// If construction throws, currentScreen stays null.
			System.gc();
		}
		// -1 marks that no switch is pending.
		nextScreenId = -1;
		nextScreenArg = 0;
		transitioning = false;
	}

	// ---------------------------------------------------------------------
	// Pause / resume
	// ---------------------------------------------------------------------

	// ---------------------------------------------------------------------
	/**
	 * Pauses game and stops sounds when the canvas loses focus (phone call, etc.).
	 */
	public void pauseGame() {
		SystemData.paused = true;
		// Key state is cleared so keys held at the interruption do not act after resuming.
		SystemData.pressedKeys = 0;
		SystemData.heldKeys = 0;
		try {
			if (SystemData.soundEngine != null) {
				SystemData.soundEngine.stopSound();
			}
			if (currentScreen != null) {
				currentScreen.pause();
			}
		} catch (Throwable t) {
		}
	}

	// ---------------------------------------------------------------------
	/**
	 * Resumes the game and schedules a repaint.
	 */
	public void resumeGame() 
	{
		SystemData.paused = false;
		try {
			// Release keys still held from before the pause
			syncReleasedKeys();
			if (currentScreen != null) {
				currentScreen.resume();
			}
			// Repaint the canvas synchronously.
			repaint();
			serviceRepaints();
		} catch (Exception e) {
		}
	}

	// ---------------------------------------------------------------------
	// MIDP notify overrides
	// ---------------------------------------------------------------------
	/**
	 * Called by the J2ME runtime when the canvas is hidden. Pauses the game.
	 */
	public void hideNotify() {
		try {
			pauseGame();
		} catch (Throwable t) {
		}
	}

	/**
	 * Called by the J2ME runtime when the canvas is shown again. Resumes the game.
	 */
	public void showNotify() {
		try {
			resumeGame();
		} catch (Throwable t) {
		}
	}
	// ---------------------------------------------------------------------
	// Soft-key rendering
	// ---------------------------------------------------------------------

	/**
	 * Draws left/right soft-key labels at the bottom of the screen if active.
	 */
	private final void drawSoftKeys(Graphics g) 
	{
		String left = leftLabel;
		String right = rightLabel;
		final int fontHeight = 8;
		g.setColor(0x000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		// The label strip is 10 px tall (font height 8 plus 2) at the bottom.
		g.fillRect(0, getHeight() - (fontHeight+2), screenWidth, fontHeight+2);
		
		// ---- Left label - bottom-left ----
		if (left != null) 
		{
			// Labels sit 1 px in from the edges and are bottom-anchored at screenHeight - 1.
			GameFont.drawText(0, left, g, 1, screenHeight - 1, Graphics.BOTTOM	| Graphics.LEFT);
		}

		// ---- Right label - bottom-right ----
		if (right != null) 
		{
			GameFont.drawText(0, right, g, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Clears the soft-key area without redrawing labels.
	 */
	private final void clearSoftKeys(Graphics g)
	{
		g.setColor(0x000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		// This is the same 10 px strip that drawSoftKeys fills.
		g.fillRect(0, screenHeight - 10, screenWidth, 10);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
}

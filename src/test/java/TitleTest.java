/*
 * Walks the title screen as a player reaches it, on a MIDlet whose licence check refused, using
 * Phone.fullVersion where a test needs the full version. Name order puts
 * whenQuitIsChosenTheMidletEnds, which stops the canvas and then restarts its loops, after every
 * other test. Several tests set soundEnabled back to true, the flag that the full version clears
 * and the trial keeps set. toTitle and choose send every key through Phone.key.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title's jobs, as a player reaches them from the start (the full version's behind the check). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // quitting comes last
public class TitleTest {

	@BeforeClass
	public static void startTheTrial() throws Exception {
		Phone.start("invalid");
	}

	private static void toTitle() throws Exception {
		final Object before = SystemData.canvas.currentScreen;
		// Waits for a new screen object in state 8 with its labels, so that no key reaches the
		// screen being replaced.
		SystemData.canvas.setScreen(0, 8);
		Phone.waitFor("the title", 5000, () -> SystemData.canvas.currentScreen != before && Phone.titleState() == 8
				&& SystemData.canvas.hasLabels());
	}

	private static String[] entries() throws Exception {
		return Phone.entries(Phone.title().menu);
	}

	/**
	 * Moves the selection with key -2 until it equals index, then confirms with key -5.
	 */
	private static void choose(int index) throws Exception {
		while (Phone.title().menu.getSelectedIndex() != index) {
			Phone.key(-2);
		}
		Phone.key(-5);
	}

	@Test
	public void theSoundPromptThePresentedByAndTheTitlesMenu() throws Exception {
		SystemData.soundEnabled = true;
		SystemData.canvas.setScreen(0, 0); // as at the start, after the licence check
		Phone.waitFor("the sound prompt", 5000, () -> Phone.titleScreen() == 29);
		assertEquals("START MS. PAC-MAN WITH SOUND?", Phone.message());
		// soundOn is set first so that choosing NO visibly turns it off.
		SystemData.soundOn = true;
		Phone.key(-2);
		Phone.key(-5); // NO
		assertFalse(SystemData.soundOn);
		Phone.waitFor("the presented-by animation", 2000, () -> Phone.titleState() == 5);
		Phone.waitFor("the title", 6000, () -> Phone.titleState() == 8 && SystemData.canvas.hasLabels());
		Phone.waitFor("the blinking text", 5000, () -> ((Boolean) Phone.field(Phone.title(), "blinkOn")).booleanValue());
		Phone.key(-6);
		assertEquals(21, Phone.titleScreen());
		// Key -7 closes the main menu, leaving no screen id and no menu.
		Phone.key(-7);
		assertEquals(-1, Phone.titleScreen());
		assertNull(Phone.title().menu);
	}

	@Test
	public void newGameInItsModeAndAtItsLevel() throws Exception {
		Phone.fullVersion();
		// Three unlocked levels are saved so that two steps up from level 1 reach level 3.
		SystemData.unlockedLevels = 3;
		SystemData.gameMode = 0;
		SystemData.dataStorage.save();
		toTitle();
		Phone.key(-6);
		choose(0); // NEW GAME
		assertEquals(22, Phone.titleScreen());
		assertEquals("LEVEL      <1>", entries()[3]);
		Phone.key(-2);
		Phone.key(-3); // MODE: ORIGINAL -> NORMAL
		Phone.key(-7); // Back keeps the mode
		assertEquals(1, SystemData.gameMode);
		choose(0);
		Phone.key(-2);
		Phone.key(-3); // NORMAL -> EASY
		Phone.key(-2);
		Phone.key(-4);
		Phone.key(-4); // LEVEL 3
		assertEquals("LEVEL      <3>", entries()[3]);
		Phone.key(-1);
		Phone.key(-1);
		Phone.key(-5); // START
		Phone.screen(GameScreen.class);
		GameSettings settings = ((GameScreen) SystemData.canvas.currentScreen).settings;
		// Level 3 is stage 2, counted from zero, and the easy mode is 2, with five lives.
		assertEquals(2, settings.stage);
		assertEquals(2, SystemData.gameMode);
		assertEquals(5, settings.lives);
		SystemData.soundEnabled = true;
	}

	@Test
	public void aMenuWithoutTitleScrollsToTheEntryChosen() throws Exception {
		String[] texts = new String[30];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = "ENTRY " + i;
		}
		MenuOverlay menu = new MenuOverlay(null, texts, null, 0, false);
		// Without a title every entry is an item; layout[19] holds how many show at once, fewer
		// than the 30 entries.
		int shown = ((short[]) Phone.field(menu, "layout"))[19];
		assertTrue(shown < texts.length);
		for (int i = 0; i < shown; i++) {
			menu.moveSelection(1);
		}
		// Painting after moving one past the last shown entry must scroll that entry into view.
		menu.paint(null);
		assertEquals(shown, menu.getSelectedIndex());
		assertTrue(((TextBox[]) Phone.field(menu, "items"))[shown].visible);
	}

	@Test
	public void anOptionToggledIsKept() throws Exception {
		SystemData.soundEnabled = true;
		toTitle();
		// soundOn starts off so that confirming the first option shows it turning on.
		SystemData.soundOn = false;
		Phone.key(-6);
		choose(2); // OPTIONS (the trial lists Buy first)
		assertEquals(23, Phone.titleScreen());
		Phone.key(-5);
		assertTrue(SystemData.soundOn);
		Phone.key(-2);
		boolean vibration = SystemData.vibrateOn;
		Phone.key(-4);
		assertEquals(!vibration, SystemData.vibrateOn);
		// The flags are put back before loadGame, so the asserts show the toggled values came from
		// the saved record.
		SystemData.soundOn = false;
		SystemData.vibrateOn = vibration;
		SystemData.dataStorage.loadGame();
		assertTrue(SystemData.soundOn);
		assertEquals(!vibration, SystemData.vibrateOn);
		// [*] on the title
		toTitle();
		// The '*' key on the title turns sound off again.
		Phone.key('*');
		assertFalse(SystemData.soundOn);
	}

	@Test
	public void theThreeHighScores() throws Exception {
		Phone.fullVersion();
		SystemData.easyHighScore = 123;
		SystemData.normalHighScore = 456;
		SystemData.originalHighScore = 789;
		toTitle();
		Phone.key(-6);
		choose(2); // HIGH SCORE
		assertEquals(24, Phone.titleScreen());
		String[] texts = entries();
		// Each score is shown with a trailing 0, so 123 reads 1230, in easy, normal, original
		// order.
		assertEquals("EASY:     1230", texts[1]);
		assertEquals("NORMAL:   4560", texts[2]);
		assertEquals("ORIGINAL: 7890", texts[3]);
		SystemData.soundEnabled = true;
	}

	@Test
	public void aHelpTextScrollsAndAboutShowsTheVersion() throws Exception {
		SystemData.soundEnabled = true;
		toTitle();
		Phone.key(-6);
		choose(3); // HELP
		assertEquals(25, Phone.titleScreen());
		choose(2); // RULES
		assertEquals(26, Phone.titleScreen());
		short[] layout = (short[]) Phone.field(Phone.title().menu, "layout");
		// layout[21] is the help text's top line: two steps down move it by two and one step up
		// back by one.
		int top = layout[21];
		Phone.key(-2);
		Phone.key(-2);
		assertEquals(top + 2, layout[21]);
		Phone.key(-1);
		assertEquals(top + 1, layout[21]);
		Phone.key(-7);
		choose(5); // ABOUT
		String[] about = SystemData.helpText[5];
		// The about text ends with the JAD's Internal-Version after two line breaks.
		assertEquals("<BR><BR>" + SystemData.midlet.getAppProperty("Internal-Version"), about[about.length - 1]);
		assertEquals("1.0.0", MsPacman.version);
	}

	@Test
	public void whenQuitIsChosenTheMidletEnds() throws Exception {
		SystemData.soundEnabled = true;
		toTitle();
		Phone.key(-6);
		choose(6); // QUIT
		assertEquals("QUIT THE GAME?", Phone.message());
		int destroyed = Phone.destroyed;
		Phone.key(-1);
		Phone.key(-5); // YES
		// YES stops the canvas loop and calls notifyDestroyed, which the Phone proxy counts
		// instead of ending the host.
		assertTrue(SystemData.canvas.stopped);
		assertTrue(Phone.destroyed > destroyed);
		// Restarts the canvas and sound threads.
		Phone.runLoop();
	}

	@Test
	public void theRecordKeepsEveryField() {
		SystemData.vibrateOn = true;
		SystemData.soundOn = false;
		SystemData.originalHighScore = 11;
		SystemData.normalHighScore = 22;
		// 70000 needs more than 16 bits and 300 more than 8, so these values check the width each
		// field is stored with.
		SystemData.easyHighScore = 70000;
		SystemData.unlockedLevels = 300;
		SystemData.gameMode = 1;
		SystemData.gamesStarted = 42;
		SystemData.debugMode = true;
		SystemData.cheatMode = false;
		SystemData.hintsEnabled = false;
		SystemData.dataStorage.save();
		SystemData.vibrateOn = false;
		SystemData.soundOn = true;
		SystemData.originalHighScore = SystemData.normalHighScore = SystemData.easyHighScore = SystemData.unlockedLevels = SystemData.gamesStarted = 0;
		SystemData.gameMode = 0;
		SystemData.debugMode = false;
		SystemData.hintsEnabled = true;
		SystemData.dataStorage.loadGame();
		assertTrue(SystemData.vibrateOn);
		assertFalse(SystemData.soundOn);
		assertEquals(11, SystemData.originalHighScore);
		assertEquals(22, SystemData.normalHighScore);
		assertEquals(70000, SystemData.easyHighScore);
		assertEquals(300, SystemData.unlockedLevels);
		assertEquals(1, SystemData.gameMode);
		assertEquals(42, SystemData.gamesStarted);
		assertTrue(SystemData.debugMode);
		assertFalse(SystemData.hintsEnabled);
		assertFalse(SystemData.cheatMode);
	}
}

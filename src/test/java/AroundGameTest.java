/*
 * Each test starts a game through play(), which keeps its GameScreen, settings and maze and holds
 * the ghosts still. It then steps frames and keys through Phone and checks GameScreen's private
 * screen state, its menu entries and its dialog text. The class setup waits for the MIDlet's done
 * flag and calls Phone.stopLoop once, before any test runs. Scores are in tens of points, as
 * GameSettings keeps them.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pause, end, game over and continues, the trial's clock, and hiding: GameScreen driven as the canvas drives it. */
public class AroundGameTest {

	private GameScreen game;
	private GameSettings settings;
	private Maze maze;

	@BeforeClass
	public static void startTheTrial() throws Exception {
		Phone.start("invalid");
		Phone.waitFor("the answer", 10000, () -> SystemData.midlet.done);
		Phone.stopLoop();
	}

	/**
	 * The full flag only sets sound here, turning it off for full plays. The stage goes on to
	 * Phone.play, where 0 is level 1.
	 */
	private void play(boolean full, int stage) throws Exception {
		SystemData.soundEnabled = !full;
		game = Phone.play(stage);
		settings = game.settings;
		maze = Phone.maze(game);
		Phone.stillGhosts(settings);
	}

	private int screenState() throws Exception {
		return ((Integer) Phone.field(game, "screenState")).intValue();
	}

	private String[] entries() throws Exception {
		return Phone.entries(game.menu);
	}

	private void choose(int index) throws Exception {
		while (game.menu.getSelectedIndex() != index) {
			Phone.frame(Phone.DOWN);
		}
		Phone.frame(Phone.FIRE);
	}

	/**
	 * State 3 is play, the only state in which Maze's tick loop moves the actors, so the loss
	 * shows as soon as the state leaves 3.
	 */
	private void loseALife() throws Exception {
		Phone.ghostOnPlayer(game, 0);
		Phone.frameUntil(100, 0, () -> settings.state != 3);
	}

	@Test
	public void pauseAndResume() throws Exception {
		play(false, 0);
		Phone.frame(Phone.MENU);
		assertEquals(27, screenState());
		assertArrayEquals(new String[] { "PAUSED", "Buy Ms. PAC-MAN", "RESUME", "OPTIONS", "HELP", "END GAME" }, entries());
		// For ten frames on the pause menu, Ms. PAC-MAN's pixel must stay put. Once BACK clears
		// the menu, ten more frames must move her.
		int x = maze.player.pixelX;
		Phone.frames(10, 0);
		assertEquals(x, maze.player.pixelX);
		Phone.frame(Phone.BACK);
		assertEquals(-1, screenState());
		assertNull(game.menu);
		Phone.frames(10, 0);
		assertTrue(x != maze.player.pixelX);
	}

	@Test
	public void endGameKeepsANewHighScoreOfTheMode() throws Exception {
		SystemData.gameMode = 1;
		SystemData.normalHighScore = 0;
		play(true, 0);
		// A score of 500 tens is 5,000 points. Zeroing the high score and then loading it from
		// storage proves that ending the game saved it.
		settings.score = 500;
		Phone.frame(Phone.MENU);
		assertArrayEquals(new String[] { "PAUSED", "RESUME", "OPTIONS", "HELP", "END GAME" }, entries());
		choose(3);
		assertEquals("END CURRENT GAME?", game.dialog.text);
		Phone.frame(Phone.DOWN);
		Phone.frame(Phone.FIRE); // YES
		assertEquals(500, SystemData.normalHighScore);
		SystemData.normalHighScore = 0;
		SystemData.dataStorage.loadGame();
		assertEquals(500, SystemData.normalHighScore);
		Phone.frame(0);
		assertTrue(SystemData.canvas.currentScreen instanceof TitleScreen);
	}

	@Test
	public void continuesKeepTheScoreAndTheLevelThreeTimes() throws Exception {
		SystemData.continuesUsed = 0;
		SystemData.carriedScore = 0;
		play(true, 3);
		// There are three continues. Each time the last life goes, the dialog counts the ones left
		// down from 3. YES then builds a new GameScreen that keeps the stage and the score, and a
		// frame must pass before the canvas holds it.
		for (int remaining = 3; remaining > 0; remaining--) {
			settings.lives = 1;
			settings.score = 300;
			loseALife();
			Phone.frameUntil(100, 0, () -> game.dialog != null);
			assertEquals("CONTINUE GAME? " + remaining + " REMAINING.", game.dialog.text);
			Phone.frame(Phone.FIRE); // YES
			Phone.frame(0);
			game = (GameScreen) SystemData.canvas.currentScreen;
			settings = game.settings;
			assertEquals(3, settings.stage);
			assertEquals(300, settings.score);
			Phone.frameUntil(200, 0, () -> settings.state == 3);
		}
		// A fourth loss, with no continue left, ends at the title and resets both the carried
		// score and the continues count.
		settings.lives = 1;
		loseALife();
		Phone.frameUntil(100, 0, () -> SystemData.canvas.currentScreen instanceof TitleScreen);
		assertEquals(0, SystemData.carriedScore);
		assertEquals(0, SystemData.continuesUsed);
	}

	@Test
	public void theTrialsClockRunsOut() throws Exception {
		play(false, 0);
		// The trial has 100 ms left. Each of up to 20 frames sleeps 30 ms, so the clock runs out
		// well within them and state 37 follows.
		settings.timeLeft = 100;
		for (int i = 0; i < 20 && settings.state == 3; i++) {
			Phone.frame(0);
			Thread.sleep(30);
		}
		assertEquals(37, settings.state);
		Phone.frameUntil(100, 0, () -> game.dialog != null);
		assertTrue(game.dialog.text.startsWith("Your time is up!"));
		assertArrayEquals(new String[] { "Buy", "Title" }, entries());
		Phone.frame(Phone.DOWN);
		Phone.frame(Phone.FIRE);
		Phone.frame(0);
		assertTrue(SystemData.canvas.currentScreen instanceof TitleScreen);
	}

	@Test
	public void hiddenTheGamePausesAndComesBackOnThePauseMenu() throws Exception {
		play(false, 0);
		// A sound is requested just before hiding, so a pending sound of -1 afterwards shows that
		// hiding dropped it.
		SystemData.soundEngine.requestSound(9);
		SystemData.canvas.hideNotify();
		assertTrue(SystemData.paused);
		assertEquals(-1, SystemData.soundEngine.pendingSound);
		SystemData.canvas.showNotify();
		assertFalse(SystemData.paused);
		assertEquals(27, screenState());
		assertEquals("PAUSED", entries()[0]);
	}
}

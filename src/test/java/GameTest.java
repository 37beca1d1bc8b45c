import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A game played through the real GameScreen, as the canvas drives it. */
public class GameTest {

	private GameScreen game;
	private GameSettings settings;
	private Maze maze;

	@BeforeClass
	public static void newGameFromTheTitle() throws Exception {
		Phone.start("invalid");
		Phone.fullVersion();
		Phone.waitFor("the sound prompt", 5000, () -> Phone.titleScreen() == 29);
		Phone.key(-5); // START MS. PAC-MAN WITH SOUND? YES
		Phone.waitFor("the title", 8000, () -> Phone.titleState() == 8 && SystemData.canvas.hasLabels());
		Phone.key(-6); // MAIN MENU
		Phone.key(-5); // NEW GAME
		Phone.key(-5); // START
		Phone.screen(GameScreen.class);
		Phone.stopLoop();
	}

	@Before
	public void play() throws Exception {
		SystemData.settings = new GameSettings(0);
		SystemData.canvas.setScreen(1, 0);
		Phone.frame(0);
		game = (GameScreen) SystemData.canvas.currentScreen;
		settings = game.settings;
		maze = (Maze) Phone.field(game, "maze");
		for (int i = 0; i < 200 && settings.state != 3; i++) {
			Phone.frame(0);
			Thread.sleep(25);
		}
		assertEquals(3, settings.state);
	}

	private void frameUntil(int max, int keys, Phone.Check check) throws Exception {
		for (int i = 0; i < max; i++) {
			if (check.ok()) {
				return;
			}
			Phone.frame(keys);
		}
		assertTrue(check.ok());
	}

	private void stillGhosts() {
		for (int i = 0; i < 4; i++) {
			settings.ghosts[i].speed = 1 << 20;
		}
	}

	private void ghostOnPlayer(int i) {
		GhostAI ghost = settings.ghosts[i];
		ghost.inHouse = false;
		ghost.tileCol = maze.player.pixelX;
		ghost.tileRow = maze.player.pixelY;
		ghost.posX = maze.player.tileX;
		ghost.posY = maze.player.tileY;
	}

	@Test
	public void aDotScoresTen() throws Exception {
		int score = settings.score;
		frameUntil(40, 0, () -> settings.dotsEaten == 1);
		assertEquals(score + 1, settings.score);
	}

	@Test
	public void aPowerPelletFrightensTheGhostsThatThenScore200And400() throws Exception {
		stillGhosts();
		settings.tiles[maze.tileIndexAt(17, 24)] = 20;
		frameUntil(40, 0, () -> settings.dotsEaten == 1);
		for (int i = 0; i < 4; i++) {
			assertTrue(settings.ghosts[i].frightened);
		}
		int score = settings.score;
		ghostOnPlayer(0);
		Phone.frame(0);
		assertEquals(score + 20, settings.score);
		assertEquals(1, settings.ghosts[0].eaten);
		frameUntil(30, 0, () -> settings.freezeTimer == 0);
		ghostOnPlayer(1);
		Phone.frame(0);
		assertEquals(score + 60, settings.score);
	}

	@Test
	public void theFruitComesOutAt70DotsAndScoresWhenEaten() throws Exception {
		stillGhosts();
		settings.dotsEaten = 69;
		frameUntil(40, 0, () -> settings.fruitValue != 0);
		assertEquals(6, settings.fruitValue);
		FruitAI fruit = settings.fruit;
		int x = fruit.tileCol;
		frames(5);
		assertTrue("the fruit moves", x != fruit.tileCol);
		int score = settings.score;
		int dots = settings.dotsEaten;
		fruit.tileCol = maze.player.pixelX + 8;
		fruit.tileRow = maze.player.pixelY;
		fruit.posX = maze.player.tileX + 1;
		fruit.posY = maze.player.tileY;
		frameUntil(10, 0, () -> settings.fruitValue == 0);
		assertTrue(game.finished);
		assertEquals(score + 10 + settings.dotsEaten - dots, settings.score);
	}

	@Test
	public void theGhostsLeaveTheHouseInTurn() throws Exception {
		assertFalse(settings.ghosts[0].inHouse);
		frameUntil(100, 0, () -> !settings.ghosts[1].inHouse);
		assertTrue(settings.ghosts[2].inHouse && settings.ghosts[3].inHouse);
		frameUntil(100, 0, () -> !settings.ghosts[2].inHouse);
		assertTrue(settings.ghosts[3].inHouse);
		frameUntil(100, 0, () -> !settings.ghosts[3].inHouse);
	}

	@Test
	public void aChasingGhostCostsALife() throws Exception {
		int lives = settings.lives;
		ghostOnPlayer(0);
		Phone.frame(0);
		assertEquals(1, maze.player.mode);
		frameUntil(100, 0, () -> settings.state == 9 || settings.state == 10);
		assertEquals(lives - 1, settings.lives);
	}

	@Test
	public void theLastDotGoesOnToTheNextLevel() throws Exception {
		stillGhosts();
		int dots = 0;
		for (int i = 0; i < settings.tiles.length; i++) {
			if (settings.tiles[i] == 16 || settings.tiles[i] == 20) {
				dots++;
			}
		}
		settings.dotsEaten = dots - 1;
		frameUntil(40, 0, () -> settings.state != 3);
		assertEquals(12, settings.state);
		frameUntil(400, 0, () -> {
			Thread.sleep(2);
			return settings.state == 3;
		});
		assertEquals(1, settings.stage);
		assertTrue("the level reached is unlocked", SystemData.slotD >= 2);
		assertEquals(0, settings.dotsEaten);
		assertEquals(20, settings.tiles[maze.tileIndexAt(3, 24)]);
	}

	@Test
	public void aWallStopsHer() throws Exception {
		stillGhosts();
		frameUntil(200, 0, () -> maze.player.tileX == 23);
		frames(30);
		int x = maze.player.pixelX;
		frames(10);
		assertEquals(x, maze.player.pixelX);
		assertEquals(23, maze.player.tileX);
		assertEquals(4, x & 7);
	}

	private void frames(int n) throws Exception {
		Phone.frames(n, 0);
	}

	@Test
	public void theTunnelWraps() throws Exception {
		stillGhosts();
		frameUntil(200, Phone.LEFT, () -> maze.player.tileX == 23);
		frameUntil(200, Phone.UP, () -> maze.player.tileY == 18);
		frameUntil(200, Phone.LEFT, () -> maze.player.tileX == 31);
		frameUntil(40, Phone.LEFT, () -> maze.player.tileX == 0);
		assertEquals(18, maze.player.tileY);
	}

	@Test
	public void steeringTakesTheOpenWayNearestTheTargetAndNeverBack() {
		// from the start corridor, heading left, at a junction with the way up
		assertEquals(2, maze.steerTowards(17, 24, 2, 26, 24)[2]);
		assertEquals(3, maze.steerTowards(17, 24, 2, 17, 1)[2]);
		assertEquals(3, maze.steerTowards(17, 24, 2, 0, 24)[2]);
		// a dead end turns back
		settings.tiles[maze.tileIndexAt(18, 24)] = 192;
		settings.tiles[maze.tileIndexAt(17, 23)] = 192;
		int[] way = maze.steerTowards(17, 24, 2, 26, 24);
		assertEquals(0, way[2]);
		assertEquals(-1, way[0]);
	}

	@Test
	public void anExtraLifeOnceAt10000() {
		int lives = settings.lives;
		settings.score = 995;
		maze.addScore(1);
		assertEquals(lives + 1, settings.lives);
		maze.addScore(12);
		assertEquals(lives + 1, settings.lives);
	}

	@Test
	public void eachLevelOnItsMaze() {
		int[] mazes = { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3, 2 };
		for (int stage = 0; stage < mazes.length; stage++) {
			assertEquals("stage " + stage, mazes[stage], new GameSettings(stage).mazeIndex);
		}
	}
}

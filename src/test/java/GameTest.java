/*
 * The class setup walks the title's menus once by keys, and each test then gets a fresh level-1
 * game from Phone.play. Tests either step frames with a key held (0 for none) until a condition
 * holds, or call Maze and GameSettings directly. Scores are in tens of points, so a dot's
 * SCORES[0] of 1 is 10 points.
 */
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
		game = Phone.play(0);
		settings = game.settings;
		maze = Phone.maze(game);
	}

	@Test
	public void aDotScoresTen() throws Exception {
		int score = settings.score;
		Phone.frameUntil(40, 0, () -> settings.dotsEaten == 1);
		assertEquals(score + 1, settings.score);
	}

	@Test
	public void aPowerPelletFrightensTheGhostsThatThenScore200And400() throws Exception {
		Phone.stillGhosts(settings);
		// Tile value 20 is a power pellet, laid here on tile (17, 24), so the first dot eaten is
		// the pellet.
		settings.tiles[maze.tileIndexAt(17, 24)] = 20;
		Phone.frameUntil(40, 0, () -> settings.dotsEaten == 1);
		for (int i = 0; i < 4; i++) {
			assertTrue(settings.ghosts[i].frightened);
		}
		int score = settings.score;
		// Maze.checkGhosts eats a frightened ghost that stands on her tile. The first one scores
		// SCORES[2], 20 tens, and starts a 1000 ms freeze.
		Phone.ghostOnPlayer(game, 0);
		Phone.frame(0);
		assertEquals(score + 20, settings.score);
		assertEquals(1, settings.ghosts[0].eaten);
		// While freezeTimer is above zero, Maze.update returns before any tick, so no second ghost
		// can be eaten until it ends. With comboIndex 1, the next ghost scores SCORES[3], 40, for
		// 60 in all.
		Phone.frameUntil(30, 0, () -> settings.freezeTimer == 0);
		Phone.ghostOnPlayer(game, 1);
		Phone.frame(0);
		assertEquals(score + 60, settings.score);
	}

	@Test
	public void theFruitComesOutAt70DotsAndScoresWhenEaten() throws Exception {
		Phone.stillGhosts(settings);
		// With 69 dots counted, the next dot makes 70, and the test expects the fruit to come out
		// with value 6.
		settings.dotsEaten = 69;
		Phone.frameUntil(40, 0, () -> settings.fruitValue != 0);
		assertEquals(6, settings.fruitValue);
		FruitAI fruit = settings.fruit;
		int x = fruit.pixelX;
		Phone.frames(5, 0);
		assertTrue("the fruit moves", x != fruit.pixelX);
		int score = settings.score;
		int dots = settings.dotsEaten;
		// The fruit is placed one tile, 8 pixels, beside her. Each dot she eats in the meantime
		// adds one to the expected score.
		fruit.pixelX = maze.player.pixelX + 8;
		fruit.pixelY = maze.player.pixelY;
		fruit.posX = maze.player.tileX + 1;
		fruit.posY = maze.player.tileY;
		Phone.frameUntil(10, 0, () -> settings.fruitValue == 0);
		assertTrue(game.fruitScoreShown);
		assertEquals(score + 10 + settings.dotsEaten - dots, settings.score);
	}

	@Test
	public void theGhostsLeaveTheHouseInTurn() throws Exception {
		assertFalse(settings.ghosts[0].inHouse);
		// Maze.update releases ghost i once the round's time reaches (i - 1) * 3000 + 1000 ms:
		// ghost 1 at 1000, ghost 2 at 4000 and ghost 3 at 7000. Ghost 0 starts outside the house.
		Phone.frameUntil(100, 0, () -> !settings.ghosts[1].inHouse);
		assertTrue(settings.ghosts[2].inHouse && settings.ghosts[3].inHouse);
		Phone.frameUntil(100, 0, () -> !settings.ghosts[2].inHouse);
		assertTrue(settings.ghosts[3].inHouse);
		Phone.frameUntil(100, 0, () -> !settings.ghosts[3].inHouse);
	}

	@Test
	public void aChasingGhostCostsALife() throws Exception {
		int lives = settings.lives;
		Phone.ghostOnPlayer(game, 0);
		Phone.frame(0);
		assertEquals(1, maze.player.mode);
		// Dying sets player.mode to 1. The test then waits for state 9 or 10 before checking that
		// a life was taken.
		Phone.frameUntil(100, 0, () -> settings.state == 9 || settings.state == 10);
		assertEquals(lives - 1, settings.lives);
	}

	@Test
	public void theLastDotGoesOnToTheNextLevel() throws Exception {
		Phone.stillGhosts(settings);
		Phone.allButOneDotEaten(settings);
		Phone.frameUntil(40, 0, () -> settings.state != 3);
		assertEquals(12, settings.state);
		// Each frame sleeps 2 ms, so real time passes while the level changes.
		Phone.frameUntil(400, 0, () -> {
			Thread.sleep(2);
			return settings.state == 3;
		});
		assertEquals(1, settings.stage);
		assertTrue("the level reached is unlocked", SystemData.unlockedLevels >= 2);
		assertEquals(0, settings.dotsEaten);
		// setTable rebuilds the tiles from the layout, so the power pellet at (3, 24) is back and
		// the dot count starts again at 0.
		assertEquals(20, settings.tiles[maze.tileIndexAt(3, 24)]);
	}

	@Test
	public void aWallStopsHer() throws Exception {
		Phone.stillGhosts(settings);
		Phone.frameUntil(200, 0, () -> maze.player.tileX == 23);
		Phone.frames(30, 0);
		int x = maze.player.pixelX;
		Phone.frames(10, 0);
		assertEquals(x, maze.player.pixelX);
		assertEquals(23, maze.player.tileX);
		// A pixel with (x & 7) == 4 is a tile's centre, so she has stopped centred on tile 23.
		assertEquals(4, x & 7);
	}

	@Test
	public void theTunnelWraps() throws Exception {
		Phone.stillGhosts(settings);
		Phone.frameUntil(200, Phone.LEFT, () -> maze.player.tileX == 23);
		Phone.frameUntil(200, Phone.UP, () -> maze.player.tileY == 18);
		Phone.frameUntil(200, Phone.LEFT, () -> maze.player.tileX == 31);
		// Her tile column goes from 31 straight to 0, and she stays on row 18.
		Phone.frameUntil(40, Phone.LEFT, () -> maze.player.tileX == 0);
		assertEquals(18, maze.player.tileY);
	}

	@Test
	public void steeringTakesTheOpenWayNearestTheTargetAndNeverBack() {
		// from the start corridor, heading left, at a junction with the way up
		assertEquals(2, maze.steerTowards(17, 24, 2, 26, 24)[2]);
		// steerTowards tries up, left, down and right in that order and keeps the first of equal
		// distances. Heading left (2), the way right is back, and it is skipped.
		assertEquals(3, maze.steerTowards(17, 24, 2, 17, 1)[2]);
		// The target lies to the right, but going back is barred, so she turns up.
		assertEquals(3, maze.steerTowards(17, 24, 2, 0, 24)[2]);
		// a dead end turns back
		settings.tiles[maze.tileIndexAt(18, 24)] = 192;
		// With left and up walled (tile values of 192 and above block), only back remains. Right
		// comes out: direction 0, dx -1.
		settings.tiles[maze.tileIndexAt(17, 23)] = 192;
		int[] way = maze.steerTowards(17, 24, 2, 26, 24);
		assertEquals(0, way[2]);
		assertEquals(-1, way[0]);
	}

	@Test
	public void anExtraLifeOnceAt10000() {
		int lives = settings.lives;
		// 995 plus SCORES[1] of 5 makes 1000 tens, or 10,000 points. That gives the life and sets
		// bonus, so the 500 of fruit code 12 adds no other life.
		settings.score = 995;
		maze.addScore(1);
		assertEquals(lives + 1, settings.lives);
		maze.addScore(12);
		assertEquals(lives + 1, settings.lives);
	}

	@Test
	public void eachLevelOnItsMaze() {
		// setStage maps stages 0-1 to maze 0, 2-4 to maze 1, 5-8 to maze 2 and 9-12 to maze 3.
		// From stage 13, mazes 2 and 3 alternate every four stages by 2 + ((stage - 13) / 4) % 2,
		// so stage 21 gives 2.
		int[] mazes = { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3, 2 };
		for (int stage = 0; stage < mazes.length; stage++) {
			assertEquals("stage " + stage, mazes[stage], new GameSettings(stage).mazeIndex);
		}
	}
}

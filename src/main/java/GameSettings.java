import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The state of one game: GameScreen's states, the score and lives, the level
 * and its maze, the tiles, the ghosts and the fruit, and the pending events
 * and tasks.
 */
public class GameSettings {

	/** A round's phase (1 while Ms. PAC-MAN dies), or a power pellet's state. */
	public static class State {
		public int phase;
		public boolean active;
		public boolean changed;

		public void reset() {
			phase = 0;
			active = false;
			changed = false;
		}
	}

	// score values of Maze.addScore's codes, in tens of points:
	// dot, power pellet, four eaten ghosts in a chain, the seven fruits
	public static final int[] SCORES = { 1, 5, 20, 40, 80, 160, 10, 20, 50, 70, 100, 200, 500 };

	// per maze, the two rows where the fruit enters and leaves: { column, 0, row }
	public static final byte[][][] fruitEntries = { { { 2, 0, 9 }, { 2, 0, 18 } },
			{ { 2, 0, 2 }, { 2, 0, 23 } }, { { 2, 0, 10 }, { 2, 0, 10 } },
			{ { 2, 0, 14 }, { 2, 0, 17 } } };

	public int state = 1;
	public boolean demo = false;
	public int lives;
	public int score;
	public short stage;
	public int cycle;
	public int mazeIndex;
	public int mazeVariant = 0;

	public Image[] images = null;
	public Vector events = new Vector();
	public Vector tasks = new Vector();

	public GhostAI[] ghosts = new GhostAI[4];
	public FruitAI fruit = null;

	public boolean bonusLife = true;
	public int bonus = 0;
	public int eatChain;
	public boolean frozen = false;
	public boolean introPending = true;

	public long lastTick;
	public long now;
	public long timeLeft;
	public long totalTime;

	public boolean levelDone;
	// the first and the second fruit of the level have come out
	public boolean firstFruitOut;
	public boolean secondFruitOut;
	public int countE, countF, countG, countH;

	public int pelletMask;
	public int playerX, playerY, playerDir;

	public State roundState = new State();
	public State powerState = new State();

	/**
	 * 32 columns of 32 rows, indexed through Maze.tileIndexAt.
	 */
	public int[] tiles = new int[1024];
	/**
	 * A single bit, rotated left once a tick by Maze.update.
	 */
	public int frameMask = 1;
	public int dotsEaten;
	public int freezeTimer;
	public int frightDuration;
	public int frightTimer;
	public int fruitValue, fruitType, fruitSprite;
	public int ghostsEaten;
	public int comboIndex;
	public int[] homeTiles = new int[4];
	public int deathCount;

	/** The attract's demo game. */
	public GameSettings() {
		this(0);
		// The demo always starts from zero, whatever score a continue carried.
		score = 0;
	}

	/** A game from the given stage (0 is level 1), with the score carried by a continue. */
	public GameSettings(int stage) {
		setStage((short) stage);
		// The cycle stops growing at stage 20: stage 25 also gives 20.
		cycle = stage > 20 ? 20 : stage;
		score = SystemData.carriedScore;
	}

	/** Sets the stage and the maze it is played on, as in the arcade. */
	public void setStage(short stage) {
		this.stage = stage;
		if (stage < 2) {
			mazeIndex = 0;
		} else if (stage < 5) {
			mazeIndex = 1;
		} else if (stage < 9) {
			mazeIndex = 2;
		} else if (stage < 13) {
			mazeIndex = 3;
		} else {
			// From stage 13 the maze changes every four stages: 13..16 maze 2, 17..20 maze 3, then
			// 21 maze 2 again.
			mazeIndex = 2 + ((stage - 13) / 4) % 2;
		}
	}

	/** Gives the extra life once the score reaches 10,000 points. */
	public void updateScore() {
		// Scores are in tens of points, so 1000 is 10,000. The bonus counter keeps this to one
		// extra life a game.
		if (bonus == 0 && score >= 1000) {
			bonus++;
			lives++;
			// The demo gets the life too, but plays no sound for it.
			if (!demo && SystemData.soundEngine != null) {
				SystemData.soundEngine.requestSound(0);
			}
		}
	}
}

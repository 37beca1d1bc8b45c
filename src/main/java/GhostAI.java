import java.util.Random;

/**
 * A ghost: leaves the house in turn, scatters and chases by its mode and
 * timer, runs frightened after a power pellet and goes back to the house as
 * eyes once eaten. Its step along the maze is the base of the fruit's.
 * Positions are arcade pixels (pixelX, pixelY) and tiles (posX, posY).
 */
public class GhostAI {

	// scatter and chase times of a round, in ms: the mode turns at each
	private static final int[] modeTimes = { 7000, 27000, 34000, 54000, 59000, 79000, 84000 };

	// where each ghost starts, in arcade pixels
	private static final int[][] startPixels = { { 128, 100 }, { 128, 124 }, { 144, 124 }, { 112, 124 } };

	private static Random random = new Random();

	public Maze maze;
	public byte index;

	public int posX, posY;
	public int pixelX, pixelY;
	public int homeX, homeY;
	public int dirX, dirY;
	public int targetX, targetY;
	public byte direction;
	public int moveState;

	// 0 scatter, 1 chase; timer counts the round's ms for it
	public int mode;
	public int timer;

	// eaten: 1 eyes going home, 2 eyes entering the house
	public int eaten;
	public boolean frightened;
	public boolean reverse;
	public int blinking;
	public int hidden;
	public int visible;
	public boolean inHouse;
	public boolean locked;

	// released from the house
	public int released;
	public int speed = 10;
	private int moves;

	public int bobPhase;
	public int drawX, drawY;

	public GhostAI(byte index, Maze maze) {
		this.index = index;
		this.maze = maze;
	}

	/** Puts the ghost at its start, in scatter mode. */
	public void reset() {
		clearFlags();
		timer = 0;
		released = 0;
		pixelX = homeX = startPixels[index][0];
		pixelY = homeY = startPixels[index][1];
		// At 8 pixels a tile, the start 128, 100 is tile 16, 12.
		posX = pixelX >> 3;
		posY = pixelY >> 3;
		// Only ghost 0 starts outside the house, heading left. The others face up.
		inHouse = index != 0;
		direction = (byte) (inHouse ? 3 : 2);
		dirX = targetX = Maze.directions[direction][0];
		dirY = targetY = Maze.directions[direction][1];
		speed = maze.ghostSpeed;
		moves = 0;
	}

	public void clearFlags() {
		mode = 0;
		eaten = 0;
		frightened = false;
		blinking = 0;
		hidden = 0;
		reverse = false;
		inHouse = false;
		locked = false;
	}

	/** One tick: the mode timer, then as many pixel steps as the speed gives. */
	public void update() {
		// The mode clock stops while the ghost is frightened, eaten or in the house.
		if (!frightened && eaten == 0 && !inHouse) {
			timer += Maze.TICK;
			int turns = 0;
			// turns counts the mode boundaries passed, and an odd count means chase. Past 84000 ms
			// it stays at 7, so the ghost chases for good.
			while (turns < modeTimes.length && timer >= modeTimes[turns]) {
				turns++;
			}
			if ((turns & 1) != mode) {
				mode = turns & 1;
				// Each mode change makes the ghost turn back at its next tile centre.
				reverse = true;
			}
		}
		// One pixel step costs ticks, and 5 are earned a tick. Speed 10 gives a step every second
		// tick, and eyes at 3 move about 1.7 pixels a tick.
		int ticks = eaten != 0 ? 3 : speed;
		if (eaten == 0 && !inHouse && maze.isTunnelColumn(posX)) {
			// The tunnel slows a normal ghost: speed 10 becomes 15, one step every third tick.
			ticks += 5;
		}
		moves += 5;
		while (moves >= ticks) {
			moves -= ticks;
			if (inHouse || eaten == 2) {
				houseStep();
			} else {
				updateEaten();
				// Keeps x within 0..255, so leaving one tunnel end comes in at the other.
				pixelX &= 0xff;
				posX = pixelX >> 3;
				// Eyes at the centre of tile 15 or 16 on row 12 start entering the house.
				if (eaten == 1 && posY == 12 && (posX == 15 || posX == 16)
						&& (pixelX & 7) == 4 && (pixelY & 7) == 4) {
					eaten = 2;
				}
			}
		}
	}

	/** Moves inside the house: out through the door once released, in as eyes. */
	private void houseStep() {
		// Eyes go down to y 100, across to x 128, then down to 124. There the ghost is normal
		// again, with released 1, so it heads straight back out.
		if (eaten == 2) {
			if (pixelY < 100) {
				pixelY++;
			} else if (pixelX != 128) {
				pixelX += pixelX < 128 ? 1 : -1;
			} else if (pixelY < 124) {
				pixelY++;
			} else {
				eaten = 0;
				frightened = false;
				inHouse = true;
				released = 1;
				maze.eyesHome();
			}
		} else if (released != 0) {
			// Once released, the ghost centres on x 128, rises to y 100, then leaves heading left.
			if (pixelX != 128) {
				pixelX += pixelX < 128 ? 1 : -1;
			} else if (pixelY > 100) {
				pixelY--;
			} else {
				inHouse = false;
				direction = 2;
				dirX = targetX = Maze.directions[2][0];
				dirY = targetY = Maze.directions[2][1];
			}
		}
		posX = pixelX >> 3;
		posY = (pixelY & 0xff) >> 3;
	}

	/** A pixel step; at a tile's centre the ghost turns where retarget() says. */
	public void updateEaten() {
		// Turns happen only at a tile's centre, 4, 4 within its 8 pixels. Between centres the
		// ghost keeps its direction.
		if ((pixelX & 7) == 4 && (pixelY & 7) == 4) {
			if (reverse) {
				reverse = false;
				// XOR 2 gives the opposite direction: 0 and 2, 1 and 3.
				direction ^= 2;
				targetX = Maze.directions[direction][0];
				targetY = Maze.directions[direction][1];
			} else if (!maze.isTunnelColumn(posX)) {
				retarget();
			}
			dirX = targetX;
			dirY = targetY;
		}
		pixelX += dirX;
		pixelY += dirY;
		posX = pixelX >> 3;
		posY = (pixelY & 0xff) >> 3;
	}

	/** Chooses the direction to take at this tile. */
	public void retarget() {
		GameSettings settings = maze.screen.settings;
		int[] target;
		if (eaten != 0) {
			// Eyes head for tile 16, 12.
			target = maze.steerTowards(posX, posY, direction, 16, 12);
		} else if (frightened) {
			// nextInt() % 30 can be negative, so the random target lies within 29 tiles either
			// way.
			target = maze.steerTowards(posX, posY, direction, posX + (random.nextInt() % 30),
					posY + (random.nextInt() % 30));
		} else {
			PuckmanAI player = maze.player;
			int tx = player.tileX;
			int ty = player.tileY;
			int dx = Maze.directions[player.direction][0];
			int dy = Maze.directions[player.direction][1];
			int[] home = Maze.ghostHomes[settings.mazeIndex][index];
			if (mode == 0) {
				tx = home[0];
				ty = home[1];
			} else if (index == 1) {
				// Ghost 1 aims four tiles ahead of Ms. PAC-MAN.
				tx += dx << 2;
				ty += dy << 2;
			} else if (index == 2) {
				// Ghost 2 aims at twice the point two tiles ahead, minus ghost 0's tile. With her
				// at x 10 heading dx 1 and ghost 0 at x 8, that is 12 * 2 - 8 = 16.
				tx = ((tx + (dx << 1)) << 1) - settings.ghosts[0].posX;
				ty = ((ty + (dy << 1)) << 1) - settings.ghosts[0].posY;
			} else if (index == 3 && (tx - posX) * (tx - posX) + (ty - posY) * (ty - posY) < 64) {
				tx = home[0];
				ty = home[1];
			}
			target = maze.steerTowards(posX, posY, direction, tx, ty);
		}
		targetX = target[0];
		targetY = target[1];
		direction = (byte) target[2];
	}
}

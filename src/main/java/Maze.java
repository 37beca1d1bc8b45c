import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The maze: its tiles, Ms. PAC-MAN, the ghosts and the fruit moving on it each
 * frame, the score, and its drawing through GameScreen's paint events.
 * Arcade coordinates: 8 pixels a tile, x grows to the left, the tiles are
 * column-major with 32 rows a column. On screen a tile is 4 pixels and the
 * maze area is x 8..120, y 13..137.
 */
public class Maze {

	// ms of play in one tick; the frame mask turns once a tick
	public static final int TICK = 8;

	// 0 right, 1 down, 2 left, 3 up: { dx, dy }
	public static final int[][] directions = { { -1, 0 }, { 0, 1 }, { 1, 0 }, { 0, -1 } };

	// each ghost's scatter corner, per maze: { tileX, tileY }
	public static final int[][][] ghostHomes = {
			{ { 3, 1 }, { 26, 1 }, { 3, 31 }, { 26, 31 } },
			{ { 3, 1 }, { 26, 1 }, { 3, 31 }, { 26, 31 } },
			{ { 3, 1 }, { 26, 1 }, { 3, 31 }, { 26, 31 } },
			{ { 3, 1 }, { 26, 1 }, { 3, 31 }, { 26, 31 } } };

	// power pellet time by level, in ms
	private static final int[] frightTimes = { 6000, 5000, 4000, 3000, 2000, 5000, 2000, 2000, 1000, 5000,
			2000, 1000, 1000, 3000, 1000, 1000, 0, 1000, 0 };

	// the game sprites of the ghosts, their eyes and the eaten ghosts' scores
	private static final int[] ghostImages = { 4, 47, 31, 10 };
	private static final int EYES_IMAGE = 45;
	private static final int GHOST_SCORE_IMAGE = 20;

	// the four layouts as text, 31 rows of 28 columns each
	private static String[] layouts = null;

	public GameScreen screen;
	public GameSettings settings;
	public PuckmanAI player;
	public boolean active = false;
	public int mazeNumber = 0;
	public int ghostSpeed = 11;

	private Image[] pictures = null;
	private int variant = 0;
	private boolean idle = false;
	private int dotsTotal;
	private int tickTime = 0;
	private int roundTime = 0;
	private int blinkTime = 0;
	private int eatenGhost = -1;
	private Vector dirty = new Vector();

	public Maze(GameScreen screen, int progress) {
		this.screen = screen;
		settings = screen.settings;
		player = new PuckmanAI(this);
		for (int i = 0; i < 4; i++) {
			settings.ghosts[i] = new GhostAI((byte) i, this);
		}
		settings.fruit = new FruitAI((byte) 4, this);
		SystemData.canvas.onScreenEvent(GameCanvas.inputLocked + progress);
	}

	/** Loads the maze pictures and the layouts. */
	public void load(int progress) {
		SystemData.loadSpriteSet(3);
		pictures = SystemData.loadImages(progress);
		// The layouts are read once and shared by every Maze.
		if (layouts == null) {
			try {
				InputStream in = getClass().getResourceAsStream("/mazes.txt");
				StringBuffer text = new StringBuffer();
				int c;
				while ((c = in.read()) != -1) {
					// Line breaks are dropped, so each layout is 868 characters: 31 rows of 28.
					if (c != '\n' && c != '\r') {
						text.append((char) c);
					}
				}
				in.close();
				layouts = new String[4];
				for (int i = 0; i < 4; i++) {
					layouts[i] = text.toString().substring(i * 868, (i + 1) * 868);
				}
			} catch (Exception e) {
			}
		}
	}

	// ---------------------------------------------------------------------
	// coordinates
	// ---------------------------------------------------------------------

	public int tileIndexAt(int x, int y) {
		// Column-major: x 1, y 2 is tile 34. Nothing checks bounds, so the result must stay within
		// 0..1023.
		return x * 32 + y;
	}

	public int[] pixelToTile(int x, int y) {
		// & 0xff wraps pixels outside 0..255 back into the 32-tile grid.
		return new int[] { (x & 0xff) >> 3, (y & 0xff) >> 3 };
	}

	public int[] pixelToScreen(int x, int y) {
		// x is mirrored because arcade x grows to the left. x 240 is screen 8, x 16 is screen 120,
		// and y 8 is screen 13.
		return new int[] { 8 + ((240 - x) >> 1), 13 + (((y & 0xff) - 8) >> 1) };
	}

	public boolean isTunnelColumn(int x) {
		// Columns 0..2 and 29..31 are the tunnel.
		return x < 3 || x >= 29;
	}

	/**
	 * From tile (x, y), heading dir, the open direction (not back, unless it is
	 * the only one) whose next tile is nearest to the target: { dx, dy, dir }.
	 * Nearest along the corridors when the target is an open tile, else as the
	 * crow flies.
	 */
	public int[] steerTowards(int x, int y, int dir, int targetX, int targetY) {
		// The target column is clamped only for the path search. An off-grid row or a wall target
		// falls back to straight-line distance on the unclamped target.
		int[] steps = pathSteps(targetX < 0 ? 0 : targetX > 31 ? 31 : targetX, targetY);
		int best = -1;
		int bestDistance = Integer.MAX_VALUE;
		// Only a strictly shorter distance wins, so a tie goes to the direction tried first.
		for (int i = 0; i < 4; i++) {
			int d = (7 - i) & 3; // up, left, down, right
			// The way back is skipped here; it is taken below only when nothing else is open.
			if (d == (dir ^ 2)) {
				continue;
			}
			int nx = x + directions[d][0];
			int ny = y + directions[d][1];
			// Values of 192 and above are walls, which includes the 200 that '-' gives in the
			// layouts.
			if (settings.tiles[tileIndexAt(nx, ny)] >= 192) {
				continue;
			}
			// An open tile the search could not reach keeps MAX_VALUE - 1. That is still below the
			// starting bestDistance, so it is chosen over no way at all.
			int distance = steps != null ? steps[tileIndexAt(nx, ny)]
					: (targetX - nx) * (targetX - nx) + (targetY - ny) * (targetY - ny);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = d;
			}
		}
		if (best < 0) {
			best = dir ^ 2;
		}
		return new int[] { directions[best][0], directions[best][1], best };
	}

	/** Steps from every tile to an open target tile through the corridors, or null. */
	private int[] pathSteps(int targetX, int targetY) {
		// A wall target, or a row off the grid, gives no path.
		if (targetY < 0 || targetY > 31 || settings.tiles[tileIndexAt(targetX, targetY)] >= 192) {
			return null;
		}
		int[] steps = new int[1024];
		for (int i = 0; i < 1024; i++) {
			steps[i] = Integer.MAX_VALUE - 1;
		}
		// With unit steps, breadth first, a tile's first count is already its least. Each tile is
		// therefore queued at most once, and 1024 slots are enough.
		int[] queue = new int[1024];
		int head = 0;
		int tail = 0;
		queue[tail++] = tileIndexAt(targetX, targetY);
		steps[queue[0]] = 0;
		while (head < tail) {
			int tile = queue[head++];
			for (int d = 0; d < 4; d++) {
				// tile >> 5 and tile & 31 undo tileIndexAt.
				int nx = (tile >> 5) + directions[d][0];
				int ny = (tile & 31) + directions[d][1];
				int next = tileIndexAt(nx, ny);
				// The bounds are tested before tiles[next] is read, because next is outside the
				// grid when nx or ny is.
				if (nx >= 0 && nx < 32 && ny >= 0 && ny < 32 && settings.tiles[next] < 192 && steps[next] > steps[tile] + 1) {
					steps[next] = steps[tile] + 1;
					queue[tail++] = next;
				}
			}
		}
		return steps;
	}

	// ---------------------------------------------------------------------
	// the level and the round
	// ---------------------------------------------------------------------

	/** The level's difficulty: the power pellet's time and the ghosts' speed. */
	public void setLevel(int level) {
		// Levels past the table use its last entry, 0 ms, so a pellet frightens no ghost.
		settings.frightDuration = frightTimes[level < frightTimes.length ? level : frightTimes.length - 1];
		// A lower speed value is faster: level 0 gives 11, levels 1..3 give 10, and later levels
		// give 9.
		ghostSpeed = level < 1 ? 11 : level < 4 ? 10 : 9;
	}

	/** Variant 5 lays out the maze's tiles and dots; others pick its picture. */
	public void setTable(int index, int picture) {
		// Any other picture only chooses which of the maze's pictures is drawn; the tiles are
		// kept.
		if (picture != 5) {
			variant = picture;
			return;
		}
		mazeNumber = index;
		settings.dotsEaten = 0;
		dotsTotal = 0;
		String layout = layouts[index];
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				int value = 192;
				// Layout columns run against tile x: x 29 is column 0 and x 2 is column 27. Tiles
				// past either edge repeat the edge column, which keeps the tunnel rows open.
				int column = 29 - x;
				// Tile row 0 stays a wall; rows 1..31 hold layout rows 0..30.
				int row = y - 1;
				if (row >= 0 && row < 31) {
					char c = layout.charAt(row * 28 + (column < 0 ? 0 : column > 27 ? 27 : column));
					// '.' is a dot (16), 'o' a power pellet (20), ' ' empty (64) and '-' 200.
					// Anything else is a wall (192).
					value = c == '.' ? 16 : c == 'o' ? 20 : c == ' ' ? 64 : c == '-' ? 200 : 192;
				}
				// Power pellets count towards the level's dots as well.
				if (value == 16 || value == 20) {
					dotsTotal++;
				}
				settings.tiles[tileIndexAt(x, y)] = value;
			}
		}
	}

	/** Ms. PAC-MAN, the ghosts and the fruit at their starts. */
	public void resetGhosts() {
		for (int i = 0; i < 4; i++) {
			settings.ghosts[i].reset();
		}
		settings.fruit.reset();
		spawnPlayer();
		screen.levelStarted = true;
	}

	public void prepareRound() {
		roundTime = 0;
		tickTime = 0;
		eatenGhost = -1;
		settings.freezeTimer = 0;
		resetGhosts();
	}

	public void spawnPlayer() {
		player.reset();
		player.startLevel();
	}

	public void reset(boolean all) {
		player.reset();
		// Pending redraw areas are dropped with the round.
		dirty.removeAllElements();
		for (int i = 0; i < 4; i++) {
			settings.ghosts[i].clearFlags();
		}
		if (all) {
			clearPellets();
		}
	}

	/** Ends a power pellet's effect. */
	public void clearPellets() {
		settings.frightTimer = 0;
		settings.powerState.reset();
		for (int i = 0; i < 4; i++) {
			settings.ghosts[i].frightened = false;
			// Every ghost goes back to the level's speed.
			settings.ghosts[i].speed = ghostSpeed;
		}
	}

	/** Takes the fruit and its score off the maze. */
	public void clearMaze() {
		settings.fruitValue = 0;
		screen.fruitScoreShown = false;
	}

	/** The end of a round: the fruit and the power pellet are gone. */
	public void finish() {
		clearMaze();
		clearPellets();
		SystemData.soundEngine.stopSound();
	}

	/**
	 * While idle, drawReady draws no actors.
	 */
	public void setActive(boolean idle) {
		this.idle = idle;
	}

	// ---------------------------------------------------------------------
	// play
	// ---------------------------------------------------------------------

	/** Adds the score of a code: 0 dot, 1 power pellet, 2..5 eaten ghosts, 6..12 fruits. */
	public void addScore(int code) {
		// Lives are compared before and after, so event 10 is queued only when this score gave the
		// extra life.
		int lives = settings.lives;
		settings.score += GameSettings.SCORES[code];
		settings.updateScore();
		if (lives != settings.lives) {
			screen.queueEvent(10, false, null);
		}
		screen.queueEvent(2, false, null);
	}

	public void onDotEaten() {
		if (!SystemData.soundEngine.isSoundActive(9)) {
			SystemData.soundEngine.requestSound(9);
		}
		settings.fruit.spawn();
		// Eating every dot and power pellet ends the level with state 12.
		if (settings.dotsEaten >= dotsTotal) {
			settings.state = 12;
			SystemData.soundEngine.stopSound();
		}
	}

	/** An eaten ghost's eyes are back in the house. */
	public void eyesHome() {
		for (int i = 0; i < 4; i++) {
			// Sound 10 stops only once no ghost is eaten any more.
			if (settings.ghosts[i].eaten != 0) {
				return;
			}
		}
		SystemData.soundEngine.requestStop(10);
	}

	/** One frame of play: Ms. PAC-MAN, the ghosts and the fruit. */
	public void update() {
		int deaths = settings.deathCount;
		player.update();
		// While she dies nothing else moves. A change of deathCount during this frame moves the
		// game to state 4.
		if (player.mode == 1) {
			if (deaths != settings.deathCount) {
				settings.state = 4;
			}
			screen.queueEvent(23, false, null);
			return;
		}
		// Play stops while a ghost's score is shown. eatenGhost is always set together with
		// freezeTimer by checkGhosts, and the eaten ghost shows again at the end.
		if (settings.freezeTimer > 0) {
			settings.freezeTimer -= SystemData.frameTime;
			if (settings.freezeTimer <= 0) {
				settings.freezeTimer = 0;
				settings.ghosts[eatenGhost].hidden = 0;
				eatenGhost = -1;
				SystemData.soundEngine.requestSound(10);
				screen.queueEvent(0, false, null);
			}
			return;
		}
		if (settings.powerState.changed) {
			settings.powerState.changed = false;
			SystemData.soundEngine.requestSound(8);
		}
		if (settings.fruitValue != 0) {
			settings.fruit.animate();
			screen.queueEvent(16, false, null);
		}
		roundTime += SystemData.frameTime;
		for (int i = 1; i < 4; i++) {
			// Ghosts 1, 2 and 3 are released 1, 4 and 7 seconds into the round.
			if (roundTime >= (i - 1) * 3000 + 1000) {
				settings.ghosts[i].released = 1;
			}
		}
		player.moveMask = settings.pelletMask;
		tickTime += SystemData.frameTime;
		// Frame time becomes whole 8 ms ticks, with the rest carried over: 20 ms gives 2 ticks and
		// 4 ms left.
		int ticks = tickTime / TICK;
		tickTime %= TICK;
		// At most 16 ticks run a frame, and any beyond are dropped. The loop also stops once she
		// dies, a ghost is eaten or the state changes.
		for (int t = 0; t < ticks && t < 16 && settings.state == 3 && player.mode == 0
				&& settings.freezeTimer == 0; t++) {
			// Rotates left, bit 31 coming back as bit 0.
			settings.frameMask = (settings.frameMask << 1) | (settings.frameMask >>> 31);
			player.advance();
			for (int i = 0; i < 4; i++) {
				settings.ghosts[i].update();
			}
			if (settings.fruitValue != 0) {
				settings.fruit.update();
			}
			// Collisions are checked after every tick, not once a frame.
			checkGhosts();
		}
		if (settings.powerState.active) {
			settings.frightTimer -= SystemData.frameTime;
			for (int i = 0; i < 4; i++) {
				// In the last 2 s of fright the ghosts blink, switching every 200 ms.
				settings.ghosts[i].blinking = settings.frightTimer < 2000 && (settings.frightTimer / 200) % 2 == 0 ? 1 : 0;
			}
			if (settings.frightTimer <= 0) {
				clearPellets();
				SystemData.soundEngine.requestStop(8);
			}
		}
		blinkTime += SystemData.frameTime;
		screen.queueEvent(23, false, null);
		screen.queueEvent(24, false, null);
		if (settings.fruitValue != 0) {
			screen.queueEvent(22, false, null);
		}
	}

	/** A ghost that meets Ms. PAC-MAN is eaten when frightened, else she dies. */
	private void checkGhosts() {
		for (int i = 0; i < 4; i++) {
			GhostAI ghost = settings.ghosts[i];
			// Only ghosts out of the house and not eaten collide, and only on her very tile.
			if (ghost.inHouse || ghost.eaten != 0 || ghost.posX != player.tileX || ghost.posY != player.tileY) {
				continue;
			}
			if (ghost.frightened) {
				ghost.frightened = false;
				ghost.eaten = 1;
				ghost.hidden = 1;
				ghost.speed = ghostSpeed;
				// Chain codes 2..5 score 200, 400, 800 and 1600 points. From the fourth ghost on,
				// each scores 1600.
				addScore(2 + (settings.comboIndex > 3 ? 3 : settings.comboIndex));
				settings.comboIndex++;
				settings.ghostsEaten++;
				// A 1 s freeze shows the ghost's score.
				settings.freezeTimer = 1000;
				eatenGhost = i;
				SystemData.soundEngine.requestSound(6);
				// At most one collision is handled a tick: one ghost eaten, or her death.
				return;
			}
			player.mode = 1;
			settings.roundState.phase = 1;
			SystemData.soundEngine.stopSound();
			return;
		}
	}

	// ---------------------------------------------------------------------
	// drawing (screen coordinates unless said)
	// ---------------------------------------------------------------------

	/** The whole maze: its picture, the dots and the actors. */
	public void paint(Graphics g) {
		dirty.removeAllElements();
		repaintArea(g, 8, 13, 112, 124);
		drawReady(g);
	}

	/** Redraws the maze's picture and dots within a rectangle. */
	public void repaintArea(Graphics g, int x, int y, int w, int h) {
		drawPicture(g, variant, x, y, w, h);
	}

	private void drawPicture(Graphics g, int picture, int x, int y, int w, int h) {
		// The maze area's clip keeps areas crossing its edge from drawing outside it.
		g.setClip(8, 13, 112, 124);
		g.clipRect(x, y, w, h);
		g.setColor(0);
		g.fillRect(x, y, w, h);
		if (pictures != null && pictures[mazeNumber * 2 + picture] != null) {
			g.drawImage(pictures[mazeNumber * 2 + picture], 8, 13, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0xFFB8AE);
		// Screen pixels to layout cells of 4. The last cell is inclusive, and the clip trims any
		// overrun.
		int firstColumn = (x - 8) >> 2;
		int lastColumn = (x + w - 8) >> 2;
		int firstRow = (y - 13) >> 2;
		int lastRow = (y + h - 13) >> 2;
		for (int column = firstColumn < 0 ? 0 : firstColumn; column <= lastColumn && column < 28; column++) {
			for (int row = firstRow < 0 ? 0 : firstRow; row <= lastRow && row < 31; row++) {
				// Layout column c, row r is tile 29 - c, r + 1, as in setTable.
				int tile = settings.tiles[tileIndexAt(29 - column, row + 1)];
				if (tile == 16) {
					g.fillRect(9 + (column << 2), 14 + (row << 2), 2, 2);
				} else if (tile == 20 && (blinkTime / 250) % 2 == 0) {
					g.fillRect(8 + (column << 2), 13 + (row << 2), 4, 4);
				}
			}
		}
		// Later drawing gets the full 128 × 160 screen back.
		g.setClip(0, 0, 128, 160);
	}

	/** Marks an area, in arcade pixels, to be redrawn from the maze with the next frame. */
	public void clearArea(int x, int y, int w, int h, int color) {
		// x grows to the left, so the area's left edge on screen comes from x + w.
		int[] corner = pixelToScreen(x + w, y);
		// Halved for the 2:1 scale, with a pixel of margin on each side.
		dirty.addElement(new int[] { corner[0] - 1, corner[1] - 1, (w >> 1) + 2, (h >> 1) + 2 });
	}

	/** Draws a game sprite centred on a screen point within the maze. */
	public void drawDigit(Graphics g, int image, int x, int y) {
		g.setClip(8, 13, 112, 124);
		g.drawImage(settings.images[image], x, y, Graphics.HCENTER | Graphics.VCENTER);
		g.setClip(0, 0, 128, 160);
	}

	/** Each frame: the areas left by the actors are redrawn, then the actors. */
	public void drawLevelIntro(Graphics g) {
		// Dirty areas first, then each ghost's last box, so the actors are drawn over a clean
		// maze.
		while (!dirty.isEmpty()) {
			int[] area = (int[]) dirty.firstElement();
			dirty.removeElementAt(0);
			repaintArea(g, area[0], area[1], area[2], area[3]);
		}
		for (int i = 0; i < 4; i++) {
			// drawX and drawY are from the last drawReady. A 10 × 10 box covers the 8 × 8 sprite
			// and a pixel around it.
			repaintArea(g, settings.ghosts[i].drawX - 1, settings.ghosts[i].drawY - 1, 10, 10);
		}
		player.paintBox(g);
		drawReady(g);
	}

	/** The ghosts and Ms. PAC-MAN where they stand. */
	public void drawReady(Graphics g) {
		if (idle) {
			return;
		}
		for (int i = 0; i < 4; i++) {
			GhostAI ghost = settings.ghosts[i];
			int[] pos = pixelToScreen(ghost.pixelX, ghost.pixelY);
			ghost.drawX = pos[0] - 4;
			ghost.drawY = pos[1] - 4;
			if (i == eatenGhost) {
				// comboIndex was raised after scoring, so 1 shows the first score image. Indexes
				// from 4 up all show the fourth.
				drawDigit(g, GHOST_SCORE_IMAGE + (settings.comboIndex > 4 ? 3 : settings.comboIndex - 1), pos[0], pos[1]);
				continue;
			}
			// All ghosts are hidden once her death is under way.
			if (ghost.hidden != 0 || (player.mode == 1 && player.deathStage != 0)) {
				continue;
			}
			int image = ghostImages[i];
			if (ghost.eaten != 0) {
				image = EYES_IMAGE;
			} else if (ghost.frightened) {
				image = (ghost.blinking != 0 ? screen.blinkFramesAlt : screen.blinkFrames)[ghost.direction];
			}
			g.setClip(8, 13, 112, 124);
			g.clipRect(ghost.drawX, ghost.drawY, 8, 8);
			// The sprite holds two frames side by side. The 8 × 8 clip shows one, switching every
			// 120 ms.
			g.drawImage(settings.images[image], ghost.drawX - ((blinkTime / 120) % 2) * 8, ghost.drawY,
					Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 128, 160);
		player.paintPlayer(g);
		g.setClip(0, 0, 128, 160);
	}

	/** The actors again, after a power pellet turned the ghosts blue. */
	public void drawTitle(Graphics g) {
		drawLevelIntro(g);
	}

	/** The maze in white, flashing once it is cleared. */
	public void drawGameOver(Graphics g) {
		drawPicture(g, 1, 8, 13, 112, 124);
	}

	/** The maze in its colour, flashing once it is cleared. */
	public void drawDots(Graphics g) {
		drawPicture(g, 0, 8, 13, 112, 124);
	}

	/** The power pellets, blinking. */
	public void drawFlash(Graphics g) {
		for (int column = 0; column < 28; column++) {
			for (int row = 0; row < 31; row++) {
				if (settings.tiles[tileIndexAt(29 - column, row + 1)] == 20) {
					repaintArea(g, 8 + (column << 2), 13 + (row << 2), 4, 4);
				}
			}
		}
	}

	/** Nothing queues this event: the whole maze. */
	public void drawBanner(Graphics g) {
		paint(g);
	}

	/** Nothing queues this event: the whole maze. */
	public void drawPause(Graphics g) {
		paint(g);
	}

	/** Ms. PAC-MAN's sprite facing dir at a screen point. */
	public void drawPlayer(Graphics g, int x, int y, int dir) {
		g.setClip(x - 4, y - 4, 8, 8);
		// Right, down, left and up use sprites 38, 35, 37 and 39.
		g.drawImage(settings.images[36 + (dir == 0 ? 2 : dir == 1 ? -1 : dir == 2 ? 1 : 3)], x - 4, y - 4,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 128, 160);
	}
}

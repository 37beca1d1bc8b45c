/*
 * Plays a scripted interlude between game levels, using three tables of timed steps; each step
 * places, moves and shows or hides sprite animations held in a fixed array of slots. The
 * constructor picks a table and loads its step 0. Each update starts the level's music, then
 * advance turns frame time into ticks, beats and pixel moves, and advanceTime calls loadStep to
 * move to the next step once the current step's time is used up. When the last step ends, step
 * becomes -1, and update either chains to the next table (during the victory sequence) or switches
 * the canvas to another screen. paint draws the current step's slots and a row of level symbols.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CoffeebreakScreen implements BasicScreen {

	private GameCanvas canvas;

	/**
	 * Slots are indexed by column 0 of each schedule row; loadStep creates them lazily and nulls
	 * any left inactive when the next step loads.
	 */
	private AnimationData[] animations;

	/**
	 * Index into schedules: 0, 1 or 2.
	 */
	private byte level = 0;
	/**
	 * Sum of the current table's step durations, recomputed whenever the level changes.
	 */
	private long total_duration;

	/**
	 * Index of the current step in the current table; -1 marks the table as finished.
	 */
	private byte step;
	private int step_time = 0; // time spent on current step
	private int ticks = 0; // time since last beat
	private int beats = 0; // # beats since start - for flickering effects

	private boolean paused = false;
	/**
	 * Set once this level's music has been requested, so the sound starts once per level and not
	 * on every frame while step stays 0.
	 */
	private boolean new_step = false;

	/**
	 * Indexed by sprite id, in the same order as spriteInfo.
	 */
	private Image[] sprites = null;
	private GameSettings game;

	/**
	 * These two fields are declared before the schedule tables because field initialisers run in
	 * textual order, so the tables are built with 128 and 160; later writes to these fields do not
	 * change them.
	 */
	private int scrnW = 128;
	private int scrnH = 160;

	// Each schedule is a list of steps. The first row of a step holds its
	// duration, every further row describes one animation:
	//
	// { animation slot, sprite, initial X, initial Y, x speed divisor, y speed divisor, active }
	//
	// Integer.MIN_VALUE keeps the value from the previous step.

	private final int scheduleA[][][] = {
{{9600}, {5, 23, 40, 50, 0, 0, 1}, {9, 0, 38, 48, 0, 0, 1}, {6, 12, 44, 46, 0, 0, 1}},
{{3200}, {5, 22, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 1},
{9, 0, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 1},
{6, 12, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0}},
{{8000}, {5, 23, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0},
{9, 0, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0}},
{{59200}, {0, 8, -12, 42, 59200 / (scrnW + 42), 0, 0}, {2, 3, -60, 42, 59200 / (scrnW + 72 + 6), 0, 0},
{1, 4, scrnW + 12, 83, -59200 / (scrnW + 42), 0, 0}, {3, 10, scrnW + 60, 84, -59200 / (scrnW + 72 + 6), 0, 0}},
{{32000}, {0, 7, scrnW + 12, scrnH >> 1, -32000 / ((scrnW >> 1) - 6 + 12), 0, 1},
{2, 2, scrnW + 60, scrnH >> 1, -40000 / (60 + ((scrnW >> 1) - 6)), 0, 1},
{1, 5, -12, (scrnH >> 1) - 1, 32000 / ((scrnW >> 1) - 6 + 12), 0, 1},
{3, 11, -60, scrnH >> 1, 40000 / (60 + ((scrnW >> 1) - 6)), 0, 1}},
{{8000}, {0, 9, (scrnW >> 1) + 6, Integer.MIN_VALUE, 0, -13760 / (scrnH / 2 - 42 + 24), 1},
{2, 2, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{1, 6, (scrnW >> 1) - 6, Integer.MIN_VALUE, 0, -13760 / (scrnH / 2 - 42 + 24), 1},
{3, 11, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}},
{{960}, {0, 9, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{2, 2, Integer.MIN_VALUE, Integer.MIN_VALUE, 48000 / scrnW, -28000 / scrnH, 1},
{1, 6, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{3, 11, Integer.MIN_VALUE, Integer.MIN_VALUE, -48000 / scrnW, -28000 / scrnH, 1}},
{{960}, {0, 9, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{2, 2, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 24000 / scrnH, 1},
{1, 6, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{3, 11, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 24000 / scrnH, 1}},
{{960}, {0, 9, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{2, 2, Integer.MIN_VALUE, scrnH >> 1, Integer.MIN_VALUE, -28000 / scrnH, 1},
{1, 6, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{3, 11, Integer.MIN_VALUE, scrnH >> 1, Integer.MIN_VALUE, -28000 / scrnH, 1}},
{{960}, {0, 9, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{2, 2, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 28000 / scrnH, 1},
{1, 6, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{3, 11, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 28000 / scrnH, 1}},
{{960}, {0, 9, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{2, 2, Integer.MIN_VALUE, scrnH >> 1, Integer.MIN_VALUE, -28000 / scrnH, 1},
{1, 6, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{3, 11, Integer.MIN_VALUE, scrnH >> 1, Integer.MIN_VALUE, -28000 / scrnH, 1}},
{{960}, {0, 9, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{2, 2, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 28000 / scrnH, 0},
{1, 6, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{3, 11, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 28000 / scrnH, 0}},
{{12000}, {0, 7, Integer.MIN_VALUE, 18, 0, 0, 0}, {1, 5, Integer.MIN_VALUE, 17, 0, 0, 0},
{4, 1, scrnW >> 1, 15, 0, 0, 0}}
};

	/**
	 * A step made of only a duration row, such as {{48000}}, draws and moves nothing, but loadStep
	 * still releases the slots the step before it left inactive.
	 */
	private final int scheduleB[][][] = {
{{9600}, {5, 23, 40, 50, 0, 0, 1}, {9, 13, 38, 48, 0, 0, 1},
{6, 14, 44, 46, 0, 0, 1}},
{{3200}, {5, 22, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 1},
{9, 13, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 1},
{6, 14, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0}},
{{6400}, {5, 23, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0},
{9, 13, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0}},
{{48000}},
{{24000}, {0, 8, -12, 42, 24000 / (scrnW + 36), 0, 0}, {1, 5, -72, 41, 24000 / (scrnW + 84), 0, 0}},
{{46400}},
{{24000}, {1, 4, scrnW + 12, 83, -24000 / (scrnW + 36), 0, 0}, {0, 7, scrnW + 72, 84, -24000 / (scrnW + 84), 0, 0}},
{{43200}},
{{24000}, {0, 8, -12, 68, 24000 / (scrnW + 36), 0, 0}, {1, 5, -72, 67, 24000 / (scrnW + 84), 0, 0}},
{{73600}},
{{9600}, {1, 4, scrnW + 12, 49, -9600 / (scrnW + 36), 0, 0}, {0, 7, scrnW + 72, 50, -9600 / (scrnW + 84), 0, 0}},
{{41600}, {0, 8, -12, 92, 9600 / (scrnW + 36), 0, 0}, {1, 5, -72, 91, 9600 / (scrnW + 84), 0, 0}}
};

	/**
	 * On alternate 1440-tick steps, slot 8's Y divisor flips sign, and Y is reset to 86 every
	 * other step, so it moves up and down while travelling left.
	 */
	private final int scheduleC[][][] = {
{{9600}, {5, 23, 40, 50, 0, 0, 1}, {9, 15, 38, 48, 0, 0, 1},
{6, 21, 44, 46, 0, 0, 1}},
{{3200}, {5, 22, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 1},
{9, 15, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 1},
{6, 21, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0}},
{{6400}, {5, 23, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0},
{9, 15, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0}},
{{27200}, {0, 19, 4, 84, 0, 0, 1}, {1, 18, 16, 83, 0, 0, 1}, {7, 20, scrnW + 32, 42, -52800 / scrnW, 0, 1},
{8, 17, scrnW + 32, 48, -52800 / scrnW, 0, 1}},
{{24000}, {0, 19, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{1, 18, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{7, 20, Integer.MIN_VALUE, Integer.MIN_VALUE, -36800 / scrnW, Integer.MIN_VALUE, 1},
{8, 17, Integer.MIN_VALUE, Integer.MIN_VALUE, -112000 / scrnW, 600, 1}},
{{1440}, {0, 19, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{1, 18, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{7, 20, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{8, 17, Integer.MIN_VALUE, Integer.MIN_VALUE, -104000 / scrnW, -72000 / scrnH, 1}},
{{1440}, {0, 19, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{1, 18, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{7, 20, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{8, 17, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 72000 / scrnH, 1}},
{{1440}, {0, 19, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{1, 18, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{7, 20, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{8, 17, Integer.MIN_VALUE, 86, Integer.MIN_VALUE, -72000 / scrnH, 1}},
{{1440}, {0, 19, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{1, 18, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{7, 20, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{8, 17, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 72000 / scrnH, 1}},
{{1440}, {0, 19, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{1, 18, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{7, 20, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{8, 17, Integer.MIN_VALUE, 86, Integer.MIN_VALUE, -72000 / scrnH, 1}},
{{1440}, {0, 19, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{1, 18, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1},
{7, 20, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 0},
{8, 17, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 72000 / scrnH, 1}},
{{16000}, {0, 19, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 0},
{1, 18, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 0},
{8, 16, Integer.MIN_VALUE, 86, 0, 0, 0}}
};

	/**
	 * The outer index is the level chosen in the constructor.
	 */
	private final int schedules[][][][] =
		{ scheduleA, scheduleB, scheduleC };

	// One entry per sprite:
	//
	// { sprite id, frame width, frame height, anchor X, anchor Y }
	//
	private final int spriteInfo[][] = {
		{  0,  6,  6, 2, 2 },
		{  1, 12, 12, 1, 2 },
		{  2, 12, 12, 1, 0 },
		{  3, 12, 12, 1, 0 },
		{  4, 14, 14, 1, 0 },
		{  5, 14, 14, 1, 0 },
		{  6, 14, 14, 1, 0 },
		{  7, 12, 12, 1, 0 },
		{  8, 12, 12, 1, 0 },
		{  9, 12, 12, 1, 0 },
		{ 10, 12, 12, 1, 0 },
		{ 11, 12, 12, 1, 0 },
		{ 12, 54,  6, 0, 2 },
		{ 13,  6,  6, 2, 2 },
		{ 14, 54,  6, 0, 2 },
		{ 15,  6,  6, 2, 2 },
		{ 16,  6, 14, 0, 0 },
		{ 17,  6,  9, 0, 0 },
		{ 18, 14, 14, 0, 0 },
		{ 19, 12, 12, 0, 0 },
		{ 20, 24, 14, 0, 0 },
		{ 21, 36,  6, 0, 1 },
		{ 22, 24, 24, 2, 2 },
		{ 23, 24, 24, 2, 2 },
	};

	public CoffeebreakScreen(GameCanvas canvas, int the_level) {

		try {
			this.canvas = canvas;
			game = SystemData.settings;

			scrnW = 128;
			scrnH = 160;

			// The_level values 10 and 11 select tables 0 and 1; any other value selects table 2.
			switch (the_level) {
				case 10:
					level = 0;
					break;
				case 11:
					level = 1;
					break;
				default:
					level = 2;
					break;
			}

			animations = new AnimationData[24]; // one slot per animation index
			SystemData.loadSpriteSet(1);
			sprites = SystemData.loadImages(0);
			total_duration = levelDuration(level);
			// Step 0 is loaded here so that the first paint and advance find populated slots.
			loadStep(level, 0);
		} catch (Exception e) {
		}
	}

	public void update() {

		if (paused) return;
		// The size is restored on every update, because paint and drawHud clip and fill with these
		// fields.
		scrnW = 128;
		scrnH = 160;
		//
		// Music
		//
		if (step == 0 && !new_step) {
			new_step = true;

			int sample_id = -1;

			// Each table has its own sample: 1, 2 or 3.
			if (level == 0) {
				sample_id = 1;
			} else if (level == 1) {
				sample_id = 2;
			} else {
				sample_id = 3;
			}

			try {
				SystemData.soundEngine.stopSound();
				SystemData.soundEngine.requestSound(sample_id);
			} catch (Exception e) {
				;
			}
		}

		//
		// End level
		//
		if (step == -1) {
			SystemData.soundEngine.stopSound();

			if (SystemData.victorySequence) {
				// Clearing the flag lets the music block above request the next table's sample
				// once step is back at 0.
				new_step = false;

				// Table 2 is the last. Finishing it ends the sequence; otherwise the next table
				// starts at step 0.
				if (level == 2) {
					canvas.setScreen(0, 8);
					SystemData.victorySequence = false;
				} else {
					step = 0;
					level++;
					total_duration = levelDuration(level);

					try {
						loadStep(level, step);
					} catch (Exception e) {
					}
				}
			} else {
				// Outside the victory sequence only one table plays before the canvas switches
				// screens.
				canvas.setScreen(1, 13);
			}
		} else {
			advance();
		}
	}

	public void pause() {

		try {
			SystemData.soundEngine.stopSound();
			SystemData.soundEngine.releaseAll();
		} catch (Exception e) {
			;
		}
		paused = true;
	}

	public void resume() {

		// Only the flag is cleared. Since new_step is still set, update does not request the music
		// again.
		paused = false;
	}

	public void paint(Graphics g) {

		g.setColor(0x000000);
		g.setClip(0, 0, scrnW, scrnH + 0);
		g.fillRect(0, 0, scrnW, scrnH + 0);

		if (step == -1) {
			return;
		} else {
			// Row 0 of a step holds its duration, so drawing starts at row 1. Every listed slot is
			// passed to draw along with the beat count, whatever its active flag.
			for (int i = 1; i < schedules[level][this.step].length; i++) {
				animations[schedules[level][this.step][i][0]].draw(g, beats);
			}
		}

		drawHud(g);
	}

	//
	// Private movement/animation engine stuff
	//

	private final void advance() {

		// Frame time is scaled by 90*16/100 = 14.4 into schedule ticks, and the cast happens
		// before the division: a frameTime of 50 gives 72000/100 = 720 ticks.
		int dt = (int) ((SystemData.frameTime * 90L * 16L)) / 100;

		this.step_time += dt;
		this.ticks += dt;

		int ticks_per_beat;

		// Level 2 uses longer beats. At 960 ticks per beat, each 960-tick step of table 0 lasts
		// exactly one beat.
		if (level == 2) {
			ticks_per_beat = 2400;
		} else {
			ticks_per_beat = 960;
		}

		// Leftover ticks carry into later frames: with 960 ticks per beat, two 720-tick frames
		// give one beat and leave 480.
		while (ticks >= ticks_per_beat) {
			beats++;
			ticks -= ticks_per_beat;
		}

		// Try to catch as many steps as possible.

		while (step != -1 && dt >= stepDuration(level, step)) {
			// A long frame is split so that each whole step is advanced in a step-sized chunk,
			// with a repaint after each chunk, before the remainder is applied. The step != -1
			// check must come first, because stepDuration would index the table with -1.
			dt -= stepDuration(level, step);
			advanceTime(stepDuration(level, step));
			canvas.repaint();
			canvas.serviceRepaints();
		}

		// The remainder is applied only while a step is still loaded.
		if (step != -1)
			advanceTime(dt);
	}

	private final void advanceTime(int dt_ms) {

		// Both accumulators receive the same elapsed ticks. drainX and drainY turn them into whole
		// pixels and keep the rest.
		for (int i = 1; i < schedules[level][this.step].length; i++) {
			byte animation = (byte) (schedules[level][this.step][i][0]);

			animations[animation].accumX += dt_ms;
			animations[animation].accumY += dt_ms;

			animations[animation].posX += drainX(animation);
			animations[animation].posY += drainY(animation);
		}

		// Continue to the next step once the time spent exceeds its duration.

		if (this.step_time > stepDuration(level, this.step)) {
			// Only the excess carries into the next step's time. The finished step's slots get
			// their accumulators zeroed, so residue built up under the old speeds does not count
			// toward the new ones.
			this.step_time -= stepDuration(level, this.step);

			// Reset residue counters to 0

			for (int i = 1; i < schedules[level][this.step].length; i++) {
				int animation = schedules[level][this.step][i][0];

				animations[animation].accumX = 0;
				animations[animation].accumY = 0;
			}

			this.step++;

			// Running past the last row sets step to -1, which update, paint and advance all check
			// before indexing the table.
			if (this.step >= schedules[level].length) {
				this.step = -1; // Finished
			} else {
				loadStep(level, this.step);
			}
		}
	}

	private final short drainX(byte animation) {

		// A period of zero means the slot does not move along X.
		if (animations[animation].periodX == 0) {
			return 0; // Avoid /0
		}

		int	delta  	 = 0;
		// The period is ticks per pixel, and its sign gives the direction. With periodX 348 and
		// 720 ticks accumulated, delta is 2 pixels and 24 ticks stay for the next call; with -348
		// the delta is -2.
		int divisor  = Math.abs(animations[animation].periodX);

		delta = animations[animation].accumX / divisor;
		// Apply the direction of the speed:
		if (animations[animation].periodX < 0) {
			delta = -delta;
		}

		animations[animation].accumX = (short) (animations[animation].accumX%divisor);

        return (short) delta;
    }

    private final short drainY( byte animation ) {

        // Same scheme as drainX on the Y axis. The 600 in scheduleC moves one pixel toward larger
        // Y every 600 ticks.
        if ( animations[animation].periodY == 0 ){
            return 0; // Avoid /0
        }

        int	delta  	 = 0;
		int divisor  = Math.abs( animations[animation].periodY );

		delta = animations[animation].accumY/divisor;
		// Apply the direction of the speed:
		if ( animations[animation].periodY < 0 ){
			delta = -delta;
        }

		animations[animation].accumY = (short) (animations[animation].accumY%divisor);

        return (short) delta;
		}

	private final void loadStep(byte level_to_load, int step_to_load) {

		try {
			// Release inactive animations.
			//
			for (int i = 0; i < animations.length; i++) {
				// Slots left inactive by the previous step are dropped here. A later row for such
				// a slot gets a fresh AnimationData and does not keep the old position or speed.
				if (animations[i] != null) {
					if (!animations[i].active)
						animations[i] = null;
				}
			}

			// For all animations in a screen:

			int animation;
			int sprite_id;

			for (int i = 1; i < schedules[level_to_load][step_to_load].length; i++) {
				animation = schedules[level_to_load][step_to_load][i][0];

				if (animations[animation] == null) {
					animations[animation] = new AnimationData();
				}

				sprite_id = schedules[level_to_load][step_to_load][i][1];

				// sprite_id indexes both the loaded images and spriteInfo, whose rows are listed
				// in id order, so both must keep that order.
				animations[animation].image = sprites[sprite_id];
				animations[animation].frameWidth = (short) spriteInfo[sprite_id][1];
				animations[animation].frameHeight = (short) spriteInfo[sprite_id][2];

				// Frames sit side by side in the image: an image 72 pixels wide with 12-pixel
				// frames gives 6 frames.
				animations[animation].frameCount =
						(short) (animations[animation].image.getWidth() /
								animations[animation].frameWidth);

				animations[animation].anchorX = (short) spriteInfo[sprite_id][3];
				animations[animation].anchorY = (short) spriteInfo[sprite_id][4];

				//
				// Initial position
				//
				if (schedules[level_to_load][step_to_load][i][2] != Integer.MIN_VALUE) {
					// An Integer.MIN_VALUE column keeps the earlier step's value, which holds only
					// while the slot survived the release loop above.
					animations[animation].posX =
							(short) (schedules[level_to_load][step_to_load][i][2]);
				}

				if (schedules[level_to_load][step_to_load][i][3] != Integer.MIN_VALUE) {
					animations[animation].posY =
							(short) (schedules[level_to_load][step_to_load][i][3]);
				}

				//
				// Speed
				//
				if (schedules[level_to_load][step_to_load][i][4] != Integer.MIN_VALUE) {
					// Speeds are divisors, duration over distance. In the fourth step of table 0,
					// 59200 / (128 + 42) = 348 moves slot 0 from -12 across 170 pixels in the
					// step's 59200 ticks.
					animations[animation].periodX =
							(short) (schedules[level_to_load][step_to_load][i][4]);
				}

				if (schedules[level_to_load][step_to_load][i][5] != Integer.MIN_VALUE) {
					animations[animation].periodY =
							(short) (schedules[level_to_load][step_to_load][i][5]);
				}

				//
				// Visible/invisible
				//
				if (schedules[level_to_load][step_to_load][i][6] == 0) {
					// Any nonzero value counts as active.
					animations[animation].active = false;
				} else {
					animations[animation].active = true;
				}
			}
		} catch (Exception e) {
	    }
	}

	private final int stepDuration(byte level, byte step) {

		// Row 0, column 0 of each step holds its tick count. A step of -1 would be out of range
		// here.
		return schedules[level][step][0 /*Time*/][0];
			}

	private final long levelDuration(byte level) {

		// Sums every step's duration; table 0 totals 137760 ticks.
		long total = 0L;
		for (byte i = 0; i < schedules[level].length; i++) {
			total += stepDuration(level, i);
		}
		return total;
		}

	// Draws the level symbols at the bottom right of the screen.
	//
	private final void drawHud(Graphics g) {

		if (SystemData.victorySequence || game == null) {
			return;
		}

		g.setColor(0x000000);
		g.setClip(0, 0, scrnW, scrnH + 0);

		// The 50-by-8 black box starting at x 68 covers the area where the symbols (up to seven)
		// are drawn.
		int chapter_width = 50;
		g.fillRect(68, 140, chapter_width, 8);

		short max_symbols = 6;
		short current_level = game.stage;

		// Because stage is capped at 6, starts_at below always clamps to 0, so symbols always come
		// from the first fruitTable rows.
		if (current_level >= 7) {
			current_level = 6;
		}

		int starts_at = current_level - max_symbols;

		if (starts_at < 0) { starts_at = 0; }

		if (current_level < max_symbols) {
			max_symbols = current_level;
		}

		// The loop bound is inclusive, so stage n draws n + 1 symbols, up to seven, and a negative
		// stage draws none. The x position is 117 - 7(j + 1): stage 3 places symbols at 110, 103,
		// 96 and 89, and a seventh symbol lands at 68.
		for (int i = 0, j = 0; i <= max_symbols; i++, j++) {
			g.drawImage(
					game.images[game.fruit.fruitTable[starts_at++][0]],
					120 - (1 + j) * 7 - 8 + 5,
					140,
					Graphics.TOP | Graphics.LEFT);
					}
				}
}

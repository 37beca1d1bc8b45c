/*
 * Runs a timed demo sequence driven by stageTable: loadStage copies one stage's rows into sprite
 * slots, advance turns elapsed frame time into sprite movement, animation frames and stage
 * changes, and paint draws a black background, a title image, a dotted red border with moving
 * white markers and the current stage's sprites. Rows that use Integer.MIN_VALUE rely on earlier
 * stages having set that value, so stages must run in order from 0. After the last stage, stage
 * becomes -1 and the next update replaces the settings and switches screens. While paused, update
 * does nothing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AttractScreen implements BasicScreen {
    private GameCanvas canvas;
    /**
     * Seven slots indexed by the first number of each sprite row; a slot stays null until a stage
     * lists it.
     */
    private AnimationData[] sprites;
    private Image[] images = null;
    private long totalDuration;
    /**
     * Time spent in the current stage, in the same units as the durations: each tick adds
     * SystemData.frameTime times 16.
     */
    private int elapsed = 0;
    /**
     * Leftover time under 1200 units toward the next animation frame.
     */
    private int tickRemainder = 0;
    /**
     * Animation frame counter, passed to AnimationData.draw, which wraps it by each strip's frame
     * count.
     */
    private int cycle = 0;
    /**
     * Index into stageTable; -1 once the last stage has ended, which makes paint draw nothing and
     * update switch screens.
     */
    private byte stage = 0;
    private boolean paused = false;
    /**
     * With 2-pixel dots the border is 50 columns by 28 rows, that is 100 by 56 pixels.
     */
    private static int dotSize = 2;
    private static int columnCount = 100 / dotSize;
    private static int rowCount = 56 / dotSize;
    /**
     * Starting cells of two white markers per edge: top 50 and 24, bottom 0 and 24, left 0 and 14,
     * right 28 and 14. Being static, the positions persist across instances of this screen.
     */
    private static int topDotA = (columnCount / 2) * 2;
    private static int topDotB = ((columnCount >> 1) / 2) * 2;
    private static int bottomDotA = 0;
    private static int bottomDotB = ((columnCount >> 1) / 2) * 2;
    private static int leftDotA = 0;
    private static int leftDotB = ((rowCount >> 1) / 2) * 2;
    private static int rightDotA = (rowCount / 2) * 2;
    private static int rightDotB = ((rowCount >> 1) / 2) * 2;
    // Per stage: {duration}, then per sprite {slot, image, x, y, periodX, periodY, keep}; Integer.MIN_VALUE leaves a value unchanged
    private int[][][] stageTable = {{{25600}, {4, 7, 66, 80, 0, 0, 1}, {5, 14, 66, 60, 0, 0, 1}}, {{54400}, {4, 7, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 1}, {5, 14, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 1}, {0, 0, 128, 112, -425, 0, 1}}, {{19200}, {4, 7, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {5, 14, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0}, {0, 1, 0, Integer.MIN_VALUE, 0, -320, 1}}, {{9600}, {4, 10, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {0, 1, Integer.MIN_VALUE, 50, 0, 0, 1}}, {{54400}, {4, 10, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {0, 1, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {2, 17, 128, 112, -425, 0, 1}}, {{14400}, {4, 10, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {0, 1, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {2, 4, 0, Integer.MIN_VALUE, 0, -320, 1}}, {{9600}, {4, 8, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {0, 1, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {2, 4, Integer.MIN_VALUE, 66, 0, 0, 1}}, {{54400}, {4, 8, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {0, 1, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {2, 4, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {1, 15, 128, 112, -425, 0, 1}}, {{9600}, {4, 8, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {0, 1, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {2, 4, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {1, 2, 0, Integer.MIN_VALUE, 0, -320, 1}}, {{9600}, {4, 12, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {0, 1, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {2, 4, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {1, 2, Integer.MIN_VALUE, 82, 0, 0, 1}}, {{54400}, {4, 12, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {0, 1, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {2, 4, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {1, 2, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {3, 5, 128, 112, -425, 0, 1}}, {{4800}, {4, 12, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {0, 1, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {2, 4, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {1, 2, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {3, 6, 0, Integer.MIN_VALUE, 0, -320, 1}}, {{9600}, {4, 9, 66, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {5, 11, 66, 60, 0, 0, 1}, {0, 1, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {2, 4, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {1, 2, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {3, 6, Integer.MIN_VALUE, 98, 0, 0, 1}}, {{32000}, {4, 9, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 1}, {5, 11, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {0, 1, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {2, 4, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {1, 2, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {3, 6, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 1}, {6, 16, 128, 112, -421, 0, 1}}, {{24000}, {4, 9, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0}, {5, 11, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 0}, {0, 1, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 0}, {2, 4, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 0}, {1, 2, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 0}, {3, 6, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 0}, {6, 3, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0}}};
    // Per image: {index, frame width, frame height, anchor x, anchor y}
    private int[][] imageTable = {{0, 12, 12, 0, 0}, {1, 12, 12, 0, 0}, {2, 12, 12, 0, 0}, {3, 14, 14, 0, 0}, {4, 12, 12, 0, 0}, {5, 12, 12, 0, 0}, {6, 12, 12, 0, 0}, {7, 48, 8, 1, 0}, {8, 48, 8, 1, 0}, {9, 96, 8, 1, 0}, {10, 48, 8, 1, 0}, {11, 96, 8, 1, 0}, {12, 48, 8, 1, 0}, {13, 108, 8, 1, 0}, {14, 48, 8, 1, 0}, {15, 12, 12, 0, 0}, {16, 14, 14, 0, 0}, {17, 12, 12, 0, 0}};

    /**
     * Prepares seven sprite slots, loads the images and applies stage 0. Exceptions are caught and
     * dropped, so an error part way through leaves the later steps undone.
     */
    public AttractScreen(GameCanvas canvas) {
        try {
            this.canvas = canvas;
            this.canvas.onScreenEvent(0);
            this.canvas.setLabels(null, "Back");
            this.sprites = new AnimationData[7];
            this.totalDuration = this.computeTotalDuration();
            this.canvas.onScreenEvent(10);
            SystemData.loadSpriteSet(0);
            this.images = SystemData.loadImages(80);
            try {
                this.loadStage(0);
            } catch (Exception e) {
            }

            this.canvas.onScreenEvent(100);
        } catch (Exception e) {
        }

    }

    /**
     * Reads SystemData.pressedKeys each tick. The sequence ends one tick after the last stage:
     * advance sets stage to -1, and the next call builds fresh GameSettings and switches screens
     * instead of advancing.
     */
    public void update() {
        if (!this.paused) {
            this.handleKey(SystemData.pressedKeys);
            if (this.stage == -1) {
                SystemData.settings = new GameSettings();
                this.canvas.setScreen(1, 9);
            } else {
                this.advance();
            }

        }
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * Key codes 262144 and 524288 flip the sound and vibration flags held in SystemData.
     * Separately, any key with bit 64 or 128 set leaves through setScreen(0, 8).
     */
    public synchronized void handleKey(int key) {
        if (key == 262144) {
            SystemData.soundEngine.setSoundEnabled(!SystemData.soundOn);
        } else if (key == 524288) {
            SystemData.soundEngine.setVibrationEnabled(!SystemData.vibrateOn);
        }

        if ((key & 192) != 0) {
            this.canvas.setScreen(0, 8);
        }

    }

    /**
     * Drawing order matters: background fill, title image, border, markers, then sprites on top.
     * An exception is swallowed and ends the rest of that frame's drawing.
     */
    public void paint(Graphics graphics) {
        try {
            if (this.stage == -1) {
                return;
            }

            graphics.setColor(0);
            graphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight() + 0);
            graphics.drawImage(this.images[13], this.canvas.getWidth() / 2, 4, Graphics.TOP | Graphics.HCENTER);
            this.drawGrid(graphics);
            this.drawMarkers(graphics);

            for(byte index = 1; index < this.stageTable[this.stage].length; ++index) {
                int type = this.stageTable[this.stage][index][0];
                // Slots 0, 2, 1 and 3 animate only until stages 3, 6, 9 and 12 respectively, and
                // are then drawn frozen on frame 0; other slots always use cycle. For example, in
                // stage 4 slot 0 shows frame 0 while slot 2 still animates.
                if ((type != 0 || this.stage < 3) && (type != 2 || this.stage < 6) && (type != 1 || this.stage < 9) && (type != 3 || this.stage < 12)) {
                    this.sprites[type].draw(graphics, this.cycle);
                } else {
                    this.sprites[type].draw(graphics, 0);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Draws red dots on every other cell of a 100 by 56 rectangle whose top-left is (16, 52). The
     * top and bottom rows run from x 16 to 112 at y 52 and 106. The left and right columns run
     * from y 52 to 104 at x 16 and 114.
     */
    private void drawGrid(Graphics g) {
        int top = 52;
        g.setColor(16711680);

        for(int col = 0; col < columnCount; col += 2) {
            g.fillRect(16 + col * dotSize, top, dotSize, dotSize);
            g.fillRect(16 + col * dotSize, top + 56 - dotSize, dotSize, dotSize);
        }

        for(int row = 0; row < rowCount; row += 2) {
            g.fillRect(16, top + row * dotSize, dotSize, dotSize);
            g.fillRect(116 - dotSize, top + row * dotSize, dotSize, dotSize);
        }

    }

    /**
     * Each call draws the markers and then moves them by two cells, so they travel once per paint,
     * not per unit of time. Top and right markers count down and wrap from 0 back to the maximum.
     * Bottom and left markers count up and wrap to 0 on reaching it. For example, bottomDotA is
     * drawn at cells 0, 2, … 48 and resets when it reaches 50.
     */
    private void drawMarkers(Graphics g) {
        int top = 52;
        g.setColor(16777215);
        g.fillRect(16 + topDotA * dotSize, top, dotSize, dotSize);
        g.fillRect(16 + topDotB * dotSize, top, dotSize, dotSize);
        topDotA -= 2;
        topDotB -= 2;
        if (topDotA == 0) {
            topDotA = (columnCount / 2) * 2;
        }

        if (topDotB == 0) {
            topDotB = (columnCount / 2) * 2;
        }

        g.fillRect(16 + bottomDotA * dotSize, top + 56 - dotSize, dotSize, dotSize);
        g.fillRect(16 + bottomDotB * dotSize, top + 56 - dotSize, dotSize, dotSize);
        bottomDotA += 2;
        bottomDotB += 2;
        if (bottomDotA == (columnCount / 2) * 2) {
            bottomDotA = 0;
        }

        if (bottomDotB == (columnCount / 2) * 2) {
            bottomDotB = 0;
        }

        g.fillRect(16, top + leftDotA * dotSize, dotSize, dotSize);
        g.fillRect(16, top + leftDotB * dotSize, dotSize, dotSize);
        leftDotA += 2;
        leftDotB += 2;
        if (leftDotA == (rowCount / 2) * 2) {
            leftDotA = 0;
        }

        if (leftDotB == (rowCount / 2) * 2) {
            leftDotB = 0;
        }

        g.fillRect(116 - dotSize, top + rightDotA * dotSize, dotSize, dotSize);
        g.fillRect(116 - dotSize, top + rightDotB * dotSize, dotSize, dotSize);
        rightDotA -= 2;
        rightDotB -= 2;
        if (rightDotA == 0) {
            rightDotA = (rowCount / 2) * 2;
        }

        if (rightDotB == 0) {
            rightDotB = (rowCount / 2) * 2;
        }

    }

    private final void advance() {
        // Time step scaled by 16. With frameTime 50, delta is 800, and two ticks give 1600, which
        // adds one to cycle and leaves 400 in tickRemainder.
        int delta = (int)(SystemData.frameTime * 16L);
        this.elapsed += delta;
        this.tickRemainder += delta;
        this.cycle += this.tickRemainder / 1200;
        this.tickRemainder -= 1200 * (this.tickRemainder / 1200);

        // Moves each sprite listed in the current stage; advanceX and advanceY consume whole
        // periods from the accumulators and keep the remainder for later ticks.
        for(byte index = 1; index < this.stageTable[this.stage].length; ++index) {
            byte type = (byte)this.stageTable[this.stage][index][0];
            this.sprites[type].accumX += delta;
            this.sprites[type].accumY += delta;
            this.sprites[type].posX += this.advanceX(type);
            this.sprites[type].posY += this.advanceY(type);
        }

        // The overrun past the stage's duration carries into the next stage: 26000 elapsed in
        // stage 0 (25600) starts stage 1 at 400.
        if (this.elapsed > this.stageDuration(this.stage)) {
            this.elapsed = (int)(this.elapsed - this.stageDuration(this.stage));

            // Clears the movement accumulators so a partial period from this stage does not move a
            // sprite in the next one.
            for(byte index = 1; index < this.stageTable[this.stage].length; ++index) {
                int type = this.stageTable[this.stage][index][0];
                this.sprites[type].accumX = 0;
                this.sprites[type].accumY = 0;
            }

            // Past the last of the 15 stages, stage becomes -1 and no stage is loaded; update acts
            // on it on its next call.
            ++this.stage;
            if (this.stage >= this.stageTable.length) {
                this.stage = -1;
            } else {
                try {
                    this.loadStage(this.stage);
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * A sprite moves one pixel per |periodX| accumulated units, in the direction of periodX's
     * sign; 0 means no horizontal movement. With periodX -425 and accumX 900, this returns -2 and
     * leaves 50.
     */
    private final short advanceX(int type) {
        if (this.sprites[type].periodX == 0) {
            return 0;
        } else {
            int period = Math.abs(this.sprites[type].periodX);
            int advance = this.sprites[type].accumX / period;
            if (this.sprites[type].periodX < 0) {
                advance = -advance;
            }

            this.sprites[type].accumX %= period;
            return (short)advance;
        }
    }

    /**
     * Vertical counterpart of advanceX; with periodY -320 and accumY 700, it returns -2 and leaves
     * 60.
     */
    private final short advanceY(int type) {
        if (this.sprites[type].periodY == 0) {
            return 0;
        } else {
            int period = Math.abs(this.sprites[type].periodY);
            int advance = this.sprites[type].accumY / period;
            if (this.sprites[type].periodY < 0) {
                advance = -advance;
            }

            this.sprites[type].accumY %= period;
            return (short)advance;
        }
    }

    /**
     * Applies one stage's sprite rows to the slots. Slots whose keep flag was 0 in the previous
     * load are dropped first, so such a sprite still shows for its own stage but starts fresh if a
     * later stage lists it again. Any exception ends the method, leaving the remaining rows
     * unapplied.
     */
    private final void loadStage(int stage) throws IOException {
        try {
            int i;
            for(i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i] != null && !this.sprites[i].active) {
                    this.sprites[i] = null;
                }
            }

            for(i = 1; i < this.stageTable[stage].length; ++i) {
                int type = this.stageTable[stage][i][0];
                if (this.sprites[type] == null) {
                    this.sprites[type] = new AnimationData();
                }

                int index = this.stageTable[stage][i][1];
                if (index >= 0) {
                    this.sprites[type].image = this.images[index];
                    this.sprites[type].frameWidth = (short)this.imageTable[index][1];
                    this.sprites[type].frameHeight = (short)this.imageTable[index][2];
                    // Frames lie side by side in the strip, so a 36-pixel-wide image with frame
                    // width 12 yields 3 frames.
                    this.sprites[type].frameCount = (short)(this.sprites[type].image.getWidth() / this.sprites[type].frameWidth);
                    this.sprites[type].anchorX = this.imageTable[index][3];
                    this.sprites[type].anchorY = this.imageTable[index][4];
                }

                if (this.stageTable[stage][i][2] != Integer.MIN_VALUE) {
                    this.sprites[type].posX = (short)this.stageTable[stage][i][2];
                }

                if (this.stageTable[stage][i][3] != Integer.MIN_VALUE) {
                    this.sprites[type].posY = (short)this.stageTable[stage][i][3];
                }

                if (this.stageTable[stage][i][4] != Integer.MIN_VALUE) {
                    this.sprites[type].periodX = (short)this.stageTable[stage][i][4];
                }

                if (this.stageTable[stage][i][5] != Integer.MIN_VALUE) {
                    this.sprites[type].periodY = (short)this.stageTable[stage][i][5];
                }

                // The keep flag decides whether the next loadStage keeps this slot.
                if (this.stageTable[stage][i][6] == 0) {
                    this.sprites[type].active = false;
                } else {
                    this.sprites[type].active = true;
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * The first row of each stage holds only its duration.
     */
    private final long stageDuration(int stage) {
        return this.stageTable[stage][0][0];
    }

    /**
     * Sums all 15 stage durations, 385600 in total. Since advance scales frameTime by 16, that is
     * 24100 units of SystemData.frameTime.
     */
    private final long computeTotalDuration() {
        long sum = 0L;

        for(byte index = 0; index < this.stageTable.length; ++index) {
            sum += this.stageDuration(index);
        }

        return sum;
    }
}

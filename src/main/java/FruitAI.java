/*
 * Drives the bonus fruit as a GhostAI subclass. spawn places it at a random side edge once 70 or
 * 170 dots have been eaten. retarget steers it toward the targetTiles waypoint picked by animStep,
 * and update advances animStep at each waypoint until the last one clears fruitValue and queues
 * event 16. animate flips bobPhase on a 150 ms timer, and drawFruit uses it to bob the sprite
 * while clipping it at the maze edges. drawBonus and drawEaten show and clear the score sprite
 * once the fruit is gone, with shared state kept in maze.screen.settings.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class FruitAI extends GhostAI
{
	// per level: [0] = fruitType, [1] = fruitTimer, [2] = fruitSprite
	public final int fruitTable[][] = { {7, 6, 12}, {55, 7, 15}, {34, 8, 17}, {53, 9, 19}, {0, 10, 13}, {40, 11, 16}, {1, 12, 18} };
	
	private byte animStep = 0;
	
	private int timer;
	
	/**
	 * These waypoints are visited in order; each spawn rewrites row 3 to an exit at column 0 or
	 * 32.
	 */
	private final byte[][] targetTiles = { {11, 18}, {20, 12}, {11, 18}, {0, 0} };

	public FruitAI(byte index, Maze aMaze)
	{
		super(index, aMaze);
	}
	
    public void reset()
    {
    	mode = 0;
    	
    	pixelX = GameSettings.fruitEntries[0][0][0];
    	pixelY = GameSettings.fruitEntries[0][0][2];
    	// Subtraction binds before the shift, so this is (pixelX - 30) << 3.
    	posX = pixelX - 30 << 3;
    	posY = pixelY - 32 << 3;
    	
    	homeX = posX;
    	homeY = posY;

    	moveState = 2;
    	direction = 2;
    	
    	timer = 0;
    	
    	dirX = Maze.directions[direction][0];
    	dirY = Maze.directions[direction][1];
    	targetX = Maze.directions[direction][0];
    	targetY = Maze.directions[direction][1];
    }

    public void clearFlags()
    {
    	mode = 0;
    	eaten = 0;
    	frightened = false;
    	blinking = 0;
    	hidden = 0;
    	visible = 0;
    	reverse = false;
    	inHouse = false;
    	locked = false;
    }
    
	public void update()
	{
		// Reaching waypoint 3 ends the run: setting fruitValue to 0 marks the fruit as gone, which
		// lets spawn and drawBonus go ahead.
		if(posX == targetTiles[animStep][0] && posY == targetTiles[animStep][1])
		{
			if(animStep < 3)
			{
				++animStep;
			}
			else
			{
				animStep = 0;
				maze.screen.settings.fruitValue = 0;
				maze.screen.queueEvent(16, false, null);
			}
		}
		// updateEaten is skipped on frames where these frameMask bits are all clear.
		if( (maze.screen.settings.frameMask & 0x22222222) == 0)
			return;
		
		updateEaten();
	}

	
	public void retarget()
	{
		byte tx = targetTiles[animStep][0];
		byte ty = targetTiles[animStep][1];
		// steerTowards returns the next target x, the next target y and the new direction, in that
		// order.
		int[] target = maze.steerTowards(posX, posY, direction, tx, ty);
		targetX = target[0];
		targetY = target[1];
		direction = (byte)target[2];
	}
	
	public void spawn()
	{
		boolean spawned = false;
		
		if(maze.screen.settings.freezeTimer != 0)
			return;
		
		if(maze.screen.settings.fruitValue != 0)
			return;
		
		// The dot counts must match exactly, and each threshold's flag lets it fire only once.
		if(maze.screen.settings.dotsEaten == 70)
		{
			if(maze.screen.settings.firstFruitOut == false)
			{
				maze.screen.settings.firstFruitOut = true;
				spawned = true;
			}
		}
		else if(maze.screen.settings.dotsEaten == 170)
		{
			if(maze.screen.settings.secondFruitOut == false)
			{
				spawned = true;
				maze.screen.settings.secondFruitOut = true;
			}
		}
		
		if(spawned)
		{
			Random random = new Random();
			int index = 0;
			
			animStep = 0;
			
			index = maze.screen.settings.stage;
			// From stage 7 up, a random fruitTable row is picked.
			if(index >= 7)
				index = Math.abs(random.nextInt()) % 7;
			
			int entry = Math.abs(random.nextInt()) & 1;
			int isLeft = Math.abs(random.nextInt()) & 1;
			// A left entry starts at tile 2 moving in direction 2; a right entry starts at tile 31
			// moving in direction 0.
			if(isLeft == 0)
			{
				posX = 2;
				pixelX = 16;
				moveState = 2;
				direction = 2;
			}
			else
			{
				posX = 31;
				pixelX = 252;
				moveState = 0;
				direction = 0;
			}

			posY = GameSettings.fruitEntries[maze.screen.settings.mazeIndex][entry][2];
			dirX = Maze.directions[direction][0];
			dirY = Maze.directions[direction][1];
			targetX = Maze.directions[direction][0];
			targetY = Maze.directions[direction][1];
			
    		// For posY 35, (35 - 32) << 3 = 24, plus 6 minus 2 gives 28.
    		pixelY = (6 + (posY - 32 << 3)) - 2;
    		
			// The exit row is rolled separately from the entry row.
			entry = Math.abs(random.nextInt()) & 1;
			if((Math.abs(random.nextInt()) & 1) == 0)
				targetTiles[3][0] = 0;
			else
				targetTiles[3][0] = 32;
			targetTiles[3][1] = GameSettings.fruitEntries[maze.screen.settings.mazeIndex][entry][2];
			
			maze.screen.settings.fruitType = fruitTable[index][0];
			maze.screen.settings.fruitValue = fruitTable[index][1];
			maze.screen.settings.fruitSprite = fruitTable[index][2];
		}
		
	}

	public void animate()
	{
		timer -= SystemData.frameTime; 
		// With 60 ms frames the 150 ms timer runs out on the third frame, so bobPhase flips about
		// every 180 ms.
		if(timer <= 0)
		{
			timer = 150;
			bobPhase ^= 1;
		}
	}
	
	public void drawFruit(Graphics g)
	{
		int offset;
		int left = 0;
		int pos[] = maze.pixelToScreen(pixelX, pixelY);
		
		// offset is the gap between the sprite height and 8. A height of 6 lifts the sprite by 1
		// and, when bobPhase is 1, lowers it by 2.
		offset = 8 - maze.screen.settings.images[maze.screen.settings.fruitType].getHeight();
		pos[1] -= offset >> 1;
		pos[1] += offset * bobPhase;
		
		// setup clipping for seamless wrapping left-right
		drawX = pos[0] - 4;
		drawY = pos[1] - 4;
		offset = 0;
		left = drawX;
		// Near the left edge the clip starts at 8 and shrinks: drawX 5 gives offset 3 and a 5-wide
		// clip. Near the right edge, drawX 115 gives a clip ending at 120.
		if(drawX < 8)
		{
			offset = 8 - drawX;
			left = 8;
		}
		else if(drawX > 112)
		{
			offset = 8 - (120 - drawX);
		}
		g.setClip(left, drawY, 8 - offset, 8);
		
		g.drawImage(maze.screen.settings.images[maze.screen.settings.fruitType], drawX, pos[1], Graphics.VCENTER | Graphics.LEFT);
	}

	public void drawBounds(Graphics g)
    {
		maze.repaintArea(g, drawX, drawY, 8, 8);
	}
	
	public void drawBonus(Graphics g)
    {
    	// The score sprite shows only after the fruit is gone and fruitScoreShown is set.
    	if(maze.screen.settings.fruitValue != 0)
    		return;
    	if(!maze.screen.fruitScoreShown)
    		return;
		
		int pos[] = maze.pixelToScreen(pixelX, pixelY);

		maze.drawDigit(g, maze.screen.settings.fruitSprite, pos[0], pos[1]); 

    }

	public void drawEaten(Graphics g)
    {
		int width = maze.screen.settings.images[maze.screen.settings.fruitSprite].getWidth();
		int height = maze.screen.settings.images[maze.screen.settings.fruitSprite].getHeight();
		
		maze.clearArea(pixelX, pixelY, width, height, 0);
		maze.screen.fruitScoreShown = false;
		maze.screen.queueEvent(0, true, null);
    }

}

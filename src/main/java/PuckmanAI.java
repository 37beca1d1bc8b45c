/*
 * Moves, animates and draws the player and handles what it eats. Position is kept both in pixels
 * (0..255, masked after each move) and as a tile plus a four-entry table of neighbouring tile
 * indexes. advance updates that table step by step, while startLevel and moveOnGrid rebuild it
 * from scratch. update runs every frame for key latching, mouth animation and the death sequence;
 * advance moves the player only on frames the move mask allows and then calls checkTileEvents for
 * fruit, dots and power pellets. In demo mode movement comes from steering relative to the ghosts
 * instead of keys, and when paintBox runs first, paintPlayer reuses its screen position.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class PuckmanAI {
  
  public Maze maze;
  
  public int pixelX;
  public int pixelY;
  public int tileX; 
  public int tileY;
  public int deltaX; 
  public int deltaY;
  
  public byte direction;
  public byte animFrame = 1;
  
  private Random random = new Random(); 
  
  private int pathX;
  private int pathY;
  private int nextX;
  private int nextY;
  private int lastTurn = -1;      
  
  /**
   * Tile indexes beside tileIndex, by direction: entries 0 and 2 are 32 away (one column left and
   * right), entries 1 and 3 are one away (one row down and up), matching how advance steps tileX
   * and tileY.
   */
  private short[] neighbors = new short[4]; 
  private short tileIndex; 
  private byte nextDirection;
  private boolean positionSet; 
  private boolean wrapping; 
  private boolean stopped;
  private boolean collided = false; 
  private boolean turnPending = false;
  /**
   * Number of advance calls still to skip after eating; -1 means no pause.
   */
  private int pauseTimer;  
  /**
   * Direction key bits latched from the last press, kept for keyTimer after release.
   */
  private int pendingKeys;  
  private int keyTimer; 
  
  public int screenX;
  public int screenY;
  private int lastScreenX; 
  private int lastScreenY; 
  
  /**
   * The player moves only on frames where this mask shares a bit with the settings frame mask;
   * savedMoveMask is used instead while active is set.
   */
  public int moveMask; 
  public int savedMoveMask;
  
  public int stepCounter;
  
  private byte animCount = 0; 
  public int deathStage; 
  private int stateTimer;
  
  public boolean active;
  public byte mode = 0; 
  
  public PuckmanAI(Maze maze) {
    this.maze = maze; 
  }
  
  /**
   * pauseTimer starts at 0, so the first advance only counts it down to -1 and returns.
   */
  public void reset() {        
    pixelX = 0; 
    pixelY = 0;
    tileX = 0;
    tileY = 0;
    deltaX = 0;
    deltaY = 0;
    direction = 2; 
    nextDirection = 2;
    pathX = 0; 
    pathY = 0;
    nextX = 0;
    nextY = 0;
    active = false;
    wrapping = false;
    stopped = false;
    moveMask = 0; 
    savedMoveMask = 0;
    pauseTimer = 0;
    stepCounter = 0;         
  }
  
  /**
   * Places the player at tile (16,24) heading in direction 2 and rebuilds the neighbour table;
   * stateTimer is the wait used by death stage 0, and clearing positionSet makes paintPlayer
   * compute its own screen position.
   */
  public void startLevel() {        
    positionSet = false;
    mode = 0;
    deathStage = 0;
    stateTimer = 960;
    pixelX = 128; 
    pixelY = 196;
    pathX = 16;
    tileX = 16; 
    pathY = 24;
    tileY = 24; 
    tileIndex = (short)maze.tileIndexAt(tileX, tileY);
    neighbors[3] = (short)(tileIndex - 1);
    neighbors[2] = (short)(tileIndex + 32);
    neighbors[0] = (short)(tileIndex - 32);
    neighbors[1] = (short)(tileIndex + 1);
    nextX = deltaX = Maze.directions[2][0];
    nextY = deltaY = Maze.directions[2][1];
    direction = 2; 
    nextDirection = 2;
    keyTimer = 0; 
    pendingKeys = 0;
  }  
  
  /**
   * Three stages driven by stateTimer, which counts down by frame time. Stage 0 waits out the
   * timer, then plays sound 4 and vibrates. Stage 1 advances animFrame every 66 units, wrapping 3
   * to 0, and moves to stage 2 after the 11th step. Stage 2 waits 66 more, then takes a life,
   * zeroes every ghost's direction and queues event 16.
   */
  public void updateDeath() {
    switch (deathStage) {
      case 0: 
        stateTimer -= SystemData.frameTime;
        if (stateTimer <= 0) {
          SystemData.soundEngine.requestSound(4);    
          SystemData.soundEngine.vibrate();
          deathStage = 1; 
          stateTimer = 66; 
          animFrame = 0; 
          animCount = 0;
        }
        break;
      case 1: 
        stateTimer -= SystemData.frameTime;
        if (stateTimer <= 0) {
          animFrame++; 
          animCount++;
          stateTimer = 66; 
          if (animFrame == 4) {
            animFrame = 0;  
          }
          if (animCount > 10) {
            animFrame = 0;
            deathStage++; 
            stateTimer = 66;
          }
        }
        break;
      case 2: 
        stateTimer -= SystemData.frameTime;
        if (stateTimer <= 0) {
          maze.screen.settings.lives--;
          for (int i = 0; i < 4; i++) {
            maze.screen.settings.ghosts[i].dirX = 0;
            maze.screen.settings.ghosts[i].dirY = 0;
          }
          maze.screen.queueEvent(16, true, null);  
          maze.screen.settings.deathCount++;    
        }
        break;
    }
  }
  
  public void update() {         
    switch (mode) {
      case 0: 
        // remember a direction key for a short while so a turn can be taken at the next junction
        if ((SystemData.pressedKeys & 0x1540f) != 0) { 
          keyTimer = 66;
          pendingKeys = SystemData.pressedKeys;  
        } else
        if ((SystemData.heldKeys & 0x1540f) != 0) { 
          keyTimer = 66;
          pendingKeys = SystemData.heldKeys;  
        } else
        if (keyTimer < 0) {  
          pendingKeys = 0;
        } else {
          keyTimer -= SystemData.frameTime;    
        }
        // While blocked by a wall the mouth stops moving; a pending turn sets the frame once, to 1
        // for directions 2 and 1 and to 0 otherwise. Moving players cycle frames 0, 1, 2.
        if (collided) {
          if (turnPending) {
            animFrame = 0; 
            if (direction == 2 ||
                direction == 1) {
                animFrame++;   
            }
            turnPending = false;
          }
        } else {
          animFrame++;         
          if (animFrame == 3) {
            animFrame = 0;   
          }    
        }
        break;
      case 1: 
        // Death mode clears the soft key labels before running the death sequence.
        if (SystemData.canvas != null) {
          SystemData.canvas.setLabels(null, null);  
          SystemData.canvas.needsSoftKeyRepaint = true;         
        }
        updateDeath();
        break;            
    }
  }
  
  public void advance() {
    // A pause of 1 (a dot) skips two calls (1 to 0 to -1) and a pause of 6 (a pellet) skips seven;
    // checkTileEvents sets the pause.
    if (pauseTimer != -1) {
      pauseTimer--; 
      return; 
    }
    if (active) {
      if ((savedMoveMask & maze.screen.settings.frameMask) == 0) {
        return;  
      }
    } else 
    if ((moveMask & maze.screen.settings.frameMask) == 0) {
      return; 
    }    
    stepCounter = maze.screen.settings.dotsEaten;       
    // Columns below 3 and from 29 up form the wrap-around strip: there only the keys tested for 4
    // and 8 count, and the tile is recomputed from pixels after the move.
    wrapping = tileX < 3 || tileX >= 29; 
    // in demo mode the player steers itself
    if (maze.screen.settings.demo) {
      moveAlongPath();
      return;
    }       
    collided = false;
    if (wrapping) {
      if ((pendingKeys & 4) != 0) { 
        deltaX = Maze.directions[direction = 2][0]; 
        deltaY = Maze.directions[2][1];
      } else
      if ((pendingKeys & 8) != 0) { 
        deltaX = Maze.directions[direction = 0][0]; 
        deltaY = Maze.directions[0][1];
      }             
    } else {        
      // directLink marks the no-key case, where the player just tries to keep going straight.
      boolean directLink = false;
      // The order of these tests sets priority when several keys are latched: direction 2, then 0,
      // then 3, then 1.
      if ((pendingKeys & 4) != 0 ||
          (pendingKeys & 4096) != 0) { 
        nextDirection = 2; 
        nextX = Maze.directions[2][0]; 
        nextY = Maze.directions[2][1];
        turnPending = true;
      } else 
      if ((pendingKeys & 8) != 0 ||
          (pendingKeys & 16384) != 0) { 
        nextDirection = 0; 
        nextX = Maze.directions[0][0]; 
        nextY = Maze.directions[0][1];
        turnPending = true;
      } else 
      if ((pendingKeys & 1) != 0 ||
          (pendingKeys & 1024) != 0) {
        nextDirection = 3; 
        nextX = Maze.directions[3][0]; 
        nextY = Maze.directions[3][1];
        turnPending = true;
      } else
      if ((pendingKeys & 2) != 0 ||
          (pendingKeys & 65536) != 0) { 
        nextDirection = 1; 
        nextX = Maze.directions[1][0]; 
        nextY = Maze.directions[1][1];
        turnPending = true;
      } else { 
        nextX = deltaX;
        nextY = deltaY;
        nextDirection = direction; 
        directLink = true;
      }
      // tile values of 192 and above are walls
      if (maze.screen.settings.tiles[neighbors[nextDirection]] >= 192) {        
        // If the wanted way is walled and either the current way is walled too or no key was
        // latched, the player halts at sub-pixel 4 on its axis of motion and sound 9 is asked to
        // stop. If only the wanted way is walled, it keeps its current heading and retries the
        // turn on each later call while the key stays latched.
        if (maze.screen.settings.tiles[neighbors[direction]] >= 192 ||
            directLink) {
          if ((direction & 1) == 1) { 
            if ((pixelY & 7) == 4) {  
              collided = true;
              SystemData.soundEngine.requestStop(9);
              return; 
            }
          } else
          if ((pixelX & 7) == 4) {
            collided = true;  
            SystemData.soundEngine.requestStop(9);
            return;                               
          }
        }                
      } else {
        // Turns are taken anywhere on the tile; the centring steps below then pull the other
        // coordinate back to sub-pixel 4.
        deltaX = nextX;
        deltaY = nextY;
        direction = nextDirection;      
      }
    }
    pixelX += deltaX;     
    pixelY += deltaY;
    // A coordinate that leaves 0..255 re-enters on the far side, e.g. 255 + 1 becomes 0.
    pixelX &= 0xff;
    pixelY &= 0xff;          
    if (wrapping) {
      SystemData.soundEngine.requestStop(9);
      int[] tile = maze.pixelToTile(pixelX, pixelY);    
      tileX = tile[0];
      tileY = tile[1];
      tileIndex = (short)maze.tileIndexAt(tileX, tileY);
      neighbors[3] = (short)(tileIndex - 1);
      neighbors[2] = (short)(tileIndex + 32);
      neighbors[0] = (short)(tileIndex - 32);
      neighbors[1] = (short)(tileIndex + 1); 
      wrapping = false; 
    } else { 
      // The tile changes when the sub-pixel crosses an edge: moving down at 0, up at 7, right at
      // 0, left at 7. The neighbour table is then shifted rather than rebuilt, e.g. moving right
      // from pixelX 127 to 128 makes the old right neighbour the current tile.
      int subX = pixelX & 7;
      int subY = pixelY & 7;
      short prevTile = tileIndex;
      if ((direction & 1) != 0) {
        if ((direction & 2) != 0) {
          if (subY == 7) {
            tileIndex = neighbors[3];        
            tileY--;
            neighbors[1] = prevTile;
            neighbors[3]--;
            neighbors[2]--;
            neighbors[0]--;
          }
        } else
        if (subY == 0) {
          tileIndex = neighbors[1];        
          tileY++;
          neighbors[3] = prevTile;
          neighbors[1]++; 
          neighbors[2]++;
          neighbors[0]++;             
        }
        // On vertical moves the x sub-pixel is nudged one step toward 4 each call, so a turn taken
        // off-centre settles onto the lane.
        if (subX < 4) {
          pixelX++;   
        }
        if (subX > 4) {
          pixelX--;  
        }   
      } else {
        if ((direction & 2) != 0) {
          if (subX == 0) {
            tileIndex = neighbors[2];        
            tileX++;
            neighbors[0] = prevTile;
            neighbors[2] += 32;
            neighbors[3] = (short)(tileIndex - 1);
            neighbors[1] = (short)(tileIndex + 1); 
          }
        } else
        if (subX == 7) {
          tileIndex = neighbors[0];                
          tileX--;
          neighbors[2] = prevTile;
          neighbors[0] -= 32;
          neighbors[3] = (short)(tileIndex - 1);
          neighbors[1] = (short)(tileIndex + 1);             
        }
        if (subY < 4) {
          pixelY++;   
        }
        if (subY > 4) {
          pixelY--;  
        }     
      }
      // Entering a tile that holds neither a dot nor a pellet asks sound 9 to stop.
      if (prevTile != tileIndex) {
        int tileType = maze.screen.settings.tiles[tileIndex];  
        if (tileType != 16 && tileType != 20) {
          SystemData.soundEngine.requestStop(9);
        }
      }           
      checkTileEvents(); 
    }              
  }  
  
  /**
   * Steering decisions are made only at tile centres (sub-pixel 4 on the axis of motion); between
   * them the player just moves.
   */
  private void moveAlongPath() {        
    if (deltaY != 0) {
      if ((pixelY & 7) == 4) {
        advancePath();           
        return; 
      }                  
    } else 
    if ((pixelX & 7) == 4) {
      advancePath();           
      return;       
    }       
    moveOnGrid(); 
  }
  
  /**
   * In tunnel columns no new step is chosen, so the previous one repeats; pathX and pathY track
   * the tile being steered through.
   */
  private void advancePath() {            
    if (!maze.isTunnelColumn(tileX)) {
      chooseNextTarget();
    }   
    pathX += nextX;
    pathY += nextY;  
    deltaX = nextX; 
    deltaY = nextY; 
    direction = nextDirection;
    moveOnGrid();
  }  
  
  /**
   * Unlike advance, this recomputes tile and neighbours from the pixel position on every step.
   */
  private void moveOnGrid() {        
    pixelX += deltaX;     
    pixelY += deltaY;
    pixelX &= 0xff;
    pixelY &= 0xff;      
    int[] tile = maze.pixelToTile(pixelX, pixelY);    
    tileX = tile[0];
    tileY = tile[1];
    tileIndex = (short)maze.tileIndexAt(tileX, tileY);
    neighbors[3] = (short)(tileIndex - 1);
    neighbors[2] = (short)(tileIndex + 32);
    neighbors[0] = (short)(tileIndex - 32);
    neighbors[1] = (short)(tileIndex + 1);
    checkTileEvents();    
  }  
  
  /**
   * steerTowards returns a step x, step y and direction. While ghost 0 is frightened the player
   * chases ghost 1's position; otherwise, e.g. at tile (10,5) with ghost 1 at (12,5), the target
   * is (8,5).
   */
  private void chooseNextTarget() {
    if (maze.screen.settings.ghosts[0].frightened) { 
      int[] target = maze.steerTowards(pathX, pathY, nextDirection, 
                                  maze.screen.settings.ghosts[1].posX, 
                                  maze.screen.settings.ghosts[1].posY);
      nextX = target[0]; 
      nextY = target[1]; 
      nextDirection = (byte)target[2];                       
    } else {
      // head for the point mirrored from the second ghost
      int[] target = maze.steerTowards(pathX, pathY, nextDirection, 
                                  (tileX << 1) - maze.screen.settings.ghosts[1].posX, 
                                  (tileY << 1) - maze.screen.settings.ghosts[1].posY);
      nextX = target[0]; 
      nextY = target[1]; 
      nextDirection = (byte)target[2];                  
    }
  }      
  
  private void checkTileEvents() {           
    // Fruit is awarded only while fruitValue is nonzero, and zeroing it afterwards means it is
    // collected once.
    if (maze.screen.settings.fruitValue != 0 &&  
        tileX == maze.screen.settings.fruit.posX &&
        tileY == maze.screen.settings.fruit.posY) { 
      maze.addScore(maze.screen.settings.fruitValue);
      maze.screen.queueEvent(16, false, null); 
      maze.screen.queueEvent(7, false, null);  
      maze.screen.settings.fruitValue = 0;  
      maze.screen.fruitScoreShown = true;          
      maze.screen.addTask(new Task(2, 2000)); 
      SystemData.soundEngine.requestSound(5);
    }
    // Reset before the tile check, so a pause is only set when this call eats something.
    pauseTimer = -1;
    int tileType = maze.screen.settings.tiles[tileIndex];
    // 16 is a dot, 20 a power pellet
    if (tileType == 16 || tileType == 20) {
      // The dot is erased from the drawn maze by a 4x4 clear placed relative to the player by
      // direction of motion; turn records which placement was used.
      int probeX = pixelX;
      int probeY = pixelY; 
      int size = 4;  
      int turn;
      if (deltaX == Maze.directions[0][0]) { 
        turn = 0;
        probeY -= size;  
        maze.clearArea(probeX, probeY, size, size, 0);
      } else 
      if (deltaX == Maze.directions[2][0]) { 
        turn = 1; 
        probeX += size * 2;  
        probeY -= size;  
        maze.clearArea(probeX, probeY, size, size, 0);          
      } else 
      if (deltaY == Maze.directions[3][1]) { 
        turn = 2;
        probeX += size;  
        probeY -= size * 2;  
        maze.clearArea(probeX, probeY, size, size, 0);           
      } else { 
        turn = 3;
        probeX += size; 
        // In the remaining case, in maze 2 on row 10, a 6x8 area shifted up and right is cleared
        // instead, unless the previous clear was also this case.
        if (turn == lastTurn || 
            maze.mazeNumber != 2 || 
            tileY != 10) {
          maze.clearArea(probeX, probeY, size, size, 0);    
        } else {
          maze.clearArea(probeX + 2, probeY - size, size + 2, size * 2, 0);      
        }
      }
      lastTurn = turn;  
      maze.screen.settings.dotsEaten++; 
      // Tile value 64 is neither 16 nor 20, so the tile is not eaten again.
      maze.screen.settings.tiles[tileIndex] = 64;        
      // addScore receives 0 for a dot and 1 for a pellet.
      maze.addScore((tileType == 16) ? 0 : 1);
      pauseTimer = (tileType == 16) ? 1 : 6; 
      maze.onDotEaten();       
      // A pause of 6 means a pellet was eaten: every ghost turns frightened, reverses and gets
      // speed 17, the combo counters reset, and each ghost's home tile value is saved.
      if (pauseTimer == 6) {  
        maze.screen.queueEvent(27, true, null);  
        maze.screen.settings.frightTimer = maze.screen.settings.frightDuration;
        maze.screen.settings.powerState.active = true;
        maze.screen.settings.powerState.changed = true;
        for (int ghost = 0; ghost < 4; ghost++) {
          maze.screen.settings.ghosts[ghost].frightened = true; 
          maze.screen.settings.ghosts[ghost].reverse = true; 
        }  
        maze.screen.settings.comboIndex = 0;        
        maze.screen.settings.ghostsEaten = 0;
        for (int ghost = 0; ghost < 4; ghost++) {
          maze.screen.settings.ghosts[ghost].speed = 17;          
        }           
        for (int ghost = 0; ghost < 4; ghost++) {
          int tile = maze.tileIndexAt(maze.ghostHomes[maze.screen.settings.mazeIndex][ghost][0], 
                                 maze.ghostHomes[maze.screen.settings.mazeIndex][ghost][1]);
          maze.screen.settings.homeTiles[ghost] = maze.screen.settings.tiles[tile];
        }           
      }
    }         
  }   
  
  /**
   * Repaints the union of the previous and new 8x8 sprite boxes plus a one-pixel margin, e.g. last
   * x 20 and new x 22 give minX 20 and width 10, so x 19 to 31 is repainted; positionSet lets
   * paintPlayer reuse this screen position.
   */
  public void paintBox(Graphics graphics) { 
    int[] pos = maze.pixelToScreen(pixelX, pixelY);
    screenX = pos[0] - 4;
    screenY = pos[1] - 4; 
    positionSet = true;
    int minX; 
    int minY; 
    int width = 8;
    int height = 8;
    if (screenX == lastScreenX) {
      minX = screenX;   
    } else
    if (screenX > lastScreenX) {
      minX = lastScreenX; 
      width += screenX - lastScreenX; 
    } else {
      minX = screenX; 
      width += lastScreenX - screenX; 
    }
    if (screenY == lastScreenY) {
      minY = screenY;   
    } else
    if (screenY > lastScreenY) {
      minY = lastScreenY; 
      height += screenY - lastScreenY; 
    } else {
      minY = screenY; 
      height += lastScreenY - screenY; 
    }
    maze.repaintArea(graphics, minX - 1, minY - 1, width + 2, height + 2);       
  }
    
  public void paintPlayer(Graphics graphics) { 
    if (maze.screen.settings.freezeTimer != 0 || deathStage == 2) {
      return;   
    }
    // Image 36 is used for death frames; otherwise direction 2 gives 37, 0 gives 38, 3 gives 39
    // and 1 gives 35.
    int offset = 36;
    if (mode == 0 || deathStage == 0) {
      switch (direction) {
        case 2: offset += 1; break;
        case 3: offset += 3; break;
        case 0: offset += 2; break;
        case 1: offset -= 1; break;
      }    
    }
    if (!positionSet) {
      int[] pos = maze.pixelToScreen(pixelX, pixelY);
      screenX = pos[0] - 4;
      screenY = pos[1] - 4;   
    }
    positionSet = false;
    lastScreenX = screenX;
    lastScreenY = screenY; 
    // Frames sit 10 pixels apart in the image, and the clip shows one frame cut to the playfield
    // range 8..120, with clipShift counting trimmed columns. Example at x 5: clipStartX 8 and
    // shift 3, then 9 and 4 after the left-edge check, so the clip starts at 8 and is 6 wide.
    int clipShift = 0;
    int clipStartX = lastScreenX;     
    if (lastScreenX < 8) {
      if ((lastScreenX - 1) + 10 < 8) {
        return;   
      }
      clipStartX = 8;
      clipShift = 8 - lastScreenX;
    } else
    if (lastScreenX > 104 + 8) {
      if (lastScreenX - 1 > 120) {
        return;   
      }      
      clipShift = 8 - (120 - lastScreenX);
    }
    if ((clipStartX - 1) < 8) {       
      clipStartX++;  
      clipShift++;
    }
    if ((clipStartX - 1) + (8 - clipShift + 2) > 120) {
      clipShift++;
    }
    if (8 - clipShift + 2 > 0) { 
      graphics.setClip(clipStartX - 1, lastScreenY - 1, 8 - clipShift + 2, 10);
      // Shifting the image left by animFrame * 10 puts frame animFrame inside the clip window.
      graphics.drawImage(maze.screen.settings.images[offset], 
                  (lastScreenX - (animFrame * 10)) - 1, 
                  (screenY + 5) - 1, 
                  Graphics.VCENTER | Graphics.LEFT);
    }
  }
  
}

/**
 * Polls the shared SoundEngine fields about every 15 ms until the canvas stops. It performs a
 * queued stop first, then starts a queued sound unless paused, cancels the current sound while
 * paused, and releases every player when it exits.
 */
public class SoundThread implements Runnable {

  public void run() { 
    while (!SystemData.canvas.stopped) { 
			if (SystemData.soundEngine.stopRequest != -1) {     
				SystemData.soundEngine.stopPlayer(SystemData.soundEngine.stopRequest);
				SystemData.soundEngine.stopRequest = -1;
			}    
      if (SystemData.soundEngine.pendingSound != -1 && 
          !SystemData.paused) { 
        SystemData.soundEngine.playSound(SystemData.soundEngine.pendingSound);              
        SystemData.soundEngine.pendingSound = -1;       
      }              
      try {
				Thread.currentThread().sleep(15);  
      } catch (Exception e) {
			}
			if (SystemData.paused) {             
				SystemData.soundEngine.cancelSound();
			}      
    }
		SystemData.soundEngine.releaseAll();
  }

}

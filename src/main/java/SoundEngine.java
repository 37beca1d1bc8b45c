/*
 * Plays sound effects by index, while other code only sets request fields that a polling thread
 * acts on. requestSound and requestStop record pendingSound and stopRequest; the thread then calls
 * playSound and stopPlayer, and playerUpdate clears currentSound when a non-looping sound ends.
 * Players are created on first use from "/" plus the sound name plus the extension, with the
 * matching MIME type, and starting one closes every other open player. Vibration and the sound
 * setting are also handled here, and each change is saved.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundEngine implements PlayerListener {
	
	private final String[] formats = { "audio/midi", ".mid", 
																		".ott", ".mmf",
                                     "audio/mpeg", ".mp3",
																		"audio/x-wav", ".wav" };  
	/**
	 * Only the first two entries of formats are read: the MIME type and the file extension.
	 */
	private final String midExtension; 
	private final String midMimeType;
	private String[] soundNames = {"pacBonus", "pacCB1", "pacCB2", "pacCB3", "pacDie",
																 "pacEatFruit", "pacEatGhost", "pacStartGame", 
																 "msBlueGhost", "msEatDot", "msGhostEyes"};
	/**
	 * -1 in these three fields means no sound.
	 */
	public int pendingSound = -1;           
	public int currentSound = -1;           
	public int stopRequest = -1;              
	private Player[] players = new Player[soundNames.length]; 
        
	public SoundEngine() {
		midExtension = formats[1]; 
		midMimeType = formats[0];   
		setup();
	}
	
	private void setup() {    
	}
	
	/**
	 * Turning sound off also stops the current sound.
	 */
	public void setSoundEnabled(boolean flag) { 
		if (!flag) {
			stopSound();
		}
		SystemData.soundOn = flag;
		SystemData.dataStorage.save();
	}
	
	public void setVibrationEnabled(boolean enabled) {        
		SystemData.vibrateOn = enabled;
		SystemData.dataStorage.save();
		vibrate();
	}
	
	private String playerState = "stopped";
	
	public void playerUpdate(Player player, String event, Object eventData) {
		playerState = event; 
		try { 
			// the looping sounds (8, 9, 10) stay current after reaching their end
			if (event == PlayerListener.END_OF_MEDIA &&
				  player != players[8] && 
				  player != players[9] && 
				  player != players[10]) {
                currentSound = -1;				
			}
		} catch (Exception e) {
		}
	}
	
	public void requestSound(int sound) {
		pendingSound = sound;        
	}
	
	/**
	 * Skipped in demo mode and with sound off. The current sound is stopped and every other player
	 * closed, so only the requested player stays open. A new player for 8, 9 or 10 loops forever,
	 * and an existing player is rewound unless unrealized; on any failure currentSound keeps its
	 * old value.
	 */
	public void playSound(int index) {
		if (SystemData.canvas.currentScreen != null &&
		    SystemData.canvas.currentScreen instanceof GameScreen && 
		    ((GameScreen)SystemData.canvas.currentScreen).settings.demo) {
			return;  
		}
		if (!SystemData.soundOn) {
			return; 
		}
		stopPlayer(currentSound);
		closeOtherPlayers(index);
		if (!SystemData.soundOn) {
			return; 
		}
		try {
			if (players[index] == null) {          			
				players[index] = Manager.createPlayer(getClass().getResourceAsStream("/" + soundNames[index] + midExtension), midMimeType);
			  players[index].addPlayerListener(this);
			  if (index == 8 || index == 9 || index == 10) {
					players[index].setLoopCount(-1);   
				}
			} else {
				if (players[index].getState() != Player.UNREALIZED) {
				  players[index].setMediaTime(0);
				}
			}
			players[index].start();
			currentSound = index;    
		} catch (MediaException e) {			
		} catch (Exception e) { 
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Example: with sound 9 playing and nothing pending, this reports 9 active until
	 * requestStop(9) sets stopRequest.
	 */
	public boolean isSoundActive(int sound) { 
		if ((pendingSound == sound) ||    
			  (currentSound == sound &&
				pendingSound == -1 &&    
				stopRequest != sound)) {
		  return true;     
		}
		return false;
	}
	
	/**
	 * Leaves the actual stop to the sound thread; cancelSound below stops at once.
	 */
	public void stopSound() {
		pendingSound = -1;             
		if (currentSound != -1) {               
			requestStop(currentSound);    
		}
	}
        
	public void cancelSound() { 
		pendingSound = -1;   
		if (currentSound != -1) {
		  stopPlayer(currentSound);  
		}
	}
	
	/**
	 * Only the sound now playing can be stopped; requests for any other index are dropped.
	 */
	public void requestStop(int sound) {
		if (currentSound != -1 && sound == currentSound) { 
			stopRequest = sound;
		}
	}
	
	public void stopPlayer(int sound) {              
		if (currentSound != -1 && sound == currentSound) {      
			if (players[sound] != null) { 
				try {
					players[sound].stop(); 
				} catch (Exception e) {
				} 
				currentSound = -1;             
			}
		}
	}	
		
	public void closeOtherPlayers(int sound) {
		try {
			for (int j = 0; j < players.length; j++) {
				if (j != sound && players[j] != null) {
					try {
						players[j].close(); 
					} catch (Exception e) {
					} 
					players[j] = null;
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Failures in stop or close are caught per player, so the remaining players are still
	 * released.
	 */
	public void releaseAll() {
		try { 
			for (int j = 0; j < players.length; j++) {
				if (players[j] != null) {
				  try {
						players[j].stop(); 
					} catch (Throwable t) {
					} 
					try {
						players[j].close(); 
					} catch (Throwable t) {
					} 
					players[j] = null;
				}
				
			}
		} catch (Throwable t) {
		}
		System.gc(); 
	}	
	
	/**
	 * Buzzes for 500 ms, but not when vibration is off or in demo mode.
	 */
	public void vibrate() {
		if(!SystemData.vibrateOn) {
			return;  
		}
		if (SystemData.canvas.currentScreen != null &&
		    SystemData.canvas.currentScreen instanceof GameScreen && 
		    ((GameScreen)SystemData.canvas.currentScreen).settings.demo) {
			return;  
		}
		Display.getDisplay(SystemData.midlet).vibrate(500);
	}
	
	public void cancelVibration() {
		try {
			if(SystemData.vibrateOn) {
				Display.getDisplay(SystemData.midlet).vibrate(0);
			}    
		} catch (Exception e) {
		}
	}	
	
}

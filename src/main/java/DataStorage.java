/*
 * Saves the game's settings, high scores and counters from SystemData as one record in the
 * RecordStore named "MsPacman". loadGame opens the store. If the store holds no records it writes
 * defaults; otherwise it decodes record 1 back into SystemData. save encodes the current values
 * and either adds the record or overwrites it. encodeSystemData and applyRecord must agree on one
 * byte layout: two flag bytes, three big-endian four-byte scores, a two-byte level count, a mode
 * byte, a four-byte game counter and three more flag bytes, which fill 24 of the 128 bytes
 * written.
 */
import javax.microedition.rms.RecordStore;

/**
 * Saves and loads game data to/from J2ME RecordStore (record #1).
 */
public class DataStorage {

	/** Load persisted game data, or initialize defaults if no save exists. */
	public void loadGame() 
	{
		RecordStore store = null;
		try
		{
    		// Passing true creates the store on first run, so a missing save shows up as an empty
    		// store rather than an exception.
    		store =  RecordStore.openRecordStore("MsPacman",true);
    		// A fresh store has no records, so the record added here becomes record 1, the ID that
    		// later loads read and that save overwrites.
    		if(store.getNumRecords() <= 0) 
    		{ 
    			SystemData.midlet.saveFound = false;

    			// if no data, create defaults
    			resetSystemData();
    			byte[] buffer = encodeSystemData();
    			store.addRecord(buffer,0,buffer.length);
    		} 
    		else 
    		{    		
    			byte[] buffer  = store.getRecord(1);
    			applyRecord(buffer);
    		}
		}
		catch(Exception e){}
		
    	// The close sits in its own try so it still runs when opening, reading or decoding failed
    	// above.
    	try
    	{
    		store.closeRecordStore();
    	}catch(Exception e){}
    	store = null;

	}

	/** Save current game settings to the RecordStore. */
	public void save() 
	{
		RecordStore store = null;
		try
		{
    		store =  RecordStore.openRecordStore("MsPacman",true);
    		byte[] buffer = encodeSystemData();
    		// This is the same empty-store check as in loadGame: the first save creates record 1
    		// and later saves replace it in place.
    		if(store.getNumRecords() <= 0) 
    			store.addRecord(buffer,0,buffer.length);
    		else
    			store.setRecord(1, buffer, 0, buffer.length);
		}
		catch(Exception e){}
		
    	try
    	{
    		store.closeRecordStore();
    	}catch(Exception e){}
    	store = null;
	}

    private void applyRecord(byte[] buffer)
    {
            // Any exception is swallowed, such as one from a record shorter than the 24 bytes
            // read. Fields decoded before the failure keep their new values and the rest keep
            // their current ones.
            try
            {

                // offset advances one byte per read, so these reads must follow the write order in
                // encodeSystemData exactly.
                int offset = 0;

                if(buffer[offset++] != 0)
                	SystemData.vibrateOn = true;
                else
                	SystemData.vibrateOn = false;

                if(buffer[offset++] != 0)
                	SystemData.soundOn = true;
                else
                	SystemData.soundOn = false;

                // Each byte is sign-extended before shifting, so the mask keeps only its own eight
                // bits. For bytes 00 00 03 E8, the E8 byte reads as -24, the mask turns it into
                // 232, and the result is 3 * 256 + 232 = 1000.
                SystemData.originalHighScore = (((buffer[offset++] << 24) & 0xFF000000) | 
	                  ((buffer[offset++] << 16) & 0x00FF0000) |
	                  ((buffer[offset++] <<  8) & 0x0000FF00) |
	                  ((buffer[offset++]  << 0) & 0x000000FF));

                SystemData.normalHighScore = (((buffer[offset++] << 24) & 0xFF000000) | 
		                     ((buffer[offset++] << 16) & 0x00FF0000) |
		                     ((buffer[offset++] <<  8) & 0x0000FF00) |
		                     ((buffer[offset++]  << 0) & 0x000000FF));

                SystemData.easyHighScore = (((buffer[offset++] << 24) & 0xFF000000) | 
			                ((buffer[offset++] << 16) & 0x00FF0000) |
			                ((buffer[offset++] <<  8) & 0x0000FF00) |
			                ((buffer[offset++]  << 0) & 0x000000FF));

                
                // Two bytes, high byte first, are rebuilt into a short.
                SystemData.unlockedLevels = (short)(
            		((buffer[offset++] <<  8) & 0xFF00) |
            		((buffer[offset++]  << 0) & 0x00FF));

                SystemData.gameMode = (byte)((buffer[offset++]  << 0) & 0x00FF);
    			
                SystemData.gamesStarted = (((buffer[offset++] << 24) & 0xFF000000) | 
		                ((buffer[offset++] << 16) & 0x00FF0000) |
		                ((buffer[offset++] <<  8) & 0x0000FF00) |
		                ((buffer[offset++]  << 0) & 0x000000FF));

                if(buffer[offset++] != 0)
                	SystemData.debugMode = true;
                else
                	SystemData.debugMode = false;
                
            	if(SystemData.debugMode)
            	{
            	}

                // A set cheat flag also turns soundEnabled off; a clear one leaves soundEnabled
                // unchanged.
                if(buffer[offset++] != 0)
                {
                	SystemData.cheatMode = true;
                	SystemData.soundEnabled = false;
                }
                else
                	SystemData.cheatMode = false;

                if(buffer[offset++] != 0)
                	SystemData.hintsEnabled = true;
                else
                	SystemData.hintsEnabled = false;
            }
            catch(Exception ex) 
            {
            }

    }
    
    /**
     * Serializes the persistent settings and scores into a 128-byte record.
     */
    public static byte[] encodeSystemData() 
    {
        // Bytes after the 24 written stay zero, so every record is 128 bytes long.
        byte buffer[] = new byte[128];
        int offset = 0;

        if(SystemData.vibrateOn)
        	buffer[offset++] = 1;
        else
        	buffer[offset++] = 0;

        if(SystemData.soundOn)
        	buffer[offset++] = 1;
        else
        	buffer[offset++] = 0;

        // The >>> shift binds before the outer 0xFF mask, so 1000 (0x000003E8) is written as 00,
        // 00, 03, E8.
        buffer[offset++] = (byte)(0xFF & (SystemData.originalHighScore & 0xFF000000) >>> 24);
        buffer[offset++] = (byte)(0xFF & (SystemData.originalHighScore & 0x00FF0000) >>> 16);
        buffer[offset++] = (byte)(0xFF & (SystemData.originalHighScore & 0x0000FF00) >>> 8);
        buffer[offset++] = (byte)(0xFF & (SystemData.originalHighScore & 0x000000FF) >>> 0);

        buffer[offset++] = (byte)(0xFF & (SystemData.normalHighScore & 0xFF000000) >>> 24);
        buffer[offset++] = (byte)(0xFF & (SystemData.normalHighScore & 0x00FF0000) >>> 16);
        buffer[offset++] = (byte)(0xFF & (SystemData.normalHighScore & 0x0000FF00) >>> 8);
        buffer[offset++] = (byte)(0xFF & (SystemData.normalHighScore & 0x000000FF) >>> 0);

        buffer[offset++] = (byte)(0xFF & (SystemData.easyHighScore & 0xFF000000) >>> 24);
        buffer[offset++] = (byte)(0xFF & (SystemData.easyHighScore & 0x00FF0000) >>> 16);
        buffer[offset++] = (byte)(0xFF & (SystemData.easyHighScore & 0x0000FF00) >>> 8);
        buffer[offset++] = (byte)(0xFF & (SystemData.easyHighScore & 0x000000FF) >>> 0);
        
        buffer[offset++] = (byte)(0xFF & (SystemData.unlockedLevels & 0xFF00) >>> 8);
        buffer[offset++] = (byte)(0xFF & (SystemData.unlockedLevels & 0x00FF) >>> 0);

        // Only the low eight bits of gameMode are kept.
        buffer[offset++] = (byte)(0xFF & SystemData.gameMode);

        buffer[offset++] = (byte)(0xFF & (SystemData.gamesStarted & 0xFF000000) >>> 24);
        buffer[offset++] = (byte)(0xFF & (SystemData.gamesStarted & 0x00FF0000) >>> 16);
        buffer[offset++] = (byte)(0xFF & (SystemData.gamesStarted & 0x0000FF00) >>> 8);
        buffer[offset++] = (byte)(0xFF & (SystemData.gamesStarted & 0x000000FF) >>> 0);

        if(SystemData.debugMode)
        	buffer[offset++] = 1;
        else
        	buffer[offset++] = 0;

        if(SystemData.cheatMode)
        	buffer[offset++] = 1;
        else
        	buffer[offset++] = 0;

        if(SystemData.hintsEnabled)
        	buffer[offset++] = 1;
        else
        	buffer[offset++] = 0;

        return buffer;    
    }
    
    /** Reset all settings to factory defaults. */
    private void resetSystemData()
    {
    	// These are the values written when no save exists yet; cheatMode and hintsEnabled are not
    	// set here and keep whatever SystemData already holds.
    	SystemData.vibrateOn = false;
    	SystemData.soundOn = true;
        SystemData.originalHighScore = 1000;
    	SystemData.normalHighScore = 1000;
    	SystemData.easyHighScore = 1000;
    	SystemData.unlockedLevels = 1;
    	SystemData.gameMode = 2;
    	SystemData.gamesStarted = 0;
    	SystemData.debugMode = false;
    }
}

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
    		store =  RecordStore.openRecordStore("MsPacman",true);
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
		catch(Exception cmse){}
		
    	try
    	{
    		store.closeRecordStore();
    	}catch(Exception cmse){}
    	store = null;

	}

	/** Save current game settings to the RecordStore. */
	public void saveGame() 
	{
		RecordStore store = null;
		try
		{
    		store =  RecordStore.openRecordStore("MsPacman",true);
    		byte[] buffer = encodeSystemData();
    		if(store.getNumRecords() <= 0) 
    			store.addRecord(buffer,0,buffer.length);
    		else
    			store.setRecord(1, buffer, 0, buffer.length);
		}
		catch(Exception cmse){}
		
    	try
    	{
    		store.closeRecordStore();
    	}catch(Exception cmse){}
    	store = null;
	}

    private void applyRecord(byte[] buffer)
    {
            try
            {

                int offset = 0;

                if(buffer[offset++] != 0)
                	SystemData.vibrateOn = true;
                else
                	SystemData.vibrateOn = false;

                if(buffer[offset++] != 0)
                	SystemData.soundOn = true;
                else
                	SystemData.soundOn = false;

                SystemData.highScore1 = (int)(((buffer[offset++] << 24) & 0xFF000000) | 
	                  ((buffer[offset++] << 16) & 0x00FF0000) |
	                  ((buffer[offset++] <<  8) & 0x0000FF00) |
	                  ((buffer[offset++]  << 0) & 0x000000FF));

                SystemData.highScore2 = (int)(((buffer[offset++] << 24) & 0xFF000000) | 
		                     ((buffer[offset++] << 16) & 0x00FF0000) |
		                     ((buffer[offset++] <<  8) & 0x0000FF00) |
		                     ((buffer[offset++]  << 0) & 0x000000FF));

                SystemData.highScore3 = (int)(((buffer[offset++] << 24) & 0xFF000000) | 
			                ((buffer[offset++] << 16) & 0x00FF0000) |
			                ((buffer[offset++] <<  8) & 0x0000FF00) |
			                ((buffer[offset++]  << 0) & 0x000000FF));

                
                SystemData.startLevel = (short)(
            		((buffer[offset++] <<  8) & 0xFF00) |
            		((buffer[offset++]  << 0) & 0x00FF));

                SystemData.startLives = (byte)((buffer[offset++]  << 0) & 0x00FF);
    			
                SystemData.lastScore = (int)(((buffer[offset++] << 24) & 0xFF000000) | 
		                ((buffer[offset++] << 16) & 0x00FF0000) |
		                ((buffer[offset++] <<  8) & 0x0000FF00) |
		                ((buffer[offset++]  << 0) & 0x000000FF));

                if(buffer[offset++] != 0)
                	SystemData.rotateScreen = true;
                else
                	SystemData.rotateScreen = false;
                
            	if(SystemData.rotateScreen)
            	{
            	}

                if(buffer[offset++] != 0)
                {
                	SystemData.extraOption = true;
                	SystemData.extraOptionPrompt = false;
                }
                else
                	SystemData.extraOption = false;

                if(buffer[offset++] != 0)
                	SystemData.touchEnabled = true;
                else
                	SystemData.touchEnabled = false;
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
        byte m_buffer[] = new byte[128];
        int offset = 0;

        if(SystemData.vibrateOn)
        	m_buffer[offset++] = (byte)1;
        else
        	m_buffer[offset++] = (byte)0;

        if(SystemData.soundOn)
        	m_buffer[offset++] = (byte)1;
        else
        	m_buffer[offset++] = (byte)0;

        m_buffer[offset++] = (byte)(0xFF & (SystemData.highScore1 & 0xFF000000) >>> 24);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.highScore1 & 0x00FF0000) >>> 16);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.highScore1 & 0x0000FF00) >>> 8);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.highScore1 & 0x000000FF) >>> 0);

        m_buffer[offset++] = (byte)(0xFF & (SystemData.highScore2 & 0xFF000000) >>> 24);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.highScore2 & 0x00FF0000) >>> 16);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.highScore2 & 0x0000FF00) >>> 8);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.highScore2 & 0x000000FF) >>> 0);

        m_buffer[offset++] = (byte)(0xFF & (SystemData.highScore3 & 0xFF000000) >>> 24);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.highScore3 & 0x00FF0000) >>> 16);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.highScore3 & 0x0000FF00) >>> 8);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.highScore3 & 0x000000FF) >>> 0);
        
        m_buffer[offset++] = (byte)(0xFF & (SystemData.startLevel & 0xFF00) >>> 8);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.startLevel & 0x00FF) >>> 0);

        m_buffer[offset++] = (byte)(0xFF & SystemData.startLives);

        m_buffer[offset++] = (byte)(0xFF & (SystemData.lastScore & 0xFF000000) >>> 24);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.lastScore & 0x00FF0000) >>> 16);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.lastScore & 0x0000FF00) >>> 8);
        m_buffer[offset++] = (byte)(0xFF & (SystemData.lastScore & 0x000000FF) >>> 0);

        if(SystemData.rotateScreen)
        	m_buffer[offset++] = (byte)1;
        else
        	m_buffer[offset++] = (byte)0;

        if(SystemData.extraOption)
        	m_buffer[offset++] = (byte)1;
        else
        	m_buffer[offset++] = (byte)0;

        if(SystemData.touchEnabled)
        	m_buffer[offset++] = (byte)1;
        else
        	m_buffer[offset++] = (byte)0;

        return m_buffer;    
    }
    
    /** Reset all settings to factory defaults. */
    private void resetSystemData()
    {
    	SystemData.vibrateOn = false;
    	SystemData.soundOn = true;
        SystemData.highScore1 = 1000;
    	SystemData.highScore2 = 1000;
    	SystemData.highScore3 = 1000;
    	SystemData.startLevel = 1;
    	SystemData.startLives = 2;
    	SystemData.lastScore = 0;
    	SystemData.rotateScreen = false;
    }
}

/*
 * Runs as the MIDlet entry point. The first startApp registers this instance in SystemData, loads
 * saved data, reads descriptor properties and starts the sound and canvas threads; later calls
 * resume the canvas instead. When sound is enabled it also starts a background thread that issues
 * one HTTP GET built from descriptor values, retries on failure, and publishes two parsed result
 * strings and a finished flag in public fields. The int array state is shared between that thread
 * and the starting code to track busy status, phase, request codes and retries. The remaining
 * methods hand descriptor URLs to the platform and exit when the platform requires the suite to
 * close first.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class MsPacman extends MIDlet implements Runnable
{
	//Network Data
	//state slots: 0 thread busy, 1 processing state, 2 current request, 3 pending request,
	//4 retry counter, 5 cleared on reset, 6 failure reason, 7 response buffer size
	public int[] state;
	/**
	 * Holds the last response: a trimmed String for request code 8, the raw byte array for 9 or
	 * 10, otherwise null after resetState.
	 */
	private Object responseData;

	private String mrcUrl;
	private String funcName;
	private String carrierDeviceId;
	private String productId;
	private String instanceIdMrc;
	private String instanceIdDba;
	/**
	 * Response bytes widened one by one to chars; parseTokens reads it once the request succeeds.
	 */
	private String responseText = "";
	/**
	 * Set true by run when a request finishes, whether it succeeded or failed, and cleared by
	 * resetState.
	 */
	public boolean done = false;
	public boolean saveFound = true;

	/**
	 * First and second response tokens with their text up to '=' removed, the second reformatted
	 * by formatDate.
	 */
	public String[] results;
	/**
	 * Read cursor into the string scanned by nextToken, kept between calls so successive calls
	 * return successive tokens.
	 */
	private int tokenPos;
	
	public static boolean hasMoreNamcoGames = false;
	public static String version = null;

	
	//=============================================================
	public MsPacman()
	{
		state = new int[8];
		funcName = "validatelicense";
		results = new String[2];
		tokenPos = 0;
		try
		{
			// getAppProperty returns null for a missing key, so version may stay null and the flag
			// records only whether the more-games URL exists.
			version = getAppProperty("MIDlet-Version");
			if (getAppProperty("More-Namco-Games") != null)
				hasMoreNamcoGames = true;
			else
				hasMoreNamcoGames = false;
		}
		catch(Exception exception){}
	}
	
	//=============================================================
	public void startApp()
	{
		try
		{
			// Only the first call, with no MIDlet registered, builds the game; later calls after a
			// pause resume the existing canvas.
			if (SystemData.midlet == null)
			{
				SystemData.midlet = this;
				startGame();
			}
			else
			{
				if (SystemData.canvas != null)
					SystemData.canvas.resumeGame();
			}
		}
		catch(Exception ex){}
		catch(Error err){}
	}

	//=============================================================
	public void startGame()
	{
		SystemData.dataStorage = new DataStorage();
		SystemData.dataStorage.loadGame();

		// Missing properties are stored as null; false comes back only when reading throws, and
		// then no canvas or threads are created.
		if (readAppProperties() == false)
			return;

		if (SystemData.soundEnabled == true)
		{
			// Clears the retry counter too, so the first network attempt counts from zero.
			resetState(true);
			startNetworkThread();
		}

		SystemData.canvas = new GameCanvas();
		SystemData.soundEngine = new SoundEngine();

		SystemData.soundThread = new SoundThread();
		Thread thread = new Thread(SystemData.soundThread);
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();

		thread = new Thread(SystemData.canvas);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	//=============================================================
	public void pauseApp()
	{
		try
		{
			if (SystemData.canvas != null)
				SystemData.canvas.pauseGame();
		}
		catch(Throwable th){}
	}

	//=============================================================
	public void destroyApp(boolean unconditional)
	{
		if (SystemData.soundEngine != null)
			SystemData.soundEngine.stopSound();
		if (SystemData.canvas != null)
			SystemData.canvas.stopped = true;
		notifyDestroyed();
	}

	//=============================================================
	public void run()
	{
		try
		{
			// Passing false keeps slot 4, so the counter survives the recursive retries below.
			resetState(false);
			state[1] = 2;

			// The pending request moves into the current slot only on a first attempt; on retries
			// slot 2 keeps the zero written by resetState.
			if (state[4] == 0)
			{
				synchronized(this)
				{
					state[2] = state[3];
					state[3] = 0;
				}
			}

			try
			{
				Thread.currentThread();
				Thread.sleep(16);
			}
			catch(Exception exception){}

			String url = mrcUrl;
			boolean connFailed = false;

			try
			{
				// Null fields concatenate as the text "null" rather than throwing.
				url = url + "?Func=" + funcName;
				url = url + "&iid=" + instanceIdMrc;
				url = url + "&iid1=" + instanceIdDba;
			}
			catch(Exception exception)
			{
				url = null;
				connFailed = true;
				state[6] = 1;
			}

			if (url != null)
			{
				HttpConnection conn = null;
				InputStream input = null;

				try
				{
					conn = (HttpConnection)Connector.open(url, Connector.READ, true);
					conn.setRequestMethod(HttpConnection.GET);

					input = conn.openInputStream();

					// -1 marks the length unknown; the Content-Length header is tried next
					// whenever getLength gives zero or less.
					state[7] = -1;
					try
					{
						state[7] = (int)conn.getLength();
					}
					catch (Exception e)
					{
					}

					if (state[7] <= 0)
					{
						try
						{
							state[7] = conn.getHeaderFieldInt("Content-Length", 0);
						}
						catch (Exception e)
						{
						}
					}

					//fall back to a fixed buffer size when the length is unknown
					if (state[7] <= 0)
						state[7] = 1000;

					int bytes = 0;
					// Sized to the reported length or 1000 bytes; a shorter body leaves trailing
					// zero bytes that also reach responseText, and a longer one is cut at that
					// size.
					byte[] buf_tmp = new byte[state[7]];
					int read = 0;
					int data;
					if (state[7] > 0)
					{
						// Loops because read may return fewer bytes than asked; stops when the
						// buffer is full or the stream ends.
						while (bytes != state[7] && read != -1)
						{
							data = input.read(buf_tmp, bytes, state[7] - bytes);
							read = data;
							bytes += data;
						}
					}
					try
					{
						//transfer to hex string
						String sData = "";
						for (int k = 0; k < buf_tmp.length; k++)
						{
							//pad single hex digits with a leading zero
							if (Integer.toHexString(0xFF & buf_tmp[k]).length() == 1)
								sData = sData + "0";
							sData = sData + Integer.toHexString(0xFF & buf_tmp[k]) + " ";
						}

						sData = "";
						for (int m = 0; m < buf_tmp.length; m++)
							sData = sData + (char)buf_tmp[m];
						responseText = sData;

						try
						{
							// The request code picks the stored form; any code other than 8, 9 or
							// 10 leaves responseData null.
							switch(state[2])
							{
							case 8:
								responseData = new String(buf_tmp);
								responseData = ((String)responseData).trim();
								break;
							case 9:
							case 10:
								responseData = buf_tmp;
								break;
							}
						}
						catch (Exception exception)
						{
						}
					}
					catch (Exception parseException)
					{
					}
				}
				catch (Exception requestException)
				{
					// Closed and nulled here so a retry opens a fresh connection and the cleanup
					// after the try skips them.
					if (input != null)
					{
						try
						{
							input.close();
						}
						catch (Exception exception)
						{
						}
						input = null;
					}

					if (conn != null)
					{
						try
						{
							conn.close();
						}
						catch (Exception exception)
						{
						}
						conn = null;
					}
					System.gc();

					//retry up to three times while no other request is pending
					if (state[4] < 3 && state[3] == 0)
					{
						state[4]++;
						state[1] = 0;
						run();
						return;
					}
					else
					{
						// Reason 0 means the connection failed after retries; reason 1 means the
						// URL could not be built.
						connFailed = true;
						state[6] = 0;
					}
				}

				if (input != null)
				{
					try
					{
						input.close();
					}
					catch (Exception exception)
					{
					}
					input = null;
				}

				if (conn != null)
				{
					try { conn.close(); }
					catch (Exception exception) {}
					conn = null;
				}
				System.gc();
			}

			// A request queued while this one ran is served by running again on this same thread
			// before the thread is released.
			if (state[3] != 0)
			{
				run();
				return;
			}
			else
			{
				// Clearing slot 0 lets startNetworkThread start a new thread; only this final path
				// clears it, so retries keep the slot busy.
				state[0] = 0;
				if (connFailed == false)
				{
					// Phase 3 marks success and 4 failure; done is raised in both cases.
					state[1] = 3;
					results = parseTokens(responseText);
					results[1] = formatDate(results[1]);
				}
				else
				{
					state[1] = 4;
				}
				done = true;
			}
		}
		catch(Exception e){}
	}

	//=============================================================
	public boolean readAppProperties()
	{
		try
		{
			mrcUrl = getAppProperty("NAMCO-MRC-URL");
			carrierDeviceId = getAppProperty("CarrierDeviceId");
			productId = getAppProperty("NAMCO-Product-Identifier");
			instanceIdMrc = getAppProperty("NAMCO-Instance-Identifier-MRC");
			instanceIdDba = getAppProperty("NAMCO-Instance-Identifier-DBA");
			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}
	
	//=============================================================
	public void renewLicense()
	{
		try
		{
			String url = null;
			try
			{
				url = getAppProperty("NAMCO-Renew-License-URL");
			}
			catch(Exception exception){}
			// getAppProperty yields null for a missing key, so the fixed renewal page is used
			// then.
			if (url == null)
				url = "http://wap.carrier.example/fuel/enduser/endUserWMLDesc?resourceID=57353";
			// platformRequest returns true when the suite must exit before the platform can serve
			// the URL, so the app shuts down in that case.
			if (requestPlatform(url) == true)
				destroyApp(false);
		}
		catch(Exception exception){}
	}
	
	//=============================================================
	public void startNetworkThread()
	{
		try
		{
			synchronized(this)
			{
				// Slot 0 keeps a second network thread from starting; the check and set share the
				// lock used by run's request swap.
				if (state[0] == 0)
				{
					state[0] = 1;
					state[1] = 1;
					new Thread(this).start();
				}
			}
		}
		catch(Exception exception){}
	}

	//=============================================================
	public void resetState(boolean clearRetryCounter)
	{
		try
		{
			if (responseData != null)
				responseData = null;
			state[1] = 0;
			state[2] = 0;
			state[5] = 0;
			// run passes false so retries keep counting; startGame passes true.
			if (clearRetryCounter)
				state[4] = 0;
			done = false;
		}
		catch(Exception exception){}
	}

	//=============================================================
	private String[] parseTokens(String xml)
	{
		String cpyXml = xml;
		String[] items = new String[2];
		String token = null;
		// Resets the shared cursor so parsing always starts at the beginning of the text.
		tokenPos = 0;

		try
		{
			for(int idx = 0; idx < 2; idx++)
			{
				// Example: "a=1 b=2" gives {"1","2"}; a token without '=' is kept whole since
				// indexOf returns -1, and with fewer than two tokens the null token throws and the
				// remaining slots stay null.
				token = nextToken(xml);
				token = token.substring(token.indexOf('=') + 1);
				items[idx] = token;
			}
		}
		catch(Exception e){}
		return items;
	}

	//=============================================================
	private String formatDate(String scoreDate)
	{
		String result = "";

		try
		{
			// Expects digits laid out as YYYYMMDDhhmmss and returns "hh:mm:ss, MM-DD-YYYY"; a
			// shorter string keeps what was built before the failing substring, so 12 digits give
			// "hh:mm", and null gives "".
			result = result + scoreDate.substring(8, 10) + ":" + scoreDate.substring(10, 12);
			result = result + ":" + scoreDate.substring(12, 14);
			result = result + ", " + scoreDate.substring(4, 6);
			result = result + "-" + scoreDate.substring(6, 8);
			result = result + "-" + scoreDate.substring(0, 4);
		}
		catch(Exception e){}
		return result;
	}

	//=============================================================
	private String nextToken(String xml)
	{
		char tempChar;
		String token = null;

		try
		{
			if (xml == null)
				return null;

			//skip leading whitespace
			do
			{
				// Returns null when only whitespace remains.
				if (tokenPos >= xml.length())
					return token;
				tempChar = xml.charAt(tokenPos++);
			}
			while (tempChar == ' ' || tempChar == '\t' || tempChar == '\n' || tempChar == '\r' || tempChar == '\n');

			token = "" + tempChar;

			//read until the next whitespace
			while (tokenPos < xml.length())
			{
				// The whitespace that ends a token is consumed, so the next call starts after it.
				tempChar = xml.charAt(tokenPos++);
				if (tempChar == ' ' || tempChar == '\t' || tempChar == '\n' || tempChar == '\r' || tempChar == '\n')
					return token;
				token = token + tempChar;
			}
			return token;
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	//=============================================================
	public void openDemoUrl()
	{
		try
		{
			String url = getAppProperty("PACMAN-DEMO-URL");
			if (requestPlatform(url) == true)
				destroyApp(false);
		}
		catch(Exception e) { }
	}
	
	//=============================================================
	public void openMoreGames()
	{
		try
		{
			String url = getAppProperty("More-Namco-Games");
			if (requestPlatform(url) == true)
			{
				// Stops the canvas loop before shutting down; destroyApp also stops sound and
				// calls notifyDestroyed itself.
				SystemData.canvas.stopped = true;
				destroyApp(false);
				notifyDestroyed();
			}
		}
		catch(Exception e) { }
	}

	//=============================================================
	public void openFullVersion()
	{
		String url = null;
		try
		{
			url = getAppProperty("Buy-Full-Version-URL");

			// Without the property nothing is requested and only a console message is printed.
			if (url == null)
			{
				System.out.println("Buy-Full-Version-URL missing from JAD!!!");
				return;
			}

			if (requestPlatform(url) == true)
				destroyApp(false);
		}
		catch(Exception exception) { }
	}
	
	//=============================================================
	public boolean requestPlatform(String url)
	{
		try
		{
			// Exceptions such as ConnectionNotFoundException for an unhandled URL are reported as
			// false, so callers keep running.
			return platformRequest(url);
		}
		catch(Exception exception)
		{
			return false;
		}
	}
}

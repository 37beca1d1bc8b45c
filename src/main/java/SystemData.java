/*
 * Holds game-wide state in static fields and loads packed sprite sets. loadSpriteSet reads one
 * resource file into a byte buffer. The file starts with a little-endian image count, followed by
 * a table of offsets. loadImage cuts one image out of that buffer, and loadImages decodes every
 * image while reporting progress to the canvas. Only one set is held at a time, and the image
 * loaders return null until a set has been loaded.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SystemData {

	/**
	 * Each inner array is one help page, split into string fragments with inline tags such as
	 * <BR>, <C> and <V>.
	 */
	public static String[][] helpText = {
			{
					"Chomp on PAC-Dots and avoid the pesky ghosts with the retro queen of the arcades in the mobile version of the classic arcade game, Ms. PAC-MAN!<BR>",
					"<BR>" },
			{
					"Guide Ms. PAC-MAN through the maze and chomp all the PAC-Dots and Power Pellets to clear each maze. Avoid the pesky ghosts!<BR>",
					"<BR>" },
			{
					"Chomp a Power Pellet to momentarily turn the ghosts blue. When they're blue you can eat them for bonus points. ",
					"Gobble up the fruit for extra bonus points. ",
					"Get an extra life when you reach 10,000 points.<BR>",
					"<BR>", "<C>GAME MODES:<BR><BR>",
					"Original: Just like the arcade version.<BR><BR>",
					"Normal: Tuned for handset play, a little slower.<BR><BR>",
					"Easy: The easiest difficulty level, plus you get 2 extra lives.<BR>",
					"<BR>", "<C>CONTINUE:<BR><BR>",
					"You can continue a current game 3 times.  ",
					"Your score will be reset if you run out of continues or choose not to continue.",
					"<BR><BR>" },
			{
					"<C>MOVEMENT:<BR>", "Up: [Up] / [2]<BR>",
					"Down: [Down] / [8]<BR>", "Left: [Left] / [4]<BR>",
					"Right: [Right] / [6]<BR>", "<BR>",
					"Menu Item Selection:<BR>", "[OK] / [5] key<BR>", "<BR>",
					"<BR>", "<C>SOUND ON/OFF:<BR><BR>",
					"Press the [*] key to toggle game sounds ON/OFF. ",
					"A little music note icon will appear when sound is ON. ",
					"If the sound ON icon appears but you cannot hear sounds, check your phone's sound settings.<BR>",
					"<BR>", "<C>VIBRATION ON/OFF:<BR><BR>",
					"Press the [#] key to toggle vibration ON/OFF. ",
					"A small phone icon with \"shake\" lines will appear when vibration is ON. ",
					"If the icon appears and you feel no vibration after playing a complete game, check your phone's vibration settings. ",
					"<BR>", "<BR>" },
			{
					"In the early rounds, Ms. PAC-MAN moves through the tunnels much faster than the ghosts, so use this speed to run away when a ghost is hot on your tail. <BR><BR>",
					"Try turning slightly before you reach the next maze intersection. <BR><BR>",
					"Visit www.examplestudio.example for more hints and tips." },
			{
					"For more information about this and other games by Example Studio Ltd., please visit www.examplestudio.example.<BR><BR>",
					"For game-play related support inquiries please contact support@examplestudio.example.<BR><BR>",
					"MS. PAC-MAN is a registered trademark of Example Studio Ltd.,<BR>Copyright 1980, 1982, 2008 Example Studio Ltd.<BR>",
					"<BR>", "Version <V>", "<BR><BR>" } };

	public static MsPacman midlet = null;

	public static int carriedScore = 0;

	public static GameCanvas canvas = null;

	public static SoundEngine soundEngine = null;

	public static DataStorage dataStorage;

	public static GameFont gameFont;

	// Store All Game Settings
	public static GameSettings settings = null;

	public static SoundThread soundThread = null;

	public static long frameTime;

	public static int pressedKeys;

	public static int heldKeys;

	public static int unlockedLevels;

	public static int originalHighScore;

	public static int normalHighScore;

	public static int easyHighScore;

	public static byte gameMode;
	public static byte continuesUsed = 0;

	public static boolean soundOn = false;

	public static boolean vibrateOn = true;

	public static boolean paused = false;

	public static boolean victorySequence = false;

	private static String loadedName = null;

	private static int bytesRead = 0;

	private static int spriteCount = 0;

	private static int loadedSet = 0;

	private static byte[] spriteData;

	private static boolean loaded;

	public static int gamesStarted;

	/**
	 * Builds a 32-bit int with the least significant byte first, so bytes 0x10, 0, 0, 0 give 16.
	 * Masking each byte with 0xFF stops negative bytes from sign-extending over the higher bits.
	 */
	private static final int readLittleEndianInt(byte[] data, int offset) {
		return (((data[offset + 3] & 0xFF) << 24)
				| ((data[offset + 2] & 0xFF) << 16)
				| ((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF));
	}

	/**
	 * Empties the buffer and sets loadedSet to -1, so loadImage returns null until another set is
	 * loaded.
	 */
	public static void reset() {

		loadedSet = -1;
		loaded = false;
		bytesRead = 0;
		spriteData = null;
		spriteCount = 0;

	}

	/**
	 * Constructor.
	 */
	public SystemData() {
	}

	public static boolean soundEnabled = true;

	public static boolean vibrationEnabled = false;

	public static boolean hintsEnabled = true;
	public static boolean debugMode = false;
	public static boolean cheatMode = false;

	private static final String[] spriteSetNames = { "attract", "coffeebreak",
			"game", "maze" };

	/**
	 * Buffer size in bytes for each set, matched by index to spriteSetNames. The read loop stops
	 * once the buffer is full, so any bytes past this size are not read.
	 */
	private static final int[] spriteSetSizes = { 30000, 20000, 40000, 20000 };

	/**
	 * Loads the sprite data file of the given sprite set.
	 */
	public static final void loadSpriteSet(int ref) {

		// Only the upper bound is checked here.
		if (ref >= spriteSetNames.length) {

			return;

		}

		if (loaded) {

			reset();
		}

		SystemData.loadedSet = ref;

		try {

			bytesRead = 0;

			spriteData = new byte[spriteSetSizes[ref]];

			InputStream stream = midlet.getClass().getResourceAsStream(
					"/" + spriteSetNames[ref] + "_sprites.dat");

			int length;
			// A single read may return fewer bytes than asked for, so bytesRead keeps a running
			// total. That total later marks where the last image ends.
			while ((length = stream.read(spriteData, bytesRead, spriteData.length - bytesRead)) > 0) {
				bytesRead += length;
			}
			stream.close();
			
			// The first int is the image count, and the offset table begins at byte 4.
			spriteCount = readLittleEndianInt(spriteData, 0);

		} catch (Exception e) {

		}
		loaded = true;

	}

	public static final Image[] loadImages(int progress) {

		// Progress events start from GameCanvas.inputLocked and share the progress amount across
		// the images. For example, a start of 20, a progress of 40 and 4 sprites give events at
		// 30, 40, 50 and 60, then a final event at 60.
		int startProgress = GameCanvas.inputLocked;
		Image result[] = null;

		try {

			if (!loaded) {

				return null;

			}

			if (spriteCount == 0) {

				return null;

			}

			// If a decode throws, the loop stops and the array is still returned, with the
			// remaining entries left null.
			result = new Image[spriteCount];

			for (int i = 0; i < spriteCount; i += 1) {

				result[i] = loadImage(i);
				canvas.onScreenEvent(startProgress + (i + 1) * progress
						/ spriteCount);
			}

			canvas.onScreenEvent(startProgress + progress);

		} catch (Exception e) {

		}

		return result;
	}
	
	public static final Image loadImage(int ref) {

		if (!loaded) {

			return null;

		}

		if (ref >= spriteCount) {

			return null;

		}

		if (loadedSet == -1) {

			return null;

		}

		Image image = null;

		try {
			// Slot 0 of the table holds the count, so the offset of image ref sits at byte
			// (ref+1)*4. Image 0 therefore reads its offset at byte 4.
			ref += 1;

			int offset = readLittleEndianInt(spriteData, ref << 2);
			
			// calc asset length
			int length;
			
			// The last image has no following offset, so it runs to the end of the bytes read.
			// Every other image ends where the next one starts: offsets 20 and 150 give image 0 a
			// length of 130.
			if (ref == spriteCount) {
				
				length = bytesRead - offset;
				
			}
			else {
				
				length = readLittleEndianInt(spriteData, (ref + 1) << 2)
						- offset;
			}

			// Decodes the encoded image bytes in this slice. Any failure leaves the result null.
			image = Image.createImage(spriteData, offset, length);
		}
		catch (Exception e) {

		}
		return image;
	}

}

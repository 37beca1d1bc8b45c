import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless host, with the
 * licence stand-in on loopback, and drives it as GameCanvas does.
 */
public class Phone {

	/**
	 * Bits for SystemData.pressedKeys and heldKeys. FIRE is 1 << 20.
	 */
	public static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, MENU = 32, BACK = 64, FIRE = 1048576;

	/** URLs handed to platformRequest, and notifyDestroyed calls. */
	public static final Vector requests = new Vector();
	/**
	 * Counted by the proxy in startAt. The emulator's own notifyDestroyed is never reached once
	 * the proxy is in place.
	 */
	public static int destroyed = 0;

	private static Graphics graphics = null;

	/** Starts the MIDlet with the stand-in giving this refusal (null: nothing listens). */
	public static void start(String refusal) throws Exception {
		int port = freePort();
		if (refusal != null) {
			LicenceServer.start(port, refusal);
		}
		startAt("http://127.0.0.1:" + port + "/mrc");
	}

	public static void startAt(String licenceUrl) throws Exception {
		File jad = File.createTempFile("mspacman", ".jad");
		jad.deleteOnExit();
		StringBuffer text = new StringBuffer();
		java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader("MsPacman.jad"));
		String line;
		while ((line = in.readLine()) != null) {
			// Only the licence URL line is replaced. MsPacman.jad is read relative to the working
			// directory, so the tests must run from the project root.
			text.append(line.startsWith("NAMCO-MRC-URL:") ? "NAMCO-MRC-URL: " + licenceUrl : line).append('\n');
		}
		in.close();
		FileWriter out = new FileWriter(jad);
		out.write(text.toString());
		out.close();
		final String path = jad.getPath();
		Thread host = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
						"--propertiesjad", path, "MsPacman" });
			}
		};
		// A daemon thread, so the host does not keep the JVM running after the tests.
		host.setDaemon(true);
		host.start();
		waitFor("the title", 20000, new Check() {
			public boolean ok() {
				return SystemData.canvas != null && SystemData.canvas.currentScreen instanceof TitleScreen;
			}
		});
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		// Installed only after the title appears, so calls made earlier reach the real emulator.
		// platformRequest is recorded and answers false without opening anything; all other calls
		// are forwarded.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						requests.addElement(args[0]);
						return Boolean.FALSE;
					}
					if (method.getName().equals("notifyDestroyed")) {
						destroyed++;
						return null;
					}
					return method.invoke(emulator, args);
				}));
	}

	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		// The port is only free at the moment of closing. Nothing holds it until a server binds
		// it.
		socket.close();
		return port;
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!passes(check)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	// a screen being switched is null for a moment
	private static boolean passes(Check check) throws Exception {
		// Only RuntimeExceptions, such as a cast or null failure, count as not passed yet. Checked
		// exceptions end the wait.
		try {
			return check.ok();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** A key pressed and released through the canvas, then two frames. */
	public static void key(int code) throws Exception {
		SystemData.canvas.keyPressed(code);
		SystemData.canvas.keyReleased(code);
		// The 150 ms give the running canvas loop time to handle the key. With the loop stopped,
		// nothing processes it.
		Thread.sleep(150);
	}

	public static Object field(Object owner, String name) throws Exception {
		// Looks only at the runtime class itself, so a field declared in a superclass is not
		// found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	public static Object call(Object owner, String name) throws Exception {
		Method m = owner.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(owner);
	}

	public static TitleScreen title() {
		return (TitleScreen) SystemData.canvas.currentScreen;
	}

	/** TitleScreen's state (stateValues[3]) and its screen id. */
	public static int titleState() throws Exception {
		return ((int[]) field(title(), "stateValues"))[3];
	}

	public static int titleScreen() throws Exception {
		return ((Integer) field(title(), "screenId")).intValue();
	}

	public static String message() throws Exception {
		// TitleScreen keeps its text box in messageBox, other screens in dialog. A missing box
		// gives null.
		TextBox box = (TextBox) field(SystemData.canvas.currentScreen, SystemData.canvas.currentScreen instanceof TitleScreen ? "messageBox" : "dialog");
		return box == null ? null : box.text;
	}

	/** The lines a menu shows, its title first. */
	public static String[] entries(MenuOverlay menu) throws Exception {
		TextBox[] items = (TextBox[]) field(menu, "items");
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			// Only the first line of each item is read. Empty slots stay null.
			texts[i] = items[i] == null ? null : ((String[]) field(items[i], "lines"))[0];
		}
		return texts;
	}

	/** The full version through the licence check's own valid branch, with the test's results. */
	public static void fullVersion() throws Exception {
		waitFor("the licence answer", 10000, new Check() {
			public boolean ok() {
				return SystemData.midlet.done;
			}
		});
		// The results are set directly, then state 14 re-runs the check on them without asking the
		// network.
		SystemData.midlet.results = new String[] { "valid", "12:00:00, 12-10-2026" };
		final Object before = SystemData.canvas.currentScreen;
		SystemData.canvas.setScreen(0, 14);
		waitFor("the full version", 5000, new Check() {
			public boolean ok() throws Exception {
				return SystemData.canvas.currentScreen != before && titleState() != 14 && !SystemData.soundEnabled;
			}
		});
	}

	public static void screen(final Class type) throws Exception {
		waitFor(type.getName(), 20000, new Check() {
			public boolean ok() {
				return type.isInstance(SystemData.canvas.currentScreen);
			}
		});
	}

	/** Stops the canvas's loop, so that a test drives the frames itself. */
	public static void stopLoop() throws Exception {
		// The 300 ms let the loop thread see the flag and finish the frame it is in.
		SystemData.canvas.stopped = true;
		Thread.sleep(300);
	}

	public static void runLoop() {
		SystemData.canvas.stopped = false;
		// Starts new canvas and sound threads. Call it only after stopLoop, or two loops will run.
		new Thread(SystemData.canvas).start();
		new Thread(SystemData.soundThread).start();
	}

	/** One 60 ms frame of the current screen with these keys pressed and held, then its paint. */
	public static void frame(int keys) throws Exception {
		// A pending switch takes up the whole frame: no keys are set, and there is no update or
		// paint.
		if (((Integer) field(SystemData.canvas, "nextScreenId")).intValue() >= 0) {
			call(SystemData.canvas, "switchScreen");
			return;
		}
		SystemData.pressedKeys = keys;
		SystemData.heldKeys = keys;
		SystemData.frameTime = 60;
		SystemData.canvas.currentScreen.update();
		if (graphics == null) {
			// One 128x160 off-screen image, created once and reused for every paint.
			graphics = Image.createImage(128, 160).getGraphics();
		}
		SystemData.canvas.currentScreen.paint(graphics);
	}

	/** Frames with these keys until the check passes, at most max of them. */
	public static void frameUntil(int max, int keys, Check check) throws Exception {
		for (int i = 0; i < max && !passes(check); i++) {
			frame(keys);
			Thread.sleep(1);
		}
		// Checked outside passes, so a RuntimeException here fails the test instead of counting as
		// not reached.
		if (!check.ok()) {
			throw new AssertionError("not reached in " + max + " frames");
		}
	}

	/** A new game from the stage, as NEW GAME's START opens it, up to its first frame of play. */
	public static GameScreen play(int stage) throws Exception {
		SystemData.settings = new GameSettings(stage);
		SystemData.canvas.setScreen(1, 0);
		// This first frame only performs the switch to the GameScreen that setScreen queued.
		frame(0);
		final GameSettings settings = ((GameScreen) SystemData.canvas.currentScreen).settings;
		frameUntil(200, 0, () -> settings.state == 3);
		return (GameScreen) SystemData.canvas.currentScreen;
	}

	public static Maze maze(GameScreen game) throws Exception {
		return (Maze) field(game, "maze");
	}

	/** The ghosts too slow to move while a test plays. */
	public static void stillGhosts(GameSettings settings) {
		for (int i = 0; i < 4; i++) {
			settings.ghosts[i].speed = 1 << 20;
		}
	}

	/** A ghost out of the house, on Ms. PAC-MAN's tile. */
	public static void ghostOnPlayer(GameScreen game, int i) throws Exception {
		PuckmanAI player = maze(game).player;
		GhostAI ghost = game.settings.ghosts[i];
		ghost.inHouse = false;
		// Both the pixel and the tile position are copied, so the two agree with the player's.
		ghost.pixelX = player.pixelX;
		ghost.pixelY = player.pixelY;
		ghost.posX = player.tileX;
		ghost.posY = player.tileY;
	}

	/** All the dots and pellets counted as eaten but one. */
	public static void allButOneDotEaten(GameSettings settings) {
		int dots = 0;
		for (int i = 0; i < settings.tiles.length; i++) {
			if (settings.tiles[i] == 16 || settings.tiles[i] == 20) {
				dots++;
			}
		}
		// One short of the count of matched tiles; for example, 220 such tiles give 219.
		settings.dotsEaten = dots - 1;
	}

	public static void frames(int count, int keys) throws Exception {
		for (int i = 0; i < count; i++) {
			frame(keys);
		}
	}
}

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Coffee breaks between levels and the victory run (full version, behind the licence check). */
public class IntermissionTest {

	@BeforeClass
	public static void startTheFullVersion() throws Exception {
		Phone.start("invalid");
		Phone.fullVersion();
		Phone.stopLoop();
	}

	private static GameSettings clear(int stage) throws Exception {
		SystemData.settings = new GameSettings(stage);
		SystemData.canvas.setScreen(1, 0);
		Phone.frame(0);
		final GameSettings settings = ((GameScreen) SystemData.canvas.currentScreen).settings;
		frameUntil(200, () -> settings.state == 3);
		for (int i = 0; i < 4; i++) {
			settings.ghosts[i].speed = 1 << 20;
		}
		int dots = 0;
		for (int i = 0; i < settings.tiles.length; i++) {
			if (settings.tiles[i] == 16 || settings.tiles[i] == 20) {
				dots++;
			}
		}
		settings.dotsEaten = dots - 1;
		return settings;
	}

	private static void frameUntil(int max, Phone.Check check) throws Exception {
		for (int i = 0; i < max && !check.ok(); i++) {
			Phone.frame(0);
			Thread.sleep(1);
		}
		assertTrue(check.ok());
	}

	@Test
	public void aCoffeeBreakAfterLevelTwoThenLevelThree() throws Exception {
		GameSettings settings = clear(1);
		frameUntil(400, () -> SystemData.canvas.currentScreen instanceof CoffeebreakScreen);
		CoffeebreakScreen act = (CoffeebreakScreen) SystemData.canvas.currentScreen;
		assertEquals(0, ((Byte) Phone.field(act, "level")).byteValue());
		frameUntil(2000, () -> SystemData.canvas.currentScreen instanceof GameScreen);
		GameScreen game = (GameScreen) SystemData.canvas.currentScreen;
		assertSame(settings, game.settings);
		frameUntil(400, () -> {
			Thread.sleep(2);
			return settings.state == 3;
		});
		assertEquals(2, settings.stage);
		assertEquals(1, settings.mazeIndex);
	}

	@Test
	public void theVictoryPlaysTheThreeActsAndEndsOnTheTitle() throws Exception {
		clear(255);
		frameUntil(400, () -> SystemData.canvas.currentScreen instanceof TitleScreen);
		frameUntil(10, () -> Phone.titleScreen() == 30);
		assertTrue(Phone.message().startsWith("CONGRATULATIONS!"));
		Phone.frame(Phone.MENU);
		Phone.frame(0);
		CoffeebreakScreen act = (CoffeebreakScreen) SystemData.canvas.currentScreen;
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 3000 && SystemData.canvas.currentScreen == act; i++) {
			seen[((Byte) Phone.field(act, "level")).byteValue()] = true;
			Phone.frame(0);
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
		assertTrue(SystemData.canvas.currentScreen instanceof TitleScreen);
		assertFalse(SystemData.running);
	}
}

/*
 * Plays the full version with the ghosts frozen and all but one dot counted as eaten, then steps
 * frames by hand to check what follows a cleared level. After stage 1 the first coffee-break act
 * runs, and one 1000 ms frame on its last step ends it before the same GameSettings resume play on
 * stage 2 in maze 1. Clearing stage 255 leads to the title's congratulations, then to a victory
 * act that must show all three levels before the title returns.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Coffee breaks between levels and the victory run (full version, behind the licence check). */
public class IntermissionTest {

	@BeforeClass
	public static void startTheFullVersion() throws Exception {
		// The full version is reached while the canvas loop still runs, and only then is the loop
		// stopped, so every later frame comes from Phone.frame.
		Phone.start("invalid");
		Phone.fullVersion();
		Phone.stopLoop();
	}

	private static GameSettings clear(int stage) throws Exception {
		GameSettings settings = Phone.play(stage).settings;
		Phone.stillGhosts(settings);
		Phone.allButOneDotEaten(settings);
		return settings;
	}

	@Test
	public void aCoffeeBreakAfterLevelTwoThenLevelThree() throws Exception {
		GameSettings settings = clear(1);
		Phone.frameUntil(400, 0, () -> SystemData.canvas.currentScreen instanceof CoffeebreakScreen);
		CoffeebreakScreen act = (CoffeebreakScreen) SystemData.canvas.currentScreen;
		assertEquals(0, ((Byte) Phone.field(act, "level")).byteValue());
		// one long frame (after a stall) on the act's last step ends the act
		int last = ((int[][][][]) Phone.field(act, "schedules"))[0].length - 1;
		Phone.frameUntil(2000, 0, () -> ((Byte) Phone.field(act, "step")).byteValue() == last);
		SystemData.frameTime = 1000;
		act.update();
		assertEquals(-1, ((Byte) Phone.field(act, "step")).byteValue());
		Phone.frameUntil(2000, 0, () -> SystemData.canvas.currentScreen instanceof GameScreen);
		GameScreen game = (GameScreen) SystemData.canvas.currentScreen;
		assertSame(settings, game.settings);
		Phone.frameUntil(400, 0, () -> {
			Thread.sleep(2);
			return settings.state == 3;
		});
		assertEquals(2, settings.stage);
		assertEquals(1, settings.mazeIndex);
	}

	@Test
	public void theVictoryPlaysTheThreeActsAndEndsOnTheTitle() throws Exception {
		clear(255);
		Phone.frameUntil(400, 0, () -> SystemData.canvas.currentScreen instanceof TitleScreen);
		Phone.frameUntil(10, 0, () -> Phone.titleScreen() == 30);
		assertTrue(Phone.message().startsWith("CONGRATULATIONS!"));
		// The menu key, then one empty frame, which lets Phone.frame run the pending screen
		// switch, leave the congratulations for the victory act.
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
		assertFalse(SystemData.victorySequence);
	}
}

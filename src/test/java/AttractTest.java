/*
 * Starts the phone once, switches to the full version and answers the sound prompt with key -5.
 * Each test then waits in real time for each step of the attract, reading the attract's private
 * stage and the demo's maze through Phone.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title left idle (full version): the attract, its demo game, and back to the title. */
public class AttractTest {

	@BeforeClass
	public static void startTheFullVersion() throws Exception {
		Phone.start("invalid");
		Phone.fullVersion();
		Phone.waitFor("the sound prompt", 5000, () -> Phone.titleScreen() == 29);
		Phone.key(-5);
	}

	@Test
	public void theAttractRunsIntoTheDemoGameAndBackToTheTitle() throws Exception {
		Phone.screen(AttractScreen.class);
		AttractScreen attract = (AttractScreen) SystemData.canvas.currentScreen;
		Phone.waitFor("the cast", 3000, () -> ((Byte) Phone.field(attract, "stage")).byteValue() >= 1);
		Phone.waitFor("the demo game", 40000, () -> SystemData.canvas.currentScreen instanceof GameScreen);
		GameScreen demo = (GameScreen) SystemData.canvas.currentScreen;
		assertTrue(demo.settings.demo);
		Phone.waitFor("the demo's play", 10000, () -> demo.settings.state == 3);
		Maze maze = (Maze) Phone.field(demo, "maze");
		// No key is pressed, so any change of her pixel from here comes from the demo's own play.
		int x = maze.player.pixelX, y = maze.player.pixelY;
		Phone.waitFor("Ms. PAC-MAN moving by herself", 3000, () -> maze.player.pixelX != x || maze.player.pixelY != y);
		Phone.waitFor("the demo's end", 120000, () -> SystemData.canvas.currentScreen instanceof TitleScreen);
		assertEquals(8, Phone.titleState());
	}

	@Test
	public void backLeavesTheAttract() throws Exception {
		Phone.screen(TitleScreen.class);
		Phone.screen(AttractScreen.class);
		// Key -7 on the attract must lead straight back to the title.
		Phone.key(-7);
		Phone.screen(TitleScreen.class);
	}
}

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas runs: updated each frame, painted, paused and resumed.
 */
public interface BasicScreen {

	/**
	 * Called once a frame, before the screen is painted.
	 */
	public void update();

	public void paint(Graphics g);

	public void pause();

	public void resume();
}

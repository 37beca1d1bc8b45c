/**
 * A timed event: its type is handled by GameScreen once its delay has run out.
 */
public class Task {

	private int type;

	private long delay;

	public Task(int type, long delay) {
		this.type = type;
		this.delay = delay;
	}

	/** Counts the delay down by the frame's time and says when it has run out. */
	public boolean isDue(long frameMs) {
		// Each call counts down, so a zero or negative delay is due on the first call.
		delay -= frameMs;
		return delay <= 0;
	}

	public int getType() {
		return type;
	}
}

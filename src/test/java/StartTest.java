/*
 * Starts the MIDlet against a loopback server that accepts the licence request and holds it
 * unanswered for a minute. The title therefore stays in its checking state 14, showing the
 * 'Verifying Purchase ...' dialog with soundEnabled still set.
 */
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class StartTest {

	@Test
	public void theMidletStartsOnTheLicenceChecksDialog() throws Exception {
		// a licence server that takes the request and does not answer yet
		final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread holder = new Thread() {
			public void run() {
				try {
					Socket held = silent.accept();
					Thread.sleep(60000);
					held.close();
				} catch (Exception e) {
				}
			}
		};
		holder.setDaemon(true);
		holder.start();
		Phone.startAt("http://127.0.0.1:" + silent.getLocalPort() + "/mrc");
		Phone.waitFor("the verifying dialog", 5000, () -> Phone.titleScreen() == 34);
		assertEquals(14, Phone.titleState());
		assertEquals("Verifying Purchase ...", Phone.message());
		assertTrue(SystemData.soundEnabled);
	}
}

/*
 * Checks that closing a user's UDP listening thread ends it within two seconds, with no uncaught
 * exception and nothing written to standard error, and that its port can then be bound again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.util.ArrayList;

import org.junit.Test;

public class UserListeningThreadTest {

	@Test
	public void closeEndsTheThreadQuietlyAndFreesThePort() throws Exception {
		User mike = new User(12221, 20001, 22221, "Mike");
		ArrayList<Throwable> uncaught = new ArrayList<Throwable>();
		mike.threadListeningUDP.setUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			mike.threadListeningUDP.close();
			mike.threadListeningUDP.join(2000);
		} finally {
			System.setErr(stderr);
		}
		assertFalse(mike.threadListeningUDP.isAlive());
		assertTrue(uncaught.isEmpty());
		assertEquals("", err.toString());
		// Binding the same port on the same address throws while a socket still holds it, so this
		// fails the test unless close released it.
		new DatagramSocket(20001, mike.getAddIP()).close();
	}
}

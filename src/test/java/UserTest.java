/*
 * Starts real users on fixed local ports, feeds their console input through a replaced System.in
 * and reads their output from a captured System.out. Each test registers users through start so
 * closeUsers can close them, and uses await for what arrives asynchronously; since the ports are
 * fixed, every test relies on the previous one freeing them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests of the jobs of a User, joined as User.main joins them: the user listening
 * at UDP port 20001 plays the remote peer that every request and announcement goes to.
 */
public class UserTest {

	/**
	 * Every user built in a test; a user missing here would keep its ports bound into the next
	 * test.
	 */
	private final ArrayList<User> users = new ArrayList<User>();
	private final InputStream stdin = System.in;
	private final PrintStream stdout = System.out;
	/**
	 * Collects everything the code under test prints; tests reset it to check only later output.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void captureOutput() {
		System.setOut(new PrintStream(out, true));
	}

	/**
	 * Closes each listening thread and waits for it to end, which frees its port.
	 */
	@After
	public void closeUsers() throws InterruptedException {
		for (User user : users) {
			user.threadListeningUDP.close();
			user.threadListeningUDP.join(2000);
		}
		System.setIn(stdin);
		System.setOut(stdout);
	}

	private User start(User user) {
		users.add(user);
		return user;
	}

	private User mike() {
		return start(new User(12221, 20001, 22221, "Mike"));
	}

	private User bob() {
		return start(new User(12222, 20002, 22222, "Bob"));
	}

	private void type(String lines) {
		// Replaces standard input with the given lines, so a method reading the console gets them
		// in order; it must run before the code that reads.
		System.setIn(new ByteArrayInputStream(lines.getBytes()));
	}

	/**
	 * Waits at most 2 seconds for what a listening thread receives.
	 */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// 40 tries at 50 ms each give the 2 seconds; the final assert fails the test if the
		// condition is still false.
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private void assertRemoteUser(User user, String pseudo, int port) {
		assertEquals(1, user.remoteUserList.size());
		RemoteUser remoteUser = user.remoteUserList.get(0);
		assertEquals(pseudo, remoteUser.getPseudo());
		assertEquals(user.getAddIP(), remoteUser.getRemoteUserIP());
		assertEquals(port, remoteUser.getRemoteUserPort());
	}

	@Test
	public void joiningAnnouncesTheUserToThePeerAt20001() throws Exception {
		User mike = mike();
		bob();
		await(() -> mike.remoteUserList.size() == 1);
		assertRemoteUser(mike, "Bob", 22222);
	}

	@Test
	public void nicknameAtStartRefusesATakenOne() throws Exception {
		mike();
		type("Mike\nBob\n");
		// The three-argument constructor asks for a nickname: Mike is refused because the user at
		// 20001 already holds it, then Bob is accepted.
		User user = start(new User(12222, 20002, 22222));
		assertTrue(out.toString().contains("Nickname : Mike is taken !"));
		assertEquals("Bob", user.getPseudo());
		assertRemoteUser(user, "Mike", 22221);
	}

	@Test
	public void printRemoteUserListPrintsNicknameIpAndPort() throws Exception {
		User mike = mike();
		bob();
		await(() -> mike.remoteUserList.size() == 1);
		// Drops the output of joining so only the printed list is checked.
		out.reset();
		mike.printRemoteUserList();
		String printed = out.toString();
		assertTrue(printed.contains("Username:   Bob\n"));
		assertTrue(printed.contains("IP Adress:  " + mike.remoteUserList.get(0).getRemoteUserIP() + "\n"));
		assertTrue(printed.contains("Port:       22222\n"));
	}

	@Test
	public void getOneActiveUserAddsTheChosenUserOnce() throws Exception {
		User mike = mike();
		bob();
		await(() -> mike.remoteUserList.size() == 1);
		type("0\n");
		mike.getOneActiveUser();
		assertEquals(1, mike.userChatList.size());
		assertEquals("Bob", mike.userChatList.get(0).getPseudo());
		// Choosing index 0 again must not add Bob twice, and index 1 is past the one-entry list,
		// so the size stays 1.
		type("0\n");
		mike.getOneActiveUser();
		assertEquals(1, mike.userChatList.size());
		type("1\n");
		mike.getOneActiveUser();
		assertEquals(1, mike.userChatList.size());
	}

	@Test
	public void changePseudoRefusesTheOldAndATakenOneThenUpdatesThePeer() throws Exception {
		User mike = mike();
		User bob = bob();
		await(() -> mike.remoteUserList.size() == 1);
		// Bob is refused as the current pseudonym, Mike as taken by the peer, and Bobby is
		// accepted.
		type("Bob\nMike\nBobby\n");
		// changePseudo is private, so it is reached by reflection.
		Method changePseudo = User.class.getDeclaredMethod("changePseudo");
		changePseudo.setAccessible(true);
		changePseudo.invoke(bob);
		assertEquals("Bobby", bob.getPseudo());
		await(() -> "Bobby".equals(mike.remoteUserList.get(0).getPseudo()));
		assertRemoteUser(mike, "Bobby", 22222);
	}
}

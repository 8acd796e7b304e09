/*
 * Runs whole tunnels through the client classes. A server process is started once for all tests,
 * and the echo destination collects every accepted socket in destConnections. Each test builds a
 * GUI from freshly set system properties, clicks its button and talks to the tunnel's local port,
 * then disconnects so the next test can connect again.
 */
package dorvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.branevik.tunnel.Multiplexer;

/**
 * The tunnel jobs end to end: the server stand-in (stubs/TunnelServer) as its own process, a
 * destination on 127.0.0.1 that echoes upper-cased, and the window's row driven by its button.
 */
public class TunnelJobsTest {
	static Process server;
	static int serverPort;
	static ServerSocket dest;
	static Vector destConnections = new Vector();

	@BeforeClass
	public static void startServers() throws Exception {
		serverPort = freePort();
		// Launched with this JVM's java and classpath, so it runs against the classes under test.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "TunnelServer", "" + serverPort, "alice", "secret", "stdin").redirectOutput(new File("target/tunnelserver.log")).redirectErrorStream(true).start();
		dest = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket sock = dest.accept();
						destConnections.addElement(sock);
						new Thread(new Runnable() {
							public void run() {
								try {
									byte[] b = new byte[65536];
									int bytesRead = 0;
									// ISO-8859-1 maps each byte to one char and back. For the
									// ASCII the tests send, the reply has as many bytes as were
									// read, which roundTrip relies on.
									while ((bytesRead = sock.getInputStream().read(b)) >= 0)
										sock.getOutputStream().write(new String(b, 0, bytesRead, "ISO-8859-1").toUpperCase().getBytes("ISO-8859-1"));
									sock.close();
								} catch (Exception e) {
								}
							}
						}).start();
					}
				} catch (Exception e) {
				}
			}
		}).start();
		// Waits up to 10 s (100 tries, 100 ms apart) for the server to accept. If it never does,
		// setup ends quietly and the tests fail on their own.
		for (int x = 0; x < 100; x++) {
			try {
				new Socket("127.0.0.1", serverPort).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServers() throws Exception {
		server.destroy();
		dest.close();
	}

	static int freePort() throws Exception {
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		return port;
	}

	static GUI gui(int localPort, String password, boolean reverse) {
		// GUI reads every dorvavio.remote.* system property, so keys left by an earlier call are
		// cleared first.
		Enumeration keys = System.getProperties().propertyNames();
		while (keys.hasMoreElements()) {
			String key = "" + keys.nextElement();
			if (key.startsWith("dorvavio.remote."))
				System.clearProperty(key);
		}
		System.setProperty("dorvavio.remote.url", "http://127.0.0.1:" + serverPort + "/");
		System.setProperty("dorvavio.remote.username", "alice");
		System.setProperty("dorvavio.remote.password", password);
		System.setProperty("dorvavio.remote.id", "7");
		System.setProperty("dorvavio.remote.name", "echo");
		System.setProperty("dorvavio.remote.localPort", "" + localPort);
		System.setProperty("dorvavio.remote.destIp", "127.0.0.1");
		System.setProperty("dorvavio.remote.destPort", "" + dest.getLocalPort());
		System.setProperty("dorvavio.remote.reverse", "" + reverse);
		System.setProperty("dorvavio.remote.channelsOut", "2");
		System.setProperty("dorvavio.remote.channelsOutMax", "2");
		return new GUI();
	}

	static void click(GUI gui) {
		((JButton) gui.gui.get("toggleTunnelButton")).doClick();
	}

	/**
	 * Disconnects, then waits until the server has seen the closed channels, so that the next
	 * connection's chunks don't go out on them.
	 */
	static void disconnect(GUI gui) throws Exception {
		click(gui);
		Thread.sleep(3000);
	}

	static Socket connect(int port) throws Exception {
		// Up to 150 tries 200 ms apart, 30 s in all, since the tunnel thread opens the port some
		// time after the click. The 30 s read timeout makes a stalled tunnel fail the test rather
		// than hang it.
		for (int x = 0; x < 150; x++) {
			try {
				Socket sock = new Socket("127.0.0.1", port);
				sock.setSoTimeout(30000);
				return sock;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		throw new Exception("nothing listens on " + port);
	}

	static String roundTrip(Socket sock, String text) throws Exception {
		sock.getOutputStream().write(text.getBytes("ISO-8859-1"));
		byte[] b = new byte[text.length()];
		// readFully blocks until all text.length() bytes arrive, which may take several chunks
		// through the tunnel.
		new DataInputStream(sock.getInputStream()).readFully(b);
		return new String(b, "ISO-8859-1");
	}

	static String payload(int size) {
		// For example, "chunk0;" then "chunk7;" then "chunk14;", each number being the length so
		// far, so the result can pass size by up to one piece.
		StringBuffer sb = new StringBuffer();
		while (sb.length() < size)
			sb.append("chunk").append(sb.length()).append(";");
		return sb.toString();
	}

	@Test
	public void forwardTunnelCarriesBothWaysAndDisconnects() throws Exception {
		int localPort = freePort();
		GUI gui = gui(localPort, "secret", false);
		JButton button = (JButton) gui.gui.get("toggleTunnelButton");
		assertEquals("echo", ((JLabel) gui.gui.get("tunnelInfoLabel")).getText());
		assertEquals("" + localPort, ((JLabel) gui.gui.get("statusLabel")).getText());
		assertEquals("Connect", button.getText());
		assertTrue(SwingUtilities.isDescendingFrom(button, gui));
		click(gui);
		assertEquals("Disconnect", button.getText());
		Socket sock = connect(localPort);
		assertEquals("HELLO\n", roundTrip(sock, "hello\n"));
		assertEquals("SECOND\n", roundTrip(sock, "second\n"));
		String big = payload(200000);
		// 200000 bytes are more than one 64 KB chunk, so ordering across chunks is exercised.
		assertEquals(big.toUpperCase(), roundTrip(sock, big));
		assertTrue(Multiplexer.get().CrushAuth.length() > 0);

		// disconnecting with the connection open closes it at the far end too (stopTunnel)
		Socket destSide = (Socket) destConnections.lastElement();
		disconnect(gui);
		assertEquals("Connect", button.getText());
		// Waits up to 10 s for the far end of this connection, the most recent accept at the
		// destination, to be closed.
		for (int x = 0; x < 100 && !destSide.isClosed(); x++)
			Thread.sleep(100);
		assertTrue(destSide.isClosed());
		try {
			new Socket("127.0.0.1", localPort).close();
			fail("localPort still accepts after disconnect");
		} catch (java.net.ConnectException e) {
		}
		// Reconnecting on the same GUI checks that a disconnect leaves the client able to start
		// again.
		click(gui);
		sock = connect(localPort);
		assertEquals("AGAIN\n", roundTrip(sock, "again\n"));
		sock.close();
		disconnect(gui);
	}

	@Test
	public void reverseTunnelCarriesOneConnectionAfterAnother() throws Exception {
		int reversePort = freePort();
		GUI gui = gui(reversePort, "secret", true);
		click(gui);
		// In reverse mode reversePort is where the server's side listens, and connect retries
		// until it does. The second connect checks that a new listener comes up after the first
		// connection ends.
		Socket sock = connect(reversePort);
		assertEquals("FIRST\n", roundTrip(sock, "first\n"));
		sock.close();
		sock = connect(reversePort);
		assertEquals("NEXT\n", roundTrip(sock, "next\n"));
		sock.close();
		disconnect(gui);
	}

	@Test
	public void wrongPasswordCarriesNothing() throws Exception {
		int localPort = freePort();
		GUI gui = gui(localPort, "wrong", false);
		int before = destConnections.size();
		click(gui);
		// The local port still opens after a failed login, so what the test checks is that nothing
		// reaches the destination.
		Socket sock = connect(localPort);
		sock.getOutputStream().write("hello\n".getBytes());
		sock.setSoTimeout(3000);
		try {
			// A read of -1, a timeout and a reset all count as nothing carried back.
			assertEquals(-1, sock.getInputStream().read());
		} catch (SocketTimeoutException e) {
		} catch (java.net.SocketException e) {
		}
		assertNull(Multiplexer.get().CrushAuth);
		assertEquals(before, destConnections.size());
		sock.close();
		disconnect(gui);
	}

	@Test
	public void mbitLimitsPaceWhatGoesOutAndWhatComesBack() throws Exception {
		int localPort = freePort();
		GUI gui = gui(localPort, "secret", false);
		String[] fields = { "mbitSend", "mbitReceive" };
		// Only fields[x] is set, so each pass limits one direction while the other stays at 0,
		// unlimited.
		for (int x = 0; x < fields.length; x++) {
			((JTextField) gui.gui.get(fields[0])).setText("");
			((JTextField) gui.gui.get(fields[1])).setText("");
			((JTextField) gui.gui.get(fields[x])).setText("1");
			click(gui);
			Socket sock = connect(localPort);
			// The warm-up keeps login and channel start-up out of the timed part.
			assertEquals("WARM\n", roundTrip(sock, "warm\n"));
			// 1 MBit is 128 KB a second: 320 KB, less one chunk of 64 KB sent at once, take 2 s
			String big = payload(320 * 1024);
			long start = System.currentTimeMillis();
			assertEquals(big.toUpperCase(), roundTrip(sock, big));
			// 256 KB at 128 KB a second is 2000 ms, and 1950 leaves 50 ms for timer slack.
			// fields[x] names the direction that failed.
			assertTrue(fields[x], System.currentTimeMillis() - start >= 1950);
			sock.close();
			disconnect(gui);
		}
	}
}

/*
 * Stand-in for the tunnel server, which can't be had here: a small working replacement written
 * from the client's own calls. It logs in, opens the far end of each connection (a real socket to
 * host:port, or a real listener on reversePort in reverse mode) and relays its bytes over the
 * streaming channels with the project's own chunk protocol. Listens on 127.0.0.1 only.
 *
 *   java -cp target/classes:target/test-classes TunnelServer <port> <username> <password> [stdin]
 *
 * With the fourth argument "stdin" it exits when its standard input closes (as tests start it).
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;

import com.branevik.tunnel.Chunk;
import com.branevik.tunnel.ChunkOrderer;
import com.branevik.tunnel.Multiplexer;
import com.branevik.tunnel.SuperSocket;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TunnelServer implements HttpHandler {
	String username = "";
	String password = "";
	Vector tokens = new Vector();

	public static void main(String[] args) throws Exception {
		TunnelServer tunnelServer = new TunnelServer();
		tunnelServer.username = args[1];
		tunnelServer.password = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
		server.createContext("/", tunnelServer);
		// channels hold their requests open, each on its own thread
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("TunnelServer listening on 127.0.0.1:" + args[0]);
		if (args.length > 3 && args[3].equals("stdin")) {
			while (System.in.read() >= 0) ;
			System.exit(0);
		}
	}

	public void handle(HttpExchange ex) {
		try {
			Properties params = new Properties();
			parse(ex.getRequestURI().getRawQuery(), params);
			boolean channel = ex.getRequestURI().getPath().startsWith("/CRUSH_STREAMING_HTTP_PROXY/");
			if (!channel)
				parse(new String(ex.getRequestBody().readAllBytes(), "UTF8"), params);
			String command = params.getProperty("command", "");
			if (command.equals("login")) {
				if (username.equals(params.getProperty("username")) && password.equals(params.getProperty("password"))) {
					String token = Long.toHexString(new SecureRandom().nextLong()) + Long.toHexString(new SecureRandom().nextLong());
					tokens.addElement(token);
					ex.getResponseHeaders().add("Set-Cookie", "CrushAuth=" + token + "; path=/");
				}
				ex.sendResponseHeaders(200, -1);
				return;
			}
			String cookie = "" + ex.getRequestHeaders().getFirst("Cookie");
			int at = cookie.indexOf("CrushAuth=");
			if (at < 0 || !tokens.contains(cookie.substring(at + "CrushAuth=".length()).split(";")[0].trim())) {
				ex.sendResponseHeaders(403, -1);
				return;
			}
			if (channel && params.getProperty("writing", "").equals("true")) {
				// chunks from the client: data goes to its connection's orderer, commands are acted on
				InputStream in = ex.getRequestBody();
				while (Multiplexer.parseChunk(in) != null) ;
				ex.sendResponseHeaders(200, -1);
			} else if (channel) {
				sendChunks(ex, queue(params.getProperty("id")));
			} else if (command.equals("startTunnel")) {
				startTunnel(params);
				ex.sendResponseHeaders(200, -1);
			} else if (command.equals("stopTunnel")) {
				Properties controller = (Properties) Multiplexer.tunnelControllers.get(params.getProperty("id", ""));
				if (controller != null)
					stop(controller);
				ex.sendResponseHeaders(200, -1);
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static void parse(String s, Properties params) throws Exception {
		if (s == null)
			return;
		String[] pairs = s.split("&");
		for (int x = 0; x < pairs.length; x++) {
			int eq = pairs[x].indexOf("=");
			if (eq > 0)
				params.put(URLDecoder.decode(pairs[x].substring(0, eq), "UTF8"), URLDecoder.decode(pairs[x].substring(eq + 1), "UTF8"));
		}
	}

	/**
	 * One queue per tunnelId, shared by that tunnel's connections and reading channels.
	 */
	static synchronized Vector queue(String tunnelId) {
		if (!Multiplexer.tunnelQueues.containsKey(tunnelId))
			Multiplexer.tunnelQueues.put(tunnelId, new Vector());
		return (Vector) Multiplexer.tunnelQueues.get(tunnelId);
	}

	/**
	 * A reading channel: streams the tunnel's chunks until the client goes away. An empty chunk of
	 * id 0 every half second finds a channel that the client has closed, and a chunk that could not
	 * be written goes back to the queue.
	 */
	static void sendChunks(HttpExchange ex, Vector queue) throws Exception {
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		long lastWrite = System.currentTimeMillis();
		while (true) {
			Chunk chunk = Multiplexer.getNextChunk(queue);
			if (chunk == null && System.currentTimeMillis() - lastWrite > 500)
				chunk = new Chunk(0, new byte[0], 0, 0);
			if (chunk == null) {
				Thread.sleep(10);
				continue;
			}
			try {
				out.write(chunk.toBytes());
				out.flush();
				lastWrite = System.currentTimeMillis();
			} catch (Exception e) {
				if (chunk.id != 0)
					queue.insertElementAt(chunk, 0);
				return;
			}
		}
	}

	/**
	 * The far end of one client connection, under the client's id: it connects to host:port, or in
	 * reverse mode takes one connection on reversePort and frees the port again.
	 */
	static void startTunnel(Properties params) throws Exception {
		final Properties controller = new Properties();
		final String id = params.getProperty("id");
		final Vector queue = queue(params.getProperty("tunnelId"));
		controller.put("id", id);
		controller.put("queue", queue);
		controller.put("orderedChunks", new ChunkOrderer(false, "server_order"));
		controller.put("sentChunks", new ChunkOrderer(false, "server_sent"));
		Multiplexer.tunnelControllers.put(id, controller);
		try {
			if (params.getProperty("reverse", "").equals("true")) {
				final ServerSocket listen = new ServerSocket(Integer.parseInt(params.getProperty("reversePort")), 50, InetAddress.getByName("127.0.0.1"));
				controller.put("listen", listen);
				new Thread(new Runnable() {
					public void run() {
						try {
							Socket sock = listen.accept();
							listen.close();
							relay(controller, sock);
						} catch (Exception e) {
							stop(controller);
						}
					}
				}).start();
			} else {
				relay(controller, new Socket(params.getProperty("host"), Integer.parseInt(params.getProperty("port"))));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// nothing will come from this end
			Multiplexer.addCommand("E:0", queue, Integer.parseInt(id));
		}
	}

	static void relay(final Properties controller, Socket sock) {
		controller.put("sock", sock);
		new Thread(new Runnable() {
			public void run() {
				try {
					SuperSocket.processReads(controller);
				} catch (Exception e) {
				}
			}
		}).start();
		new Thread(new Runnable() {
			public void run() {
				try {
					SuperSocket.processWrites(controller);
				} catch (Exception e) {
				}
				stop(controller);
			}
		}).start();
	}

	static void stop(Properties controller) {
		controller.put("doneWriting", "true");
		controller.put("doneReading", "true");
		Multiplexer.tunnelControllers.remove(controller.getProperty("id"));
		try {
			((ServerSocket) controller.get("listen")).close();
		} catch (Exception e) {
		}
		try {
			((Socket) controller.get("sock")).close();
		} catch (Exception e) {
		}
		try {
			((ChunkOrderer) controller.get("orderedChunks")).close();
		} catch (Exception e) {
		}
		try {
			((ChunkOrderer) controller.get("sentChunks")).close();
		} catch (Exception e) {
		}
	}
}

/*
 * Opens one tunnelled connection: the shared Multiplexer gets a login token if it has none and
 * starts its channels, then a SuperSocket built from the tunnel's properties takes over the
 * socket. Numeric properties that are missing default to 0.
 */
package com.branevik.tunnel;

import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

public class AutoChannelProxy {
	/**
	 * Logs in when no session token was handed in, starts the channels and carries sock through a
	 * new SuperSocket. In reverse mode it returns only when that connection has ended or the tunnel
	 * went inactive.
	 */
	public static SuperSocket start(Socket sock, Properties tunnel, Vector inputSockets) throws Exception {
		Multiplexer m = Multiplexer.get();
		if (m.CrushAuth == null || m.CrushAuth.equals("")) {
			m.tunnel = tunnel;
			m.CrushAuth = null;
			m.getCrushAuth();
		}
		m.init(tunnel);
		boolean reverse = tunnel.getProperty("reverse", "false").equals("true");
		SuperSocket superSocket = new SuperSocket(tunnel.getProperty("url"), tunnel.getProperty("destIp"), tunnel.getProperty("destPort"), reverse, Integer.parseInt(tunnel.getProperty("localPort", "0")), Integer.parseInt(tunnel.getProperty("max_speed", "0")), tunnel.getProperty("ram", "false").equals("true"), tunnel.getProperty("id"));
		superSocket.controller.put("max_speed_in", tunnel.getProperty("max_speed_in", "0"));
		superSocket.startup(sock);
		String id = superSocket.controller.getProperty("id");
		// Polls every 100 ms. The id is read from the controller after startup, and the wait ends
		// when that id leaves Multiplexer.tunnelControllers or active is set to anything but true.
		while (reverse && Multiplexer.tunnelControllers.containsKey(id) && tunnel.getProperty("active", "true").equals("true"))
			Thread.sleep(100);
		return superSocket;
	}
}

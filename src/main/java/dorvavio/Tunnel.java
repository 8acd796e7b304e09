/*
 * Runs one tunnel described by a Properties map on its own thread. In normal mode it accepts
 * connections on localPort; in reverse mode it dials destIp:destPort. Each socket is handed to
 * AutoChannelProxy together with the shared tunnel map. The loop runs until done is set or an
 * exception ends it, and then sockets are closed in stages with pauses between them. The static
 * CrushAuth buffer is copied into the Multiplexer before each hand-off, so it has to be filled
 * before connections arrive.
 */
package dorvavio;

import com.branevik.tunnel.AutoChannelProxy;
import com.branevik.tunnel.Multiplexer;
import com.branevik.tunnel.SuperSocket;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Tunnel implements Runnable {
	boolean done = false;
	public ServerSocket ss = null;
	public Socket sock = null;
	// connect out to destIp:destPort instead of listening on localPort
	boolean reverse = false;
	String destIp = "";
	int destPort = -1;
	
	int localPort = -1;
	String url = "";
	String user = "";
	String pass = "";
	Properties status = new Properties();
	Properties tunnel = null;

	public static StringBuffer CrushAuth = new StringBuffer();

	/**
	 * Reads every setting once. A missing port parses from "0", and a non-numeric port throws
	 * NumberFormatException. status is cast straight from the map, so it is null when there is no
	 * "status" entry.
	 */
	public Tunnel(Properties tunnel) {
		this.tunnel = tunnel;
		reverse = tunnel.getProperty("reverse", "").equals("true");
		destIp = tunnel.getProperty("destIp","");
		destPort = Integer.parseInt(tunnel.getProperty("destPort","0"));
		localPort = Integer.parseInt(tunnel.getProperty("localPort","0"));
		url = tunnel.getProperty("url","");
		user = tunnel.getProperty("user","");
		pass = tunnel.getProperty("pass","");
		status = (Properties)tunnel.get("status");
	}

	public void run() {
		Common.debug(1,"Started Tunnel:"+tunnel);
		Vector activeThreads = new Vector();
		Vector inputSockets = new Vector();
		Vector outputSockets = new Vector();
		Vector superSockets = new Vector();

		URL u = null;
		System.out.println("DorvaVio URL:" + url);
		try {
			u = new URL(url);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int port = u.getPort();
		if (port == -1 && u.getProtocol().equalsIgnoreCase("HTTP")) {
			port = 80;
		}
		if (port == -1 && u.getProtocol().equalsIgnoreCase("HTTPS")) {
			port = 443;
		}

		Common.debug(1,"Using URL:"+url);
		Common.debug(1,"localPort:"+localPort);
		try {
			trustAll();
			int loops = 0;
			while(!done)
			{
				Socket localSocket = null;
				if (reverse)
				{
					Common.debug(1,"Doing reverse connection, establishing socket... destIp:"+destIp + "   destPort:" + destPort);
					localSocket = new Socket(destIp,destPort);
				}
				else
				{
					Common.debug(1,"Waiting for connection on local machine.  port:"+localPort);
					if (ss == null)
						ss = new ServerSocket(localPort);
					// The post-increment means only the first pass logs at level 0, and only then
					// is there a 200 ms pause when runAfterConnect is open_http.
					if (loops++ == 0)
					{
						Common.debug(0,"Waiting for connection on local machine.  port:"+localPort);
						if (tunnel.getProperty("runAfterConnect", "").equals("open_http"))
							Thread.sleep(200L);
					}
					localSocket = ss.accept();
				}
				inputSockets.addElement(localSocket);
				// Each default is written back into the map, so the map passed to AutoChannelProxy
				// holds explicit values, for example "1" channel in and "1" out when none were
				// configured.
				tunnel.put("channelsIn",tunnel.getProperty("channelsIn","1"));
				tunnel.put("channelsOut",tunnel.getProperty("channelsOut","1"));
				tunnel.put("username",tunnel.getProperty("username",""));
				tunnel.put("password",tunnel.getProperty("password",""));
				Multiplexer.get().CrushAuth = CrushAuth.toString();
				superSockets.addElement(AutoChannelProxy.start(localSocket,tunnel,inputSockets));
			}

		} catch (java.net.SocketException se) {
			// A socket error whose text mentions a timeout ends the loop silently, while any other
			// error is printed; both paths go on to cleanup.
			if (!("" + se).contains("timeout"))
				se.printStackTrace();
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		// shut down and cleanup...
		try {
			// The server socket is closed first so no new accept can succeed while the accepted
			// sockets are being closed.
			if(ss!=null)ss.close();
		} catch (Exception e) {
		}
		while (inputSockets.size() > 0) {
			try {
				((Socket) inputSockets.remove(0)).close();
			} catch (Exception e) {
			}
		}
		try {
			Thread.sleep(5000);
		} catch (Exception e) {
		}
		while (outputSockets.size() > 0) {
			try {
				((Socket) outputSockets.remove(0)).close();
			} catch (Exception e) {
			}
		}
		while (superSockets.size() > 0) {
			try {
				((SuperSocket) superSockets.remove(0)).close();
			} catch (Exception e) {
			}
		}
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		while (activeThreads.size() > 0) {
			try {
				((Thread) activeThreads.remove(0)).interrupt();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Installs a new SSL context, with the default key and trust managers, as HttpsURLConnection's
	 * process-wide default factory, which affects every later HTTPS connection in the JVM.
	 */
	public void trustAll() throws Exception
	{ 
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, null, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

	}
}

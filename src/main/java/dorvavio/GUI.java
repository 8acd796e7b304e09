/*
 * Builds the window's single tunnel row. The constructor gathers the tunnel settings from system
 * properties, fills the row's labels and wires its button. The button's listener toggles between
 * starting a Tunnel on its own thread and tearing it down, and t holds the running one, with null
 * meaning disconnected.
 */
package dorvavio;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.branevik.tunnel.Multiplexer;

/**
 * Shows the row that test builds for the one tunnel whose settings are the system properties
 * dorvavio.remote.<key>. The row's button connects and disconnects it.
 */
public class GUI extends JPanel {
	public static boolean allowExit = false;
	Properties tunnel = new Properties();
	Properties gui = null;
	Tunnel t = null;

	public GUI() {
		Enumeration keys = System.getProperties().propertyNames();
		while (keys.hasMoreElements()) {
			String key = "" + keys.nextElement();
			// For example, dorvavio.remote.localPort=8080 becomes localPort=8080 in tunnel.
			if (key.startsWith("dorvavio.remote."))
				tunnel.put(key.substring("dorvavio.remote.".length()), System.getProperty(key));
		}
		test row = new test();
		// gui maps widget names such as toggleTunnelButton and mbitSend to the row's components.
		gui = (Properties) row.p.get("gui");
		add(row);
		((JLabel) gui.get("tunnelInfoLabel")).setText(tunnel.getProperty("name", ""));
		((JLabel) gui.get("statusLabel")).setText(tunnel.getProperty("localPort", "0"));
		final JButton button = (JButton) gui.get("toggleTunnelButton");
		button.setText(tunnel.getProperty("buttonConnect", "Connect"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (t == null) {
					// The speed fields are read at each connect into the same tunnel object, so a
					// field that has been emptied resets an earlier limit to 0.
					tunnel.put("max_speed", "" + kbytes("mbitSend"));
					tunnel.put("max_speed_in", "" + kbytes("mbitReceive"));
					t = new Tunnel(tunnel);
					new Thread(t).start();
					button.setText(tunnel.getProperty("buttonDisconnect", "Disconnect"));
					if (tunnel.getProperty("runAfterConnect", "").equals("open_http")) {
						try {
							Desktop.getDesktop().browse(new URI("http://127.0.0.1:" + tunnel.getProperty("localPort", "0") + "/"));
						} catch (Exception ee) {
							ee.printStackTrace();
						}
					}
				} else {
					// done is set before the socket is closed. Each step after it swallows its own
					// failure, so t is always cleared and the button always reset to Connect.
					t.done = true;
					try {
						if (t.ss != null)
							t.ss.close();
					} catch (Exception ee) {
					}
					try {
						Multiplexer.get().kill();
					} catch (Exception ee) {
					}
					t = null;
					button.setText(tunnel.getProperty("buttonConnect", "Connect"));
				}
			}
		});
	}

	/**
	 * The MBit field as KB a second (1 MBit = 128 KB); 0, unlimited, when empty or not a number.
	 */
	int kbytes(String field) {
		try {
			// For example, "1.5" gives 192.
			return (int) (Float.parseFloat(((JTextField) gui.get(field)).getText().trim()) * 128);
		} catch (Exception e) {
			return 0;
		}
	}
}

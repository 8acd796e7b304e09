/*
 * Builds one sample tunnel row. The row is a bordered panel holding a name label, a connect
 * button, a status label with a red icon, and two text fields for outgoing and incoming MBit
 * speed. Each component is also stored by key in a Properties map, kept under "gui" in p, so it
 * can be looked up by role instead of by variable.
 */
package dorvavio;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class test extends JPanel {
	Properties p = new Properties();
	private JTextField mbitSend;
	private JTextField mbitReceive;

	public test() {
		JPanel tunnelItemPanel_1 = new JPanel();
		JLabel tunnelInfoLabel_1 = new JLabel();
		JButton toggleTunnelButton_1 = new JButton();
		JLabel statusLabel_1 = new JLabel();
		// save created components
		Properties guiItem_1 = new Properties();
		guiItem_1.put("tunnelItemPanel", tunnelItemPanel_1);
		guiItem_1.put("tunnelInfoLabel", tunnelInfoLabel_1);
		guiItem_1.put("toggleTunnelButton", toggleTunnelButton_1);
		guiItem_1.put("statusLabel", statusLabel_1);
		p.put("gui",guiItem_1);
	
		// link components
		tunnelItemPanel_1.setBorder(BorderFactory.createEtchedBorder());
		tunnelItemPanel_1.setPreferredSize(new Dimension(600, 79));
		tunnelInfoLabel_1.setPreferredSize(new Dimension(350, 30));
		// At this point p holds only the "gui" entry. So name and buttonConnect fall back to empty
		// text, and the status label shows the default "0".
		tunnelInfoLabel_1.setText(p.getProperty("name",""));
		toggleTunnelButton_1.setText(p.getProperty("buttonConnect",""));
		toggleTunnelButton_1.setPreferredSize(new Dimension(150, 30));
		toggleTunnelButton_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				
			}
		});
		statusLabel_1.setText(p.getProperty("localPort","0"));
		statusLabel_1.setPreferredSize(new Dimension(50, 30));
		// The leading slash makes getResource search for the icon from the classpath root rather
		// than from this class's package.
		statusLabel_1.setIcon(new ImageIcon(this.getClass().getResource("/assets/red.gif")));
		statusLabel_1.setFont(new Font("Arial", Font.PLAIN, 10));
		tunnelItemPanel_1.add(tunnelInfoLabel_1, null);
		tunnelItemPanel_1.add(toggleTunnelButton_1, null);
		tunnelItemPanel_1.add(statusLabel_1, null);
		
		JLabel lblSendingMbitSpeed = new JLabel("Outgoing MBit Speed:");
		tunnelItemPanel_1.add(lblSendingMbitSpeed);
		
		mbitSend = new JTextField();
		mbitSend.setPreferredSize(new Dimension(60, 28));
		tunnelItemPanel_1.add(mbitSend);
		// The speed fields go into the same guiItem map as the row's other components, under the
		// keys mbitSend and mbitReceive.
		guiItem_1.put("mbitSend", mbitSend);
		
		JLabel lblMaxIngoingMbit = new JLabel("Incoming MBit Speed:");
		tunnelItemPanel_1.add(lblMaxIngoingMbit);
		
		mbitReceive = new JTextField();
		mbitReceive.setPreferredSize(new Dimension(60, 28));
		tunnelItemPanel_1.add(mbitReceive);
		guiItem_1.put("mbitReceive", mbitReceive);
		add(tunnelItemPanel_1);
	}
}

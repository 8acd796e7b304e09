/*
 * Builds the main window around one GUI panel. The static GUI.allowExit flag decides whether
 * closing the window exits the JVM or only hides it. The window is shown unless the system
 * property dorvavio.remote.hidden is set to anything other than "false".
 */
package dorvavio;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;

public class GUIFrame extends JFrame {


    public GUIFrame() {
        GUI gui = new GUI();
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(gui, BorderLayout.CENTER);
		if (GUI.allowExit)
			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		else
			this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        this.setSize(new Dimension(1050, 576));
		String hidden = System.getProperty("dorvavio.remote.hidden", "false");
		if (hidden.equals("false"))
		{
			this.setVisible(true);
		}
        this.setTitle("Tunnels");
    }


    public static void main(String[] args) {
		// The flag must be set before the frame is built, because the constructor reads it once to
		// choose EXIT_ON_CLOSE.
		GUI.allowExit = true;
        new GUIFrame();
    }
}

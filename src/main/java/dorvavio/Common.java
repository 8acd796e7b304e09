/*
 * Prints level-0 debug messages to standard output with the current date, and drops every other
 * level.
 */
package dorvavio;

import java.util.Date;

public class Common {
	/**
	 * Level 0 is printed with the date; level 1 is the verbose level and stays quiet.
	 */
	public static void debug(int level, String text) {
		if (level == 0)
			System.out.println(new Date() + ":" + text);
	}
}

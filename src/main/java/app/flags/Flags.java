/*
 * Exposes a global DEBUG switch, set once to false at class load.
 */
package app.flags;

public class Flags {

	public Flags() {
	}

	public final static boolean DEBUG;

	static {
		DEBUG = false;
	}

}

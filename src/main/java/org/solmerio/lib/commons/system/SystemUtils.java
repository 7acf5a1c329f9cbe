package org.solmerio.lib.commons.system;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Static helper methods for the system the program runs on. */
public final class SystemUtils {

	/** No instances. */
	private SystemUtils() {
		// utility class
	}

	/** Returns the name of this host, or "localhost" if it cannot be determined. */
	public static String getHostName() {
		try {
			// Performs a name lookup, which may take time. An unresolvable host falls back to
			// "localhost".
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}

// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.util.shutdown;

/**
 * Stand-in for the TFS SDK's ShutdownManager, which releases SDK-wide resources once the last
 * connection is closed. The local stand-in keeps no such resources (each connection reads its
 * folder on its own), so shutting down has nothing to release.
 */
public class ShutdownManager {

	/** The single instance. */
	private static final ShutdownManager INSTANCE = new ShutdownManager();

	/** Returns the single instance. */
	public static ShutdownManager getInstance() {
		return INSTANCE;
	}

	/** Releases SDK-wide resources; there are none in the stand-in. */
	public void shutdown() {
		// nothing is held globally
	}
}

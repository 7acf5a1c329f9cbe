// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.httpclient;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;

/**
 * Stand-in for the TFS SDK's MultiThreadedHttpConnectionManager: a connection pool shared by
 * threads. The local stand-in opens no HTTP connections, so the pool only holds its settings.
 */
public class MultiThreadedHttpConnectionManager implements HttpConnectionManager {

	/** The pool's settings. */
	private final HttpConnectionManagerParams params = new HttpConnectionManagerParams();

	/** Whether the pool has been shut down. */
	private boolean shutDown;

	/** {@inheritDoc} */
	@Override
	public HttpConnectionManagerParams getParams() {
		return params;
	}

	/** Shuts the pool down. */
	public synchronized void shutdown() {
		// Only flags; the SDK's pool closes its connections.
		shutDown = true;
	}
}

// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.httpclient;

/** Stand-in for the TFS SDK's HttpClient: an HTTP client on a connection manager. */
public class HttpClient {

	/** The manager of the client's connections. */
	private final HttpConnectionManager connectionManager;

	/** Creates a client. */
	public HttpClient(HttpConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
}

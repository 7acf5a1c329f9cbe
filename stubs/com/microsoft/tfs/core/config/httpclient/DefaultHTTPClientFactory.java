// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.config.httpclient;

import com.microsoft.tfs.core.config.ConnectionInstanceData;
import com.microsoft.tfs.core.httpclient.HostConfiguration;
import com.microsoft.tfs.core.httpclient.HttpClient;
import com.microsoft.tfs.core.httpclient.HttpConnectionManager;
import com.microsoft.tfs.core.httpclient.HttpState;
import com.microsoft.tfs.core.httpclient.MultiThreadedHttpConnectionManager;
import com.microsoft.tfs.core.httpclient.params.HttpClientParams;

/**
 * Stand-in for the TFS SDK's DefaultHTTPClientFactory: the steps of building an HTTP client for a
 * connection, each overridable. The local stand-in itself talks no HTTP.
 */
public class DefaultHTTPClientFactory implements HTTPClientFactory {

	/** The connection the clients are for. */
	private final ConnectionInstanceData connectionInstanceData;

	/** Creates the factory for a connection. */
	public DefaultHTTPClientFactory(ConnectionInstanceData connectionInstanceData) {
		this.connectionInstanceData = connectionInstanceData;
	}

	/** Creates the connection manager of the clients. */
	public HttpConnectionManager createConnectionManager(ConnectionInstanceData connectionInstanceData) {
		return new MultiThreadedHttpConnectionManager();
	}

	/** Creates a client on the connection manager. */
	public HttpClient createHTTPClient(HttpConnectionManager connectionManager, ConnectionInstanceData connectionInstanceData) {
		return new HttpClient(connectionManager);
	}

	/** Sets the proxy of a client; by default none. */
	public void configureClientProxy(HttpClient httpClient, HostConfiguration hostConfiguration, HttpState httpState,
			ConnectionInstanceData connectionInstanceData) {
		// no proxy by default
	}

	/** Sets the parameters of a client; by default the user agent "TFS-SDK-Stand-in". */
	public void configureClientParams(HttpClient httpClient, HttpClientParams params,
			ConnectionInstanceData connectionInstanceData) {
		params.setParameter("http.useragent", "TFS-SDK-Stand-in");
	}
}

// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.httpclient.params;

import com.microsoft.tfs.core.httpclient.HostConfiguration;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the TFS SDK's HttpConnectionManagerParams: limits and timeouts of a connection pool. */
public class HttpConnectionManagerParams {

	/** Maximum number of connections in total. */
	private int maxTotalConnections;

	/** Maximum number of connections by host. */
	private final Map<HostConfiguration, Integer> maxConnectionsPerHost = new HashMap<>();

	/** Connect timeout in milliseconds. */
	private int connectionTimeout;

	/** Sets the maximum number of connections in total. */
	public void setMaxTotalConnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
	}

	/** Sets the maximum number of connections to the host. */
	public void setMaxConnectionsPerHost(HostConfiguration host, int maxConnections) {
		maxConnectionsPerHost.put(host, maxConnections);
	}

	/** Sets the connect timeout in milliseconds. */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
}

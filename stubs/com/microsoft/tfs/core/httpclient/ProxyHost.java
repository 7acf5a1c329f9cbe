// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.httpclient;

/** Stand-in for the TFS SDK's ProxyHost: a proxy's host name and port. */
public class ProxyHost {

	/** The host name. */
	private final String hostName;

	/** The port, -1 for the default. */
	private final int port;

	/** Creates a proxy on the default port. */
	public ProxyHost(String hostName) {
		this(hostName, -1);
	}

	/** Creates a proxy on the given port. */
	public ProxyHost(String hostName, int port) {
		this.hostName = hostName;
		this.port = port;
	}

	/** Returns "host:port". */
	@Override
	public String toString() {
		return hostName + ":" + port;
	}
}

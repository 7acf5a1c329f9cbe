// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.httpclient;

/** Stand-in for the TFS SDK's HostConfiguration: the host and proxy settings of HTTP connections. */
public class HostConfiguration {

	/** The configuration that stands for any host. */
	public static final HostConfiguration ANY_HOST_CONFIGURATION = new HostConfiguration();

	/** The proxy to use, or null. */
	private ProxyHost proxyHost;

	/** Sets the proxy to use. */
	public void setProxyHost(ProxyHost proxyHost) {
		this.proxyHost = proxyHost;
	}
}

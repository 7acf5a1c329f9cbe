// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.config.httpclient;

/** Stand-in for the TFS SDK's HTTPClientFactory: builds the HTTP clients of connections. */
public interface HTTPClientFactory {
	// the local stand-in builds no HTTP clients; see DefaultHTTPClientFactory for the steps
}

// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.httpclient;

/** Stand-in for the TFS SDK's Credentials: what a connection authenticates with. */
public interface Credentials {
	// marker type; see UsernamePasswordCredentials
}

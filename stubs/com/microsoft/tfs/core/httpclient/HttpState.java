// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.httpclient;

/** Stand-in for the TFS SDK's HttpState: the cookie and credential state of an HTTP client. */
public class HttpState {
	// the local stand-in keeps no HTTP state
}

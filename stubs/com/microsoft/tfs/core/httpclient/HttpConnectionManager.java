// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.httpclient;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;

/** Stand-in for the TFS SDK's HttpConnectionManager: pools the HTTP connections of clients. */
public interface HttpConnectionManager {

	/** Returns the pool's settings. */
	HttpConnectionManagerParams getParams();
}

// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.httpclient.params;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the TFS SDK's HttpClientParams: named settings of an HTTP client, e.g. "http.useragent". */
public class HttpClientParams {

	/** The settings by name. */
	private final Map<String, Object> parameters = new HashMap<>();

	/** Sets a named setting. */
	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}
}

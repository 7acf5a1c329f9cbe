package com.melnevo.index.utils;

/** Base class of clients for REST APIs of external servers, holding the connection details. */
public abstract class RestClientBase {

	/** The base URL of the server, always ending with a slash (as REST clients require it). */
	protected final String url;

	/** The user name for authentication. */
	protected final String userName;

	/** The password for authentication. */
	protected final String password;

	/** Constructor. */
	protected RestClientBase(String url, String userName, String password) {
		if (!url.endsWith("/")) {
			url += "/";
		}
		this.url = url;
		this.userName = userName;
		this.password = password;
	}
}

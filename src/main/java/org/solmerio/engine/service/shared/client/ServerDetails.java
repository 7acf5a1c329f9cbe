package org.solmerio.engine.service.shared.client;

/** Connection details of a (remote) server: URL, credentials and timeout. */
public class ServerDetails {

	/** Default timeout of calls in seconds. */
	private static final int DEFAULT_TIMEOUT_SECONDS = 60;

	/** The base URL of the server. */
	private final String url;

	/** The user name. */
	private final String username;

	/** The password or access key. */
	private final String password;

	/** Constructor. */
	public ServerDetails(String url, String username, String password) {
		// No argument is checked. A null URL fails later in padSlash when a service URL is built.
		this.url = url;
		this.username = username;
		this.password = password;
	}

	/** Returns the base URL of the server. */
	public String getUrl() {
		return url;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the password or access key. */
	public String getPassword() {
		return password;
	}

	/** Returns the timeout of calls in seconds. */
	public int getTimeoutSeconds() {
		// The same value for every instance. getHttpClient uses it as both the connect and the
		// socket timeout: 60 s gives 60000 ms.
		return DEFAULT_TIMEOUT_SECONDS;
	}
}

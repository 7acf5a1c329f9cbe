// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.httpclient;

/**
 * Stand-in for the TFS SDK's UsernamePasswordCredentials: a user name and password, checked by
 * the local stand-in against the folder's users.properties (see
 * {@link com.microsoft.tfs.core.TFSConnection}).
 */
public class UsernamePasswordCredentials implements Credentials {

	/** The user name. */
	private final String username;

	/** The password. */
	private final String password;

	/** Creates the credentials. */
	public UsernamePasswordCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the password. */
	public String getPassword() {
		return password;
	}

	/** Returns the user name only, never the password. */
	@Override
	public String toString() {
		return username;
	}
}

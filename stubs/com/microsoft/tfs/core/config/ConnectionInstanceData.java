// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.config;

import com.microsoft.tfs.core.httpclient.Credentials;

import java.net.URI;

/** Stand-in for the TFS SDK's ConnectionInstanceData: the server URI and credentials of one connection. */
public class ConnectionInstanceData {

	/** The server URI. */
	private final URI serverURI;

	/** The credentials, or null. */
	private final Credentials credentials;

	/** Creates the data. */
	public ConnectionInstanceData(URI serverURI, Credentials credentials) {
		this.serverURI = serverURI;
		this.credentials = credentials;
	}

	/** Returns the server URI. */
	public URI getServerURI() {
		return serverURI;
	}

	/** Returns the credentials, or null. */
	public Credentials getCredentials() {
		return credentials;
	}
}

// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.exception;

/** Stand-in for the Crowd REST client's ExpiredCredentialException: the user's password has expired. */
public class ExpiredCredentialException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public ExpiredCredentialException(String message) {
		super(message);
	}
}

// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.exception;

/** Stand-in for the Crowd REST client's InactiveAccountException: the user's account is disabled. */
public class InactiveAccountException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public InactiveAccountException(String message) {
		super(message);
	}
}

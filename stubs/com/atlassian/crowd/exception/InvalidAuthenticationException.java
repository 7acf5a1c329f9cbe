// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.exception;

/** Stand-in for the Crowd REST client's InvalidAuthenticationException: the application's or the user's name or password is wrong. */
public class InvalidAuthenticationException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public InvalidAuthenticationException(String message) {
		super(message);
	}
}

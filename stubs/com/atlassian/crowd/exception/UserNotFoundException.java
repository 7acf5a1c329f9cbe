// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.exception;

/** Stand-in for the Crowd REST client's UserNotFoundException: no user of that name exists in the directory. */
public class UserNotFoundException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public UserNotFoundException(String message) {
		super(message);
	}
}

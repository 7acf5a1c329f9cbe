// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.exception;

/** Stand-in for the Crowd REST client's ApplicationPermissionException: the application may not perform the operation. */
public class ApplicationPermissionException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public ApplicationPermissionException(String message) {
		super(message);
	}
}

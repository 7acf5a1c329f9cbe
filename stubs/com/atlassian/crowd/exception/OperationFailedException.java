// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.exception;

/** Stand-in for the Crowd REST client's OperationFailedException: the directory could not be reached or the operation failed. */
public class OperationFailedException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public OperationFailedException(String message) {
		super(message);
	}
}

// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.exception;

/** Stand-in for the Crowd REST client's GroupNotFoundException: no group of that name exists in the directory. */
public class GroupNotFoundException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public GroupNotFoundException(String message) {
		super(message);
	}
}

// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.ws.runtime.exceptions;

/** Stand-in for the TFS SDK's UnauthorizedException: the credentials were refused. */
public class UnauthorizedException extends RuntimeException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public UnauthorizedException(String message) {
		super(message);
	}
}

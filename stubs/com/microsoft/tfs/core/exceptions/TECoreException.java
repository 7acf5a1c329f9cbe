// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.exceptions;

/** Stand-in for the TFS SDK's TECoreException: a failure of the (local) TFS source. */
public class TECoreException extends RuntimeException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public TECoreException(String message) {
		super(message);
	}

	/** Creates the exception with a message and cause. */
	public TECoreException(String message, Throwable cause) {
		super(message, cause);
	}
}

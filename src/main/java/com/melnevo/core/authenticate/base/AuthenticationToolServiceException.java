package com.melnevo.core.authenticate.base;

/** Signals a failed communication with an external authentication tool (e.g. LDAP, Crowd, GitHub). */
public class AuthenticationToolServiceException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AuthenticationToolServiceException(String message) {
		super(message);
	}

	/** Constructor. */
	public AuthenticationToolServiceException(String message, Throwable cause) {
		// The cause is kept so the underlying tool failure stays visible when this exception is
		// logged.
		super(message, cause);
	}
}

package com.melnevo.index.issues;

import org.solmerio.engine.core.core.SolmeRioException;

/** Thrown if communicating with an issue tracker fails. */
public class BugTrackerException extends SolmeRioException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BugTrackerException(String message) {
		super(message);
	}

	/** Constructor. */
	public BugTrackerException(String message, Throwable cause) {
		// The cause is kept, so the underlying I/O or tracker error stays in the stack trace.
		super(message, cause);
	}
}

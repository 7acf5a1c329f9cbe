package com.melnevo.core.migration;

/** Signals that a stored file could not be migrated to a newer version. */
public class MigrationException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MigrationException(String message) {
		super(message);
	}

	/** Constructor. */
	public MigrationException(String message, Throwable cause) {
		// Keeps the cause, so the underlying parse or write error stays in the stack trace.
		super(message, cause);
	}
}

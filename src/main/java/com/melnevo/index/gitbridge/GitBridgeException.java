package com.melnevo.index.gitbridge;

/** Thrown if importing code into a git repository (git bridge) fails. */
public class GitBridgeException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GitBridgeException(String message) {
		// This exception is checked, so callers of the git bridge must handle or declare failed
		// imports.
		super(message);
	}

	/** Constructor. */
	public GitBridgeException(String message, Throwable cause) {
		super(message, cause);
	}
}

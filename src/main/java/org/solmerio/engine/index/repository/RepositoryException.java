/*
 * Signals a failed repository access; as a SolmeRioException it is caught wherever the engine's
 * general exception is handled, and each constructor passes message and cause straight through.
 */
package org.solmerio.engine.index.repository;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Thrown if accessing a repository fails.
 */
public class RepositoryException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RepositoryException(String message) {
		super(message);
	}

	/** Constructor. */
	public RepositoryException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}

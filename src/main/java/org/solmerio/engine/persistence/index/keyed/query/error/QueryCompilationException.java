package org.solmerio.engine.persistence.index.keyed.query.error;

/**
 * A query could not be compiled, e.g. because a value does not fit the type of an attribute.
 */
public class QueryCompilationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public QueryCompilationException(String message) {
		// Carries only a message; no cause or position is recorded.
		super(message);
	}
}

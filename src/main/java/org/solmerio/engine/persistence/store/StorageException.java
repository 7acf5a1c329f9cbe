package org.solmerio.engine.persistence.store;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Exception thrown when accessing or modifying a store fails.
 */
public class StorageException extends SolmeRioException {

	/**
	 * Changing this breaks deserialization of instances written with another value; subclasses
	 * declare their own.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor with message. */
	public StorageException(String message) {
		super(message);
	}

	/** Constructor with cause. */
	public StorageException(Throwable cause) {
		super(cause);
	}

	/** Constructor with message and cause. */
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}

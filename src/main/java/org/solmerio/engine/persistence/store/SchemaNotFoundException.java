package org.solmerio.engine.persistence.store;

/**
 * Thrown if a storage system (partition) that is expected to carry an index schema does not have one.
 */
public class SchemaNotFoundException extends StorageException {

	/**
	 * Changing this makes instances serialized with another value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SchemaNotFoundException(String message) {
		super(message);
	}

	/** Constructor with cause. */
	public SchemaNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}

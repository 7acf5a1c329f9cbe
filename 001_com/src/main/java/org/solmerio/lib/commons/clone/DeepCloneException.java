package org.solmerio.lib.commons.clone;

/** Thrown if an object cannot be deep-cloned. */
public class DeepCloneException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public DeepCloneException(String message) {
		super(message);
	}

	/** Constructor with cause. */
	public DeepCloneException(String message, Throwable cause) {
		super(message, cause);
	}
}

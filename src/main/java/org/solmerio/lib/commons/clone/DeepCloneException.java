package org.solmerio.lib.commons.clone;

/** Thrown if an object cannot be deep-cloned. */
public class DeepCloneException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;
}

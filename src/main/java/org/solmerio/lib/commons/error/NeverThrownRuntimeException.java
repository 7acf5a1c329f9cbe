package org.solmerio.lib.commons.error;

/**
 * Exception type used as the exception parameter of generic interfaces whose
 * implementation throws nothing. It is never instantiated.
 */
public final class NeverThrownRuntimeException extends RuntimeException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Not to be instantiated. */
	private NeverThrownRuntimeException() {
		// never thrown
	}
}

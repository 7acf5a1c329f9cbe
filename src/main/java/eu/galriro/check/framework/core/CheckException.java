package eu.galriro.check.framework.core;

/** Signals that a check could not be executed on an element. */
public class CheckException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public CheckException(String message) {
		super(message);
	}

	/** Constructor. */
	public CheckException(Throwable cause) {
		// The detail message becomes the cause's toString(), as the Exception(Throwable)
		// constructor does.
		super(cause);
	}
}

package org.solmerio.engine.index.license;

/**
 * Thrown if a license can not be read or checked.
 */
public class LicenseException extends Exception {

	/**
	 * Exception is Serializable, so the class declares its own version.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LicenseException(String message) {
		super(message);
	}

	/** Constructor. */
	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Driver error for bundles and the blocks they provide; it adds no state or behavior and hands
 * type, message and location straight to its base.
 */
package org.solmerio.engine.core.bundle;

import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.error.ErrorLocation;

/**
 * Error concerning bundles or the blocks they provide.
 */
public class BundleException extends DriverException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BundleException(EDriverExceptionType type, String message, ErrorLocation location) {
		super(type, message, location);
	}
}

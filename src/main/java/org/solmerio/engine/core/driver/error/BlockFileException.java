package org.solmerio.engine.core.driver.error;

/**
 * A block specification is inconsistent (e.g. a name is used twice).
 */
public class BlockFileException extends DriverException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BlockFileException(String message, ErrorLocation location) {
		// Always of kind INVALID_BLOCK_SPECIFICATION; the location ends up in the message.
		super(EDriverExceptionType.INVALID_BLOCK_SPECIFICATION, message, location);
	}
}

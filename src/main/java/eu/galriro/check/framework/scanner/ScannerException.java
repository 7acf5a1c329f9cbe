package eu.galriro.check.framework.scanner;

/** A lexical error found by a scanner. */
public class ScannerException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The (zero-based) line of the error. */
	private final int lineNumber;

	/** Constructor. */
	public ScannerException(String message, int lineNumber) {
		super(message);
		// Zero-based. The message built by the scanner states the line one-based, as startLine +
		// 1.
		this.lineNumber = lineNumber;
	}

	/** Returns the (zero-based) line of the error. */
	public int getLineNumber() {
		return lineNumber;
	}
}

package com.melnevo.service.upload.parser;

/** Thrown if an uploaded report cannot be parsed. */
public class ReportParserException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ReportParserException(String message) {
		super(message);
	}

	/** Constructor. */
	public ReportParserException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public ReportParserException(Throwable cause) {
		// Without a message of its own, the message is the cause's toString(), so the parser error
		// text is kept.
		super(cause);
	}
}

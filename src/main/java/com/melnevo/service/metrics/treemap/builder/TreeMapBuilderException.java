package com.melnevo.service.metrics.treemap.builder;

/** Thrown if a treemap cannot be built, e.g. because no file matches or the metric values are unusable. */
public class TreeMapBuilderException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TreeMapBuilderException(String message) {
		// Only the message is passed on; no cause exception is attached.
		super(message);
	}
}

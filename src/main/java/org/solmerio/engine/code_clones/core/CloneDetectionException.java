package org.solmerio.engine.code_clones.core;

import org.solmerio.engine.core.core.SolmeRioException;

/** Signals a failure during clone detection (e.g. an element that cannot be normalized). */
public class CloneDetectionException extends SolmeRioException {

	/** Version. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public CloneDetectionException(String message) {
		// A message without a cause, for failures detected by the engine itself.
		super(message);
	}

	/** Constructor. */
	public CloneDetectionException(String message, Throwable cause) {
		super(message, cause);
	}
}

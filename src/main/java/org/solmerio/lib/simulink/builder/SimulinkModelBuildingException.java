package org.solmerio.lib.simulink.builder;

/** Thrown if a Simulink model file cannot be read into a model. */
public class SimulinkModelBuildingException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SimulinkModelBuildingException(String message) {
		// Used when there is no underlying exception to attach.
		super(message);
	}

	/** Constructor. */
	public SimulinkModelBuildingException(String message, Throwable cause) {
		// Keeps the cause so the underlying failure stays in the stack trace.
		super(message, cause);
	}
}

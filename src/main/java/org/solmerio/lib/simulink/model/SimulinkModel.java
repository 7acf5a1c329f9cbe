package org.solmerio.lib.simulink.model;

import java.util.Map;

import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/** A Simulink model or library: the root block of the block tree, with the Stateflow machine (if any). */
public class SimulinkModel extends SimulinkBlock {

	/** Whether this is a library. */
	private final boolean library;

	/** The Stateflow machine or null. */
	private final StateflowMachine stateflowMachine;

	/** Constructor. */
	public SimulinkModel(boolean library, Map<String, String> parameters, StateflowMachine stateflowMachine) {
		// No parent, so the model is the root and its ID is its name.
		super(null, parameters);
		// Set after the block constructor, which does not read these fields.
		this.library = library;
		this.stateflowMachine = stateflowMachine;
	}

	/** Returns whether this is a library. */
	public boolean isLibrary() {
		return library;
	}

	/** Returns the Stateflow machine or null if the model contains no Stateflow charts. */
	public StateflowMachine getStateflowMachine() {
		return stateflowMachine;
	}
}

package org.solmerio.lib.simulink.model.stateflow;

import java.util.Map;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/** A Simulink block that holds a Stateflow chart. */
public class StateflowBlock extends SimulinkBlock {

	/** The chart or null if the file holds none for this block. */
	StateflowChart chart;

	/** Constructor. */
	public StateflowBlock(SimulinkBlock parent, Map<String, String> parameters) {
		super(parent, parameters);
	}

	/** Returns the chart of this block or null. */
	public StateflowChart getChart() {
		// The field is set by the StateflowChart constructor, never by this class.
		return chart;
	}
}

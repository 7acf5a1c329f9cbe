package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Stateflow machine of a model: the container of all its charts. */
public class StateflowMachine {

	/** The top-level charts. */
	final List<StateflowChart> charts = new ArrayList<>();

	/** Returns the top-level charts (sub charts are reached through the states). */
	public List<StateflowChart> getCharts() {
		// The list is filled only by the StateflowChart constructor.
		return Collections.unmodifiableList(charts);
	}
}

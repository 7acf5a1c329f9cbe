package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashMap;
import java.util.Map;

/** Base class of the nodes drawn in a Stateflow chart. */
public abstract class StateflowNodeBase {

	/** The ID: "chart ID#local ID" (the local ID is the SSID or the file's ID). */
	private final String id;

	/** The chart view the node is drawn in. */
	private final StateflowChart parentChart;

	/** The parameters from the file. */
	private final Map<String, String> parameters;

	/** Creates the node and adds it to the nodes of its chart view. */
	protected StateflowNodeBase(StateflowChart parentChart, String id, Map<String, String> parameters) {
		this.parentChart = parentChart;
		this.id = id;
		// Copied so later changes to the caller's map do not reach the node.
		this.parameters = new LinkedHashMap<>(parameters);
		// Registration happens here, before a subclass constructor has set its own fields.
		parentChart.nodes.add(this);
	}

	/** Returns the ID. */
	public String getId() {
		return id;
	}

	/** Returns the chart view the node is drawn in. */
	public StateflowChart getParentChart() {
		return parentChart;
	}

	/** Returns the value of a parameter (e.g. "position") or null. */
	public String getParameter(String name) {
		return parameters.get(name);
	}
}

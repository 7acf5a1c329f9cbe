package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A Stateflow state. Sub-chart states have their own view holding their content. */
public class StateflowState extends StateflowNodeBase {

	/** Label used by Stateflow for states without label. */
	private static final String DEFAULT_LABEL = "?";

	/** The direct child nodes. */
	private final List<StateflowNodeBase> children = new ArrayList<>();

	/** The view of a sub-chart state or null. */
	private final StateflowChart subViewer;

	/**
	 * Creates the state in the given view and adds it to the parent state (null at top level). Whether it is a
	 * sub chart is read from the parameter "superState".
	 */
	public StateflowState(StateflowChart parentChart, StateflowState parent, String id,
			Map<String, String> parameters) {
		// This adds the node to the given view, so callers pass the sub chart's view for nodes
		// inside a sub chart.
		super(parentChart, id, parameters);
		if (parent != null) {
			parent.children.add(this);
		}
		// The check needs the parameters copied by super, because the new view reads this state's
		// name. The value must match "SUBCHART" exactly.
		subViewer = "SUBCHART".equals(parameters.get("superState")) ? new StateflowChart(this) : null;
	}

	/** Returns the direct child nodes. */
	public List<StateflowNodeBase> getNodes() {
		return Collections.unmodifiableList(children);
	}

	/** Returns the label (name and actions). */
	public String getLabel() {
		String label = getParameter("labelString");
		// A blank or missing label is shown as "?".
		if (label == null || label.isBlank()) {
			return DEFAULT_LABEL;
		}
		return label;
	}

	/** Returns the name, i.e. the label up to the first '/' or line break. */
	String getName() {
		// "Run\nentry: x=1;" gives "Run", "A/du: y++" gives "A", and a missing label gives "?".
		return getLabel().split("[/\\r\\n]", 2)[0].trim();
	}

	/** Returns whether this state is a sub chart. */
	public boolean isSubChart() {
		return subViewer != null;
	}

	/** Returns the view of the sub chart or null if this is no sub chart. */
	public StateflowChart getSubViewer() {
		return subViewer;
	}
}

package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Stateflow chart, or the view of a sub-chart state. The nodes are all nodes drawn in this view, at any nesting
 * depth, except those inside sub charts, which have their own view.
 */
public class StateflowChart {

	/** The block holding this chart or null (always null for sub charts). */
	private final StateflowBlock block;

	/** The name from the file, used as ID if there is no block. */
	private final String name;

	/** The sub-chart state this view belongs to or null for top-level charts. */
	private final StateflowState subChartState;

	/** The nodes drawn in this view. */
	final List<StateflowNodeBase> nodes = new ArrayList<>();

	/** Creates a top-level chart of the machine, held by the given block (may be null). */
	public StateflowChart(StateflowMachine machine, StateflowBlock block, String name) {
		this.block = block;
		this.name = name;
		this.subChartState = null;
		// Only top-level charts go into the machine; sub-chart views are reached through their
		// states.
		machine.charts.add(this);
		if (block != null) {
			// A second chart for the same block replaces this link, but both stay in the machine.
			block.chart = this;
		}
	}

	/** Creates the view of a sub-chart state. */
	StateflowChart(StateflowState subChartState) {
		this.block = null;
		// The name is fixed when the view is created.
		this.name = subChartState.getName();
		this.subChartState = subChartState;
	}

	/**
	 * Returns the ID by which the chart is addressed: the block ID for charts, the ID of the enclosing view plus
	 * the state name for sub charts.
	 */
	public String getResolvedId() {
		if (subChartState != null) {
			// The state name never contains '/' because getName cuts there, so no escaping is
			// needed. For example, "Run" under the chart "m/Chart" gives "m/Chart/Run".
			return subChartState.getParentChart().getResolvedId() + "/" + name;
		}
		if (block != null) {
			return block.getId();
		}
		// Used for charts without a block.
		return name;
	}

	/** Returns the nodes drawn in this view. */
	public List<StateflowNodeBase> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/** Returns the state of this view whose name (the label up to the first '/' or line break) is given, or null. */
	public StateflowState getStateByLabel(String label) {
		// A linear scan where the first matching state wins; other node kinds are skipped.
		for (StateflowNodeBase node : nodes) {
			if (node instanceof StateflowState && ((StateflowState) node).getName().equals(label)) {
				return (StateflowState) node;
			}
		}
		return null;
	}
}

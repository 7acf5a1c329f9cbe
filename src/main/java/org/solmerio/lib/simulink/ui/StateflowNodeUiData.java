package org.solmerio.lib.simulink.ui;

import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/** UI data of a Stateflow node: local ID, label, position in its view and state type. */
public class StateflowNodeUiData extends SimulinkUiDataBase {

	/** The full label (state name and actions). */
	private final String label;

	/** The position as [x, y, width, height] or null. */
	private final double[] position;

	/** The state type (e.g. OR_STATE, AND_STATE) or null. */
	private final String type;

	/** Whether the node is a sub chart that can be opened. */
	private final boolean subChart;

	/** Constructor. */
	public StateflowNodeUiData(StateflowNodeBase node) {
		// Nodes carry no name; the local ID identifies them within their view.
		super(extractId(node.getId()), null);
		label = node instanceof StateflowState ? ((StateflowState) node).getLabel() : null;
		position = parseCoordinates(node.getParameter("position"));
		type = node.getParameter("type");
		subChart = node instanceof StateflowState && ((StateflowState) node).isSubChart();
	}

	/** Returns the local part of a node ID ("chart ID#local ID" gives "local ID"), which is unique in its chart. */
	public static String extractId(String nodeId) {
		// Without '#', lastIndexOf gives -1, so the whole ID is returned.
		return nodeId.substring(nodeId.lastIndexOf('#') + 1);
	}
}

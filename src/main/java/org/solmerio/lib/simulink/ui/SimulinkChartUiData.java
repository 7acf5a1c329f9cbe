package org.solmerio.lib.simulink.ui;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** UI data of a Stateflow chart view (a chart or a sub chart) with its nodes. */
public class SimulinkChartUiData extends SimulinkUiDataBase {

	/** The nodes drawn in the view. */
	private final List<StateflowNodeUiData> nodes = new ArrayList<>();

	/** Constructor. */
	public SimulinkChartUiData(StateflowChart chart) {
		// The last name of the resolved ID serves as the display name.
		super(chart.getResolvedId(), lastName(chart.getResolvedId()));
		for (StateflowNodeBase node : chart.getNodes()) {
			nodes.add(new StateflowNodeUiData(node));
		}
	}

	/** Returns the last name of the ID. */
	private static String lastName(String id) {
		List<String> names = SimulinkUtils.splitSimulinkId(id);
		// The list is empty only for a null or empty ID, and then the ID itself is returned.
		return names.isEmpty() ? id : names.get(names.size() - 1);
	}
}

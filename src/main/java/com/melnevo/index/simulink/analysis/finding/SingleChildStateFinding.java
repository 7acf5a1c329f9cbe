package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFinding;
import com.melnevo.index.simulink.analysis.SimulinkFindingBase;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/** Marks all Stateflow states which only contain one child state. These should be considered to be merged. */
@ASimulinkFinding(name = "State with one sub-state", description = "Marks states with a single sub-state. "
		+ "These states should be considered to be merged.", group = "Stateflow Checks")
public class SingleChildStateFinding extends SimulinkFindingBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		analyzeStates(model, this::analyzeState);
	}

	/** Create a finding for the given state if only one sub-state is found inside. */
	private void analyzeState(StateflowState state) {
		// Only direct child nodes are counted. A state with one child is flagged even if that
		// child has many descendants.
		if (state.getNodes().size() == 1) {
			// Only the first line of a multi-line label goes into the message. An empty label
			// would give an empty list, so get(0) would throw.
			String label = StringUtils.splitLinesAsList(state.getLabel()).get(0);

			createFindingForNode(state, "State " + label + " contains only one substate. "
					+ "Consider merging states.");
		}
	}

}

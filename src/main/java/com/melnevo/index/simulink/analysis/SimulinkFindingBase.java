package com.melnevo.index.simulink.analysis;

import java.util.function.Consumer;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.ui.SimulinkLineUIData;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;

/**
 * Base class for all checks on Simulink models.
 */
public abstract class SimulinkFindingBase {

	/** The group this finding belongs to for quality profiling purposes. */
	private final String groupName = SimulinkAnalysisConfiguration.getFindingAnnotation(getClass()).name();

	/** The model path this analysis is responsible for. */
	protected String uniformPath;

	/** Consumer for findings that are being created during the analysis run. */
	private Consumer<IndexFinding> consumer;

	/**
	 * Runs the analysis and reports all created findings in the consumer.
	 */
	public void runAnalysis(String uniformPath, SimulinkModel model, Consumer<IndexFinding> consumer)
			throws SolmeRioException {
		// Per-call state is kept in fields, so one instance can't run two analyses at the same
		// time.
		this.uniformPath = uniformPath;
		this.consumer = consumer;
		analyzeModel(model);
	}

	/**
	 * Runs the analysis logic.
	 */
	protected abstract void analyzeModel(SimulinkModel model) throws SolmeRioException;

	/** Creates and reports a finding for the model overall. */
	protected void createFindingForModel(String message) {
		createAndReportFinding(message, new ElementLocation(uniformPath, uniformPath));
	}

	/** Creates and reports a finding for the block given. */
	protected void createFindingForBlock(SimulinkBlock block, String message) {
		createAndReportFinding(message, new QualifiedNameLocation(block.getId(), uniformPath, uniformPath));
	}

	/** Creates and reports a finding for the line given. */
	protected void createFindingForLine(SimulinkLine line, String message) {
		createAndReportFinding(message,
				new QualifiedNameLocation(SimulinkLineUIData.obtainArtificialId(line), uniformPath, uniformPath));
	}

	/** Creates and reports a finding for the Stateflow node given. */
	protected void createFindingForNode(StateflowNodeBase node, String message) {
		// Example: a chart that resolves to "m/c" and a node ID that extractId turns into "7" give
		// "m/c/7".
		String id = node.getParentChart().getResolvedId() + "/" + StateflowNodeUiData.extractId(node.getId());
		createAndReportFinding(message, new QualifiedNameLocation(id, uniformPath, uniformPath));
	}

	/**
	 * Creates and reports a finding with the message and location information
	 * given.
	 */
	protected void createAndReportFinding(String message, ElementLocation location) {
		IndexFinding finding = new IndexFinding(groupName, SimulinkAnalysisConfiguration.SIMULINK_CHECK_CATEGORY,
				message, location);
		// The consumer is only set in runAnalysis; calling this before that run fails with a
		// NullPointerException.
		consumer.accept(finding);
	}

	/**
	 * Analyzes all states in all Stateflow charts of the model.
	 */
	protected void analyzeStates(SimulinkModel model, Consumer<StateflowState> analyzer) {
		StateflowMachine machine = model.getStateflowMachine();
		// A model without a Stateflow machine has no states, so nothing gets analysed.
		if (machine == null) {
			return;
		}

		for (StateflowChart chart : machine.getCharts()) {
			analyzeStatesInChart(chart, analyzer);
		}
	}

	/**
	 * Recursively analyzes all states in a chart.
	 */
	private void analyzeStatesInChart(StateflowChart chart, Consumer<StateflowState> analyzer) {
		for (StateflowNodeBase node : chart.getNodes()) {
			if (node instanceof StateflowState) {
				StateflowState state = (StateflowState) node;
				analyzer.accept(state);

				// Sub-chart states are visited first and then searched inside their sub-viewer,
				// which reaches states at any nesting depth.
				if (state.isSubChart()) {
					analyzeStatesInChart(state.getSubViewer(), analyzer);
				}
			}
		}
	}

}

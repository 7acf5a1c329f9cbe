/*
 * Measures model size as the number of Stateflow states counted from the model's Stateflow
 * machine. Models without a machine score zero instead of failing.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetric;
import com.melnevo.index.simulink.analysis.SimulinkMetricBase;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Counts the number of Stateflow states in a given model. If no Stateflow machine is present, it returns 0.
 */
@ASimulinkMetric(name = "State Count", description = "Counts the number of Stateflow states in a model.", internalName = "#states", metricProperties = {
		EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL })
public class StateCountMetric extends SimulinkMetricBase {

	/** {@inheritDoc} */
	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		StateflowMachine machine = model.getStateflowMachine();
		// Without this guard, countStates would receive null. Returning 0.0 keeps the metric
		// defined for models with no Stateflow content.
		if (machine == null) {
			return 0.0;
		}
		// The integer count is widened to double before boxing, so a machine with 5 states yields
		// 5.0.
		return (double) SimulinkUtils.countStates(machine);
	}

}

/*
 * Measures model size as the number of blocks in a depth-first listing, reported as a Double for
 * the metric framework.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetric;
import com.melnevo.index.simulink.analysis.SimulinkMetricBase;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of blocks in a given model. */
@ASimulinkMetric(name = "Block Count", description = "Counts the number of blocks in a model.", internalName = "#blocks", metricProperties = {
		EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL })
public class BlockCountMetric extends SimulinkMetricBase {

	/** {@inheritDoc} */
	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// Nested blocks are counted too, and an empty listing gives 0.0. The int size is widened
		// to double before boxing.
		return (double) SimulinkUtils.listBlocksDepthFirst(model).size();
	}

}

/*
 * Gives a neutral result for metrics the factory does not assess: quality-neutral metrics that are
 * not size metrics, and value types other than numeric or assessment. The trend is always NA, the
 * delta text is empty and the rating is UNKNOWN, whatever the inputs.
 */
package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.util.Set;

import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Implementation of {@link IMetricComputation} for quality-neutral metrics and unassessed value types.
 */
public class UnassessedMetricComputation extends MetricComputationBase<Object> {

	public UnassessedMetricComputation(MetricDirectorySchemaEntry schemaEntry, Set<EThresholdEvaluationOption> evaluationOptions) {
		super(schemaEntry, evaluationOptions);
	}

	@Override
	public ETrend execComputeTrend(EvaluatedMetricThreshold threshold, Object currentValue, Object baselineValue) {
		return ETrend.NA;
	}

	@Override
	protected String execComputeTrendDeltaText(Object currentValue, Object baselineValue) {
		return "";
	}

	@Override
	protected ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold, Object value) {
		return ETrafficLightColor.UNKNOWN;
	}

	@Override
	protected Double execGetMetricValueAsDouble(Object value, ETrafficLightColor thresholdColor) {
		// These values have no numeric view. The base wrapper returns null for a null value before
		// reaching here, but any other value throws.
		throw new UnsupportedOperationException();
	}
}

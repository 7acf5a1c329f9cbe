/*
 * Rates and compares plain Double metric values. The value itself is compared with both
 * thresholds, the trend direction follows the low-is-bad setting, and the delta is a formatted
 * difference.
 */
package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.text.DecimalFormat;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.resource.metrics.values.NumericMetricValue;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Implementation of {@link IMetricComputation} for numeric metrics.
 */
public class NumericMetricComputation extends MetricComputationBase<Double> {

	/** Number format for displaying how a trend has changed. */
	private final DecimalFormat numericTrendNumberFormat = NumericMetricValue.createNumberFormat("+###.###;-###.###");

	public NumericMetricComputation(MetricDirectorySchemaEntry schemaEntry, Set<EThresholdEvaluationOption> evaluationOptions) {
		super(schemaEntry, evaluationOptions);
	}

	@Override
	public ETrend execComputeTrend(EvaluatedMetricThreshold threshold, Double currentValue, Double baselineValue) {
		// Example: baseline 5 and current 8 give -1. When low values are bad it is negated to 1,
		// so a given trend means the same change in quality either way.
		int comparisonResult = Double.compare(baselineValue, currentValue);
		if (isLowIsBad(threshold)) {
			comparisonResult *= -1;
		}
		return ETrend.fromValueComparison(comparisonResult);
	}

	@Override
	protected String execComputeTrendDeltaText(Double currentValue, Double baselineValue) {
		// Formats current minus baseline, e.g. 8 - 5 = 3, using the signed pattern of the field
		// above.
		return numericTrendNumberFormat.format(currentValue - baselineValue);
	}

	@Override
	protected ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold, Double value) {
		// A numeric metric has one value, so that value is used for both the yellow and the red
		// comparison.
		return getRatingColor(threshold, value, value);
	}

	/** Returns <code>value</code>. */
	@Override
	protected Double execGetMetricValueAsDouble(Double value, ETrafficLightColor thresholdColor) {
		return value;
	}
}

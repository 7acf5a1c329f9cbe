/*
 * Rates an Assessment, a count of entries per traffic-light color, by turning it into ratios that
 * the base class compares with thresholds: the red share of its size for the red threshold and the
 * red-plus-yellow share for the yellow threshold. Trend and delta text come from AssessmentUtils,
 * with the baseline as the first argument. When the
 * ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED option is set, a yellow rating is raised to red.
 */
package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.util.Set;

import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.AssessmentUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Implementation of {@link IMetricComputation} for assessment metrics.
 */
public class AssessmentMetricComputation extends MetricComputationBase<Assessment> {

	/**
	 * Creates an instance for a given {@link MetricDirectorySchemaEntry}.
	 */
	public AssessmentMetricComputation(MetricDirectorySchemaEntry schemaEntry, Set<EThresholdEvaluationOption> evaluationOptions) {
		super(schemaEntry, evaluationOptions);
	}

	@Override
	public ETrend execComputeTrend(EvaluatedMetricThreshold threshold, Assessment currentValue, Assessment baselineValue) {
		// Baseline goes first and current second. Unlike the numeric case, the sign is mapped to a
		// trend without any low-is-bad adjustment.
		int comparisonResult = AssessmentUtils.compareAssessments(baselineValue, currentValue);
		return ETrend.fromValueComparison(comparisonResult);
	}

	@Override
	protected String execComputeTrendDeltaText(Assessment currentValue, Assessment baselineValue) {
		return AssessmentUtils.calculateAndFormatDelta(baselineValue, currentValue);
	}

	@Override
	protected ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold, Assessment assessment) {
		// Example: 10 entries with 2 red and 3 yellow give 0.2 here and 0.5 below, so the yellow
		// ratio is never below the red one.
		double ratioRed = getMetricValueAsDouble(assessment, ETrafficLightColor.RED);
		double ratioYellow = getMetricValueAsDouble(assessment, ETrafficLightColor.YELLOW);
		return getRatingColor(threshold, ratioYellow, ratioRed);
	}

	/**
	 * Returns the ratio of the assessment that has the given color. If the given color is {@link ETrafficLightColor#RED}
	 * then only red is counted. If the given color is {@link ETrafficLightColor#YELLOW} then red and yellow are
	 * counted.
	 */
	@Override
	protected Double execGetMetricValueAsDouble(Assessment assessment, ETrafficLightColor thresholdColor) {
		int frequencyRed = assessment.getColorFrequency(ETrafficLightColor.RED);

		// The yellow ratio is cumulative, so red entries also count against the yellow threshold.
		if (thresholdColor == ETrafficLightColor.YELLOW) {
			int frequencyYellow = assessment.getColorFrequency(ETrafficLightColor.YELLOW);
			return getRatio(frequencyYellow + frequencyRed, assessment);
		}
		if (thresholdColor == ETrafficLightColor.RED) {
			return getRatio(frequencyRed, assessment);
		}

		// GREEN, UNKNOWN and any other color have no ratio.
		throw new IllegalArgumentException("Unsupported threshold color: " + thresholdColor);
	}

	private static double getRatio(int frequency, Assessment assessment) {
		// An empty assessment counts as ratio 0 rather than 0.0/0, which would be NaN.
		if (assessment.getSize() == 0) {
			return 0;
		}
		return ((double) frequency) / assessment.getSize();
	}

	@Override
	protected ETrafficLightColor getRatingColor(EvaluatedMetricThreshold threshold,
			double valueForComparisonWithYellowThreshold, double valueForComparisonWithRedThreshold) {
		ETrafficLightColor ratingColor = super.getRatingColor(threshold, valueForComparisonWithYellowThreshold,
				valueForComparisonWithRedThreshold);

		// Escalation runs after the base decision, so with the option set the result is only RED
		// or GREEN.
		if (isEvaluationOptionSet(
				EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED)
				&& ratingColor == ETrafficLightColor.YELLOW) {
			return ETrafficLightColor.RED;
		}

		return ratingColor;
	}
}

package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.index.configuration.instance.EAssessmentSpecification;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Base implementation of {@link IMetricComputation}.
 */
public abstract class MetricComputationBase<T> implements IMetricComputation<T> {

	private MetricDirectorySchemaEntry schemaEntry;

	private Set<EThresholdEvaluationOption> evaluationOptions;

	/**
	 * Create a new instance.
	 */
	public MetricComputationBase(MetricDirectorySchemaEntry schemaEntry,
			Set<EThresholdEvaluationOption> evaluationOptions) {
		this.schemaEntry = schemaEntry;
		this.evaluationOptions = evaluationOptions;
	}

	/**
	 * Creates the {@link IMetricComputation} implementation based on the metric's type.
	 */
	public static IMetricComputation<?> createInstance(IMetricValue<?> metricValue,
			Set<EThresholdEvaluationOption> evaluationOption) {
		return createInstance(metricValue.getSchemaEntry(), evaluationOption);
	}

	/**
	 * Creates the {@link IMetricComputation} implementation based on the metric's type.
	 */
	public static IMetricComputation<?> createInstance(MetricDirectorySchemaEntry schemaEntry,
			Set<EThresholdEvaluationOption> evaluationOptions) {
		// Quality-neutral metrics are unassessed unless they are also size metrics; this check
		// runs before the value type, so it overrides NUMERIC and ASSESSMENT.
		EnumSet<EMetricProperty> metricProperties = schemaEntry.getProperties();
		if (metricProperties.contains(EMetricProperty.QUALITY_NEUTRAL)
				&& !metricProperties.contains(EMetricProperty.SIZE_METRIC)) {
			return new UnassessedMetricComputation(schemaEntry, evaluationOptions);
		}
		switch (schemaEntry.getValueType()) {
			case NUMERIC:
				return new NumericMetricComputation(schemaEntry, evaluationOptions);
			case ASSESSMENT:
				return new AssessmentMetricComputation(schemaEntry, evaluationOptions);
			// Any value type other than numeric or assessment gets no trend, no rating and no
			// numeric value.
			default:
				return new UnassessedMetricComputation(schemaEntry, evaluationOptions);
		}
	}

	/**
	 * Returns the metric schema entry.
	 */
	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	/**
	 * Returns whether the given option is set for this computation.
	 */
	public boolean isEvaluationOptionSet(EThresholdEvaluationOption evaluationOption) {
		// The options set must be non-null; a null set passed to the constructor fails here.
		return evaluationOptions.contains(evaluationOption);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue,
			Optional<?> baselineValue) {
		// Without a baseline there is nothing to compare, so subclasses never receive an absent
		// baseline.
		if (!baselineValue.isPresent()) {
			return ETrend.NA;
		}

		// The casts are unchecked; a value of the wrong type only fails inside the subclass when
		// it is used.
		return execComputeTrend(threshold, (T) currentValue, (T) baselineValue.get());
	}

	/**
	 * Implementation of {@link #computeTrend(EvaluatedMetricThreshold, Object, Optional)}.
	 */
	protected abstract ETrend execComputeTrend(EvaluatedMetricThreshold threshold, T currentValue, T baselineValue);

	@Override
	@SuppressWarnings("unchecked")
	public final String computeTrendDeltaText(Object currentValue, Optional<?> baselineValue) {
		if (!baselineValue.isPresent()) {
			return "";
		}
		return execComputeTrendDeltaText((T) currentValue, (T) baselineValue.get());
	}

	/**
	 * Implementation of {@link #computeTrendDeltaText(Object, Optional)}.
	 */
	protected abstract String execComputeTrendDeltaText(T currentValue, T baselineValue);

	@Override
	@SuppressWarnings("unchecked")
	public final ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object value) {
		// Subclasses may rely on at least one threshold being set when their rating is computed.
		if (!threshold.isAnyThresholdSet()) {
			return ETrafficLightColor.UNKNOWN;
		}

		return execComputeMetricRating(threshold, (T) value);
	}

	/**
	 * Implementation of {@link #computeMetricRating(EvaluatedMetricThreshold, Object)}.
	 */
	protected abstract ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold, T value);

	/**
	 * Returns <code>true</code>, if it is bad to have low values for the metric type.
	 */
	protected boolean isLowIsBad(EvaluatedMetricThreshold threshold) {
		return threshold.getAssessmentSpecification().isLowIsBad(getSchemaEntry());
	}

	/**
	 * Returns the traffic-light color for the given threshold and the two values. The two values can be different when
	 * comparing numeric values with assessments. The red threshold is compared with the red value and the yellow
	 * threshold with the yellow value.
	 */
	protected ETrafficLightColor getRatingColor(EvaluatedMetricThreshold threshold,
			double valueForComparisonWithYellowThreshold, double valueForComparisonWithRedThreshold) {
		Double thresholdYellow = threshold.getThresholdYellow();
		Double thresholdRed = threshold.getThresholdRed();
		EAssessmentSpecification assessmentSpecification = threshold.getAssessmentSpecification();
		BiFunction<Double, Double, Boolean> exceedsThresholdFunction = assessmentSpecification
				.createExceedsThresholdFunction(schemaEntry);

		// Red is checked first so that a value exceeding both thresholds rates red, not yellow.
		if (thresholdRed != null
				&& exceedsThresholdFunction.apply(thresholdRed, valueForComparisonWithRedThreshold)) {
			return ETrafficLightColor.RED;
		} else if (thresholdYellow != null
				&& exceedsThresholdFunction.apply(thresholdYellow, valueForComparisonWithYellowThreshold)) {
			return ETrafficLightColor.YELLOW;
		} else {
			return ETrafficLightColor.GREEN;
		}
	}

	@Override
	public final Double computeValueDeviationFromFirstThreshold(EvaluatedMetricThreshold threshold, Object value,
			ETrafficLightColor metricRating) {
		if (!threshold.isAnyThresholdSet()) {
			return null;
		}
		// Green or unknown ratings have no deviation, so null is returned rather than a distance.
		if (!CommonUtils.isOneOf(metricRating, ETrafficLightColor.YELLOW, ETrafficLightColor.RED)) {
			return null;
		}

		// The yellow threshold is preferred when present, even when the rating is red, e.g. yellow
		// 10, red 20, value 25 gives 15.
		ETrafficLightColor colorOfFirstThreshold = getColorOfFirstThreshold(threshold);
		double valueOfFirstThreshold = getValueOfThreshold(threshold, colorOfFirstThreshold);
		// The value is converted using the same color as the chosen threshold, so assessments
		// compare the matching ratio.
		double metricValue = getMetricValueAsDouble(value, colorOfFirstThreshold);

		// The absolute distance is returned, independent of whether low or high values are bad.
		return Math.abs(valueOfFirstThreshold - metricValue);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final Double getMetricValueAsDouble(Object value, ETrafficLightColor thresholdColor) {
		if (value == null) {
			return null;
		} else {
			return execGetMetricValueAsDouble((T) value, thresholdColor);
		}
	}

	/**
	 * Implementation of {@link #getMetricValueAsDouble(Object, ETrafficLightColor)}.
	 */
	protected abstract Double execGetMetricValueAsDouble(T value, ETrafficLightColor thresholdColor);

	/**
	 * Returns the first (in the order yellow, red) configured threshold color.
	 * <p>
	 * Asserts that at least one threshold is specified. Exception otherwise.
	 */
	private static ETrafficLightColor getColorOfFirstThreshold(EvaluatedMetricThreshold threshold) {
		// Callers check isAnyThresholdSet first, so the exception signals a broken precondition.
		if (threshold.isYellowThresholdSet()) {
			return ETrafficLightColor.YELLOW;
		} else if (threshold.isRedThresholdSet()) {
			return ETrafficLightColor.RED;
		} else {
			throw new IllegalStateException("No threshold is specified");
		}
	}

	/**
	 * Returns value of the threshold.
	 */
	private static double getValueOfThreshold(EvaluatedMetricThreshold threshold,
			ETrafficLightColor thresholdColor) {
		if (thresholdColor == ETrafficLightColor.YELLOW) {
			// Unboxing fails if the set flag and the stored value disagree and the value is null.
			return threshold.getThresholdYellow();
		} else if (thresholdColor == ETrafficLightColor.RED) {
			return threshold.getThresholdRed();
		} else {
			throw new IllegalArgumentException("Illegal color: " + thresholdColor);
		}
	}
}

/*
 * Computes the effective yellow and red thresholds for an evaluation date. The four
 * single-boundary corridor cases copy the configured values unchanged through
 * createConstantThreshold. Only createThresholdInCorridor interpolates: it converts the corridor
 * length and the evaluation date's offset from the corridor start into whole days, then applies
 * computeLinearThresholdValue separately to the yellow and red values. The class keeps no state
 * between calls.
 */
package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Implements computation of effective thresholds by linear interpolation
 * between corridor boundaries.
 */
class LinearThresholdComputationLogic implements IThresholdComputationLogic {

	@Override
	public EvaluatedMetricThreshold createThresholdInFirstCorridor(
			MetricThreshold threshold, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdInOnlyCorridor(MetricThreshold threshold,
			Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdThatExistsOnlyAtCorridorBegin(
			MetricThreshold threshold, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdThatExistsOnlyAtCorridorEnd(
			MetricThreshold threshold, boolean isFirstCorridor, Date evaluationDate) {
		return createConstantThreshold(threshold, evaluationDate);
	}

	@Override
	public EvaluatedMetricThreshold createThresholdInCorridor(
			MetricThreshold thresholdInCurrentConfiguration, MetricThreshold thresholdInNextConfiguration,
			boolean isLastCorridor, Date corridorStartDate, Date corridorEndDate, Date evaluationDate) {
		// These checks require start ≤ evaluation date ≤ end and non-null thresholds at both
		// corridor boundaries.
		CCSMAssert.isFalse(corridorStartDate.after(corridorEndDate),
				"corridor start after end date");
		CCSMAssert.isFalse(evaluationDate.before(corridorStartDate),
				"evaluation date before corridor start");
		// Only the last corridor may be evaluated past its end; the interpolation then clamps to
		// the end value.
		CCSMAssert.isTrue(isLastCorridor || !evaluationDate.after(corridorEndDate),
				"evaluation date after corridor end");
		CCSMAssert.isNotNull(thresholdInCurrentConfiguration);
		CCSMAssert.isNotNull(thresholdInNextConfiguration);

		// Both counts are measured from the corridor start, so the evaluation offset and the
		// length share the same origin.
		int corridorLengthInDays = (int) DateUtils.diff(corridorStartDate, corridorEndDate,
				TimeUnit.DAYS);
		int daysSinceCorridorStart = (int) DateUtils.diff(corridorStartDate, evaluationDate,
				TimeUnit.DAYS);

		// Yellow and red are interpolated independently, so one can stay undefined while the other
		// changes.
		Double computedThresholdYellow = computeLinearThresholdValue(
				thresholdInCurrentConfiguration.getThresholdYellow(),
				thresholdInNextConfiguration.getThresholdYellow(), daysSinceCorridorStart,
				corridorLengthInDays);
		Double computedThresholdRed = computeLinearThresholdValue(
				thresholdInCurrentConfiguration.getThresholdRed(),
				thresholdInNextConfiguration.getThresholdRed(), daysSinceCorridorStart,
				corridorLengthInDays);
		// The current configuration's threshold is the base of the result, carrying the
		// interpolated values.
		return new EvaluatedMetricThreshold(thresholdInCurrentConfiguration, evaluationDate,
				computedThresholdYellow, computedThresholdRed);
	}

	/** Creates a metric threshold copy without any interpolation. */
	protected static EvaluatedMetricThreshold createConstantThreshold(
			MetricThreshold threshold, Date evaluationDate) {
		// The configured yellow and red values are carried over as they are, regardless of the
		// date.
		return new EvaluatedMetricThreshold(threshold, evaluationDate,
				threshold.getThresholdYellow(), threshold.getThresholdRed());
	}

	/** Computes the currently relevant threshold based on a linear model. */
	protected static Double computeLinearThresholdValue(Double rawThresholdAtCorridorBegin,
			Double rawThresholdAtCorridorEnd, int daysSinceCorridorStart, int corridorLengthInDays) {

		// special handling of undefined thresholds
		if (rawThresholdAtCorridorBegin == null) {
			// An undefined begin value stays undefined even when an end value exists.
			return null;
		} else if (rawThresholdAtCorridorEnd == null) {
			// With no end value, the begin value holds for the whole corridor.
			return rawThresholdAtCorridorBegin;
		}

		// special handling of extremal values
		if (daysSinceCorridorStart < 0) {
			// A negative offset breaks the precondition; the begin value is the fallback result.
			CCSMAssert.fail("daysSinceCorridorStart (with value " + daysSinceCorridorStart
					+ ") is negative!");
			return rawThresholdAtCorridorBegin;
		} else if (corridorLengthInDays < 0) {
			CCSMAssert.fail("Negative corridor length");
			return rawThresholdAtCorridorBegin;
		} else if (corridorLengthInDays == 0) {
			// A zero-length corridor keeps the begin value and avoids division by zero.
			return rawThresholdAtCorridorBegin;
		} else if (daysSinceCorridorStart >= corridorLengthInDays) {
			// At or past the end, which is possible only in the last corridor, the end value is
			// used unchanged.
			return rawThresholdAtCorridorEnd;
		}

		// Example: begin 10.0, end 20.0, length 10 days and day 4 give slope 1.0 and the result
		// 10.0 + 4 × 1.0 = 14.0.
		double slope = (rawThresholdAtCorridorEnd - rawThresholdAtCorridorBegin)
				/ corridorLengthInDays;
		return rawThresholdAtCorridorBegin + daysSinceCorridorStart * slope;
	}
}

package com.melnevo.index.metrics.threshold;

import java.util.Date;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;

/** Computes effective thresholds from {@link MetricCorridor} data. */
public interface IThresholdComputationLogic {

	/** Factory method. */
	static IThresholdComputationLogic createDefault() {
		// Linear interpolation is the only implementation provided here.
		return new LinearThresholdComputationLogic();
	}

	/** Creates an {@link EvaluatedMetricThreshold} for the first corridor. */
	EvaluatedMetricThreshold createThresholdInFirstCorridor(MetricThreshold threshold, Date evaluationDate);

	/**
	 * Creates an {@link EvaluatedMetricThreshold} for the one and only corridor.
	 */
	EvaluatedMetricThreshold createThresholdInOnlyCorridor(MetricThreshold threshold, Date evaluationDate);

	/**
	 * Creates an {@link EvaluatedMetricThreshold} for a corridor in which only the begin is defined (no end).
	 */
	EvaluatedMetricThreshold createThresholdThatExistsOnlyAtCorridorBegin(MetricThreshold threshold,
			Date evaluationDate);

	/**
	 * Creates an {@link EvaluatedMetricThreshold} for a corridor in which only the end is defined (no begin).
	 */
	EvaluatedMetricThreshold createThresholdThatExistsOnlyAtCorridorEnd(MetricThreshold threshold,
			boolean isFirstCorridor, Date evaluationDate);

	/**
	 * Creates an {@link EvaluatedMetricThreshold} for a corridor in which the begin
	 * and an end are defined. Also provides the thresholds of the neighboring corridors
	 * to allow interpolation.
	 */
	EvaluatedMetricThreshold createThresholdInCorridor(MetricThreshold thresholdInCurrentConfiguration,
			MetricThreshold thresholdInNextConfiguration, boolean isLastCorridor, Date corridorStartDate,
			Date corridorEndDate, Date evaluationDate);
}

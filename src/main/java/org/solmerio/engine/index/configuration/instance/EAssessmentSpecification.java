package org.solmerio.engine.index.configuration.instance;

import java.util.function.BiFunction;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** How a metric value is compared against a threshold. */
public enum EAssessmentSpecification {

	/**
	 * Uses the metric's properties: for metrics marked
	 * {@link EMetricProperty#LOW_IS_BAD}, values at or below the threshold
	 * violate it; otherwise values at or above.
	 */
	DEFAULT,

	/** Values at or above the threshold violate it. */
	HIGH_IS_BAD,

	/** Values at or below the threshold violate it. */
	LOW_IS_BAD;

	/** Returns whether low values of the metric are bad under this specification. */
	public boolean isLowIsBad(MetricDirectorySchemaEntry schemaEntry) {
		// Only DEFAULT reads the schema entry. HIGH_IS_BAD and LOW_IS_BAD short-circuit before it
		// is read.
		return this == LOW_IS_BAD || (this == DEFAULT && schemaEntry.hasProperty(EMetricProperty.LOW_IS_BAD));
	}

	/**
	 * Creates the function telling whether a value (second argument) exceeds a
	 * threshold (first argument).
	 */
	public BiFunction<Double, Double, Boolean> createExceedsThresholdFunction(MetricDirectorySchemaEntry schemaEntry) {
		if (isLowIsBad(schemaEntry)) {
			// The boundary counts as a violation in both directions: with threshold 10, a value of
			// 10 exceeds under either rule. Null arguments fail on unboxing.
			return (threshold, value) -> value <= threshold;
		}
		return (threshold, value) -> value >= threshold;
	}
}

package org.solmerio.engine.index.shared;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;

/** The type of the values of a metric. */
public enum EMetricValueType {

	/** Numeric (double) values. */
	NUMERIC(EnumSet.of(EAggregation.SUM, EAggregation.MAX)),

	/** {@link Assessment} values. */
	ASSESSMENT(EnumSet.of(EAggregation.SUM)),

	/** Timestamps (long). */
	TIMESTAMP(EnumSet.of(EAggregation.MAX)),

	/** {@link CounterSet} values. */
	COUNTER_SET(EnumSet.of(EAggregation.UNION));

	/** The supported aggregations. */
	private final EnumSet<EAggregation> aggregations;

	/** Constructor. */
	private EMetricValueType(EnumSet<EAggregation> aggregations) {
		this.aggregations = aggregations;
	}

	/**
	 * Returns whether values of this type can be aggregated with the given
	 * aggregation. Null (no aggregation, for metrics derived from other
	 * metrics) is always supported.
	 */
	public boolean supportsAggregation(EAggregation aggregation) {
		// Null passes for every type. Otherwise the set decides, so TIMESTAMP accepts MAX but
		// rejects SUM.
		return aggregation == null || aggregations.contains(aggregation);
	}

	/** Returns a new default (neutral) value for this type. */
	public Object getDefaultValue() {
		// A new Assessment or CounterSet is created on each call, so no two entries share one
		// instance. The default branch covers COUNTER_SET.
		switch (this) {
		case NUMERIC:
			return 0.0;
		case ASSESSMENT:
			return new Assessment();
		case TIMESTAMP:
			return 0L;
		default:
			return new CounterSet<String>();
		}
	}
}

package org.solmerio.lib.commons.math;

import java.util.Collection;

/** Strategies for aggregating a collection of numbers into one value. */
public enum EAggregationStrategy {

	/** Minimum. */
	MIN(MathUtils::min),

	/** Maximum. */
	MAX(MathUtils::max),

	/** Arithmetic mean. */
	MEAN(MathUtils::mean),

	/** Median. */
	MEDIAN(MathUtils::median);

	/** The aggregator implementing the strategy. */
	private final IAggregator aggregator;

	/** Constructor. */
	EAggregationStrategy(IAggregator aggregator) {
		// Each constant delegates to MathUtils, so every strategy returns NaN for an empty
		// collection.
		this.aggregator = aggregator;
	}

	/** Returns the aggregator implementing this strategy. */
	public IAggregator getAggregator() {
		return aggregator;
	}

	/** Aggregates numbers into one value. */
	@FunctionalInterface
	public interface IAggregator {

		/** Returns the aggregated value ({@link Double#NaN} for no values). */
		double aggregate(Collection<? extends Number> values);
	}
}

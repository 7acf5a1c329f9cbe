package org.solmerio.engine.index.shared;

/** Properties of a metric in the metric schema. */
public enum EMetricProperty {

	/** The metric is not shown by default. */
	HIDDEN,

	/** The metric measures the size of an element. */
	SIZE_METRIC,

	/** The metric is a ratio (e.g. in the range 0 to 1). */
	RATIO_METRIC,

	/** Low values of the metric are bad (the default is that high values are bad). */
	LOW_IS_BAD,

	/** The metric says nothing about quality. */
	QUALITY_NEUTRAL
}

package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.index.shared.MetricDirectorySchema;

/**
 * Metric source multiplying another metric with a factor (e.g. a ratio per line to a ratio per 1000 lines).
 */
public class NormalizationMetricSource implements IMetricSource {

	private static final long serialVersionUID = 1L;

	/** Position of the normalized metric. */
	private final int offset;

	/** The factor. */
	private final double normalizationFactor;

	/** Constructor. */
	public NormalizationMetricSource(int offset, double normalizationFactor) {
		// The input position is fixed here, and init ignores the offset passed to it.
		this.offset = offset;
		this.normalizationFactor = normalizationFactor;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int offset, MetricDirectorySchema schema) {
		// the position of the input is given at construction
	}

	/** {@inheritDoc} */
	@Override
	public Object computeValue(Object[] values, Object indexValue) {
		// For example, 0.002 with factor 1000 gives 2.0. The result is always a Double.
		return IMetricSource.toDouble(values[offset]) * normalizationFactor;
	}
}

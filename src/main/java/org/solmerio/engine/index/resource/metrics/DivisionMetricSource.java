package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.index.shared.MetricDirectorySchema;

/**
 * Metric source dividing one metric by another (a default value is used for a zero denominator).
 */
public class DivisionMetricSource implements IMetricSource {

	private static final long serialVersionUID = 1L;

	/** Position of the numerator. */
	private final int numeratorOffset;

	/** Position of the denominator. */
	private final int denominatorOffset;

	/** Value used if the denominator is zero. */
	private final double defaultValueIfDenominatorZero;

	/** Constructor. */
	public DivisionMetricSource(int numeratorOffset, int denominatorOffset, double defaultValueIfDenominatorZero) {
		this.numeratorOffset = numeratorOffset;
		this.denominatorOffset = denominatorOffset;
		this.defaultValueIfDenominatorZero = defaultValueIfDenominatorZero;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int offset, MetricDirectorySchema schema) {
		// the positions are given at construction
	}

	/** {@inheritDoc} */
	@Override
	public Object computeValue(Object[] values, Object indexValue) {
		double denominator = IMetricSource.toDouble(values[denominatorOffset]);
		if (denominator == 0) {
			return defaultValueIfDenominatorZero;
		}
		// For example, 3 over 4 gives 0.75. A non-numeric numerator counts as 0.
		return IMetricSource.toDouble(values[numeratorOffset]) / denominator;
	}
}

package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Metric source summing the counts of some keys of a counter set metric.
 */
public class CounterSetValueCountMetricSource implements IMetricSource {

	private static final long serialVersionUID = 1L;

	/** Position of the counter set metric. */
	private final int offset;

	/** The keys whose counts are summed. */
	private final String[] keysToInclude;

	/** Constructor. */
	public CounterSetValueCountMetricSource(int offset, String[] keysToInclude) {
		this.offset = offset;
		// The array is copied, so later changes by the caller do not change the keys that are
		// summed.
		this.keysToInclude = keysToInclude.clone();
	}

	/** {@inheritDoc} */
	@Override
	public void init(int offset, MetricDirectorySchema schema) {
		// the position of the input is given at construction
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public Object computeValue(Object[] values, Object indexValue) {
		double sum = 0;
		// A missing or non-counter-set value gives 0.0.
		if (values[offset] instanceof CounterSet) {
			CounterSet<String> counterSet = (CounterSet<String>) values[offset];
			for (String key : keysToInclude) {
				// A key listed twice is summed twice: keys {a, a} with a:3 give 6.0.
				sum += counterSet.getValue(key);
			}
		}
		return sum;
	}
}

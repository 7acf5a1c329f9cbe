package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Metric source counting the keys of a counter set metric.
 */
public class CounterSetKeyCountMetricSource implements IMetricSource {

	private static final long serialVersionUID = 1L;

	/** Position of the counter set metric. */
	private final int offset;

	/** Constructor. */
	public CounterSetKeyCountMetricSource(int offset) {
		this.offset = offset;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int offset, MetricDirectorySchema schema) {
		// the position of the input is given at construction
	}

	/** {@inheritDoc} */
	@Override
	public Object computeValue(Object[] values, Object indexValue) {
		// Null or any other non-counter-set value gives 0.0.
		if (!(values[offset] instanceof CounterSet)) {
			return 0.0;
		}
		// Only distinct keys are counted, not their counts: a set {a:3, b:1} gives 2.0.
		return (double) ((CounterSet<?>) values[offset]).getKeys().size();
	}
}

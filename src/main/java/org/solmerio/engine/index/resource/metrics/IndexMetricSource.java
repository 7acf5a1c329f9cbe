package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;

/**
 * Metric source reading the value from a partition of the metrics index (named like the metric).
 */
public class IndexMetricSource implements IMetricSource {

	private static final long serialVersionUID = 1L;

	/** The partition of the metrics index. */
	private final String metricPartition;

	/** The value type of the metric. */
	private EMetricValueType valueType;

	/** Constructor. */
	public IndexMetricSource(String metricPartition) {
		this.metricPartition = metricPartition;
	}

	/** Returns the partition of the metrics index. */
	public String getMetricPartition() {
		return metricPartition;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int offset, MetricDirectorySchema schema) {
		// init must run before computeValue, because valueType stays null until this line runs.
		valueType = schema.getEntry(offset).getValueType();
	}

	/** {@inheritDoc} Missing values give the default value of the metric type; numbers are made doubles. */
	@Override
	public Object computeValue(Object[] values, Object indexValue) {
		if (indexValue == null) {
			// A missing index value gives the type's default rather than null.
			return valueType.getDefaultValue();
		}
		if (valueType == EMetricValueType.NUMERIC && indexValue instanceof Number) {
			// Numeric metrics always come back as Double, so an Integer 5 becomes 5.0.
			return ((Number) indexValue).doubleValue();
		}
		return indexValue;
	}
}

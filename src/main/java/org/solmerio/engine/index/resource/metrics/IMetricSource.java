package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MetricDirectorySchema;

/**
 * Computes the value of one metric of the metric schema for an element, either from the metrics index or from the
 * values of other metrics (with lower positions in the schema).
 */
public interface IMetricSource extends Serializable {

	/** Initializes the source with its position in the schema. */
	void init(int offset, MetricDirectorySchema schema) throws SolmeRioException;

	/**
	 * Returns the value for an element.
	 *
	 * @param values
	 *            the values of the element's metrics; those at lower positions are already computed.
	 * @param indexValue
	 *            the value stored in the metrics index for the element (only for sources reading the index, may be
	 *            null).
	 */
	Object computeValue(Object[] values, Object indexValue);

	/** Returns the numeric value of a metric value (0 for null or non-numbers). */
	static double toDouble(Object value) {
		// Any Number subtype is converted, so a Long 7 gives 7.0.
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// Null fails the instanceof test and also gives 0, as do assessments and counter sets.
		return 0;
	}
}

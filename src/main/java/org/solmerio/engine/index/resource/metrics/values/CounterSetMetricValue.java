/*
 * Wraps an optional serializable counter set and reports the counter-set value type. Display and
 * parseable text come unchanged from the base class, which uses the value's toString, or the
 * fallback text when the value is absent.
 */
package org.solmerio.engine.index.resource.metrics.values;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Wraps counter sets to make their display text consistent.
 */
public class CounterSetMetricValue extends MetricValueBase<Serializable> {

	/** Constructor. */
	public CounterSetMetricValue(MetricDirectorySchemaEntry schemaEntry, Optional<Serializable> value) {
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.COUNTER_SET;
	}
}

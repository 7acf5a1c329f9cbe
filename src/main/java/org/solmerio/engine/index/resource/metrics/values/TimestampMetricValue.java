/*
 * Wraps an optional long timestamp and reports the timestamp value type. It keeps the base class's
 * text conversion, so the display text is the raw number, not a formatted date.
 */
package org.solmerio.engine.index.resource.metrics.values;

import java.util.Optional;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Wraps timestamps to make their display text consistent.
 */
public class TimestampMetricValue extends MetricValueBase<Long> {

	/** Constructor. */
	public TimestampMetricValue(MetricDirectorySchemaEntry schemaEntry, Optional<Long> value) {
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.TIMESTAMP;
	}

}

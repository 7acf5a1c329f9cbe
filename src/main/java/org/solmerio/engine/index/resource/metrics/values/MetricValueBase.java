package org.solmerio.engine.index.resource.metrics.values;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class to store metric values along with there schema for creating
 * display text.
 */
public abstract class MetricValueBase<T extends Serializable> implements IMetricValue<T> {

	/** The schema that belongs to the underlying metric. */
	private final MetricDirectorySchemaEntry schemaEntry;
	/** The actual value this class wraps into an optional. */
	private final Optional<T> value;

	/** Constructor. */
	public MetricValueBase(MetricDirectorySchemaEntry schemaEntry, Optional<T> value) {
		this.schemaEntry = schemaEntry;
		this.value = value;
	}

	/** Creates a metric value for the given schema and the provided optional value. */
	public static IMetricValue<?> create(MetricDirectorySchemaEntry schemaEntry, Optional<?> value) {
		CCSMAssert.isNotNull(schemaEntry);
		CCSMAssert.isNotNull(value);
		// The casts are unchecked; a value whose runtime type does not match the schema's value
		// type fails only when it is later read.
		switch (schemaEntry.getValueType()) {
		case NUMERIC:
			return new NumericMetricValue(schemaEntry, (Optional<Double>) value);
		case ASSESSMENT:
			return new AssessmentMetricValue(schemaEntry, (Optional<Assessment>) value);
		case TIMESTAMP:
			return new TimestampMetricValue(schemaEntry, (Optional<Long>) value);
		case COUNTER_SET:
			return new CounterSetMetricValue(schemaEntry, (Optional<Serializable>) value);
		default:
			throw new IllegalArgumentException("Unexpected value type: " + schemaEntry.getValueType());
		}
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<T> get() {
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public T getRaw() {
		// Throws NoSuchElementException when the value is absent, so callers must check
		// isValuePresent first.
		return value.get();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isValuePresent() {
		return value.isPresent();
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText() {
		// Missing values are shown as the empty string unless a subclass overrides the
		// one-argument variant.
		return toDisplayText("");
	}

	/** {@inheritDoc} */
	@Override
	public String toParseableString() {
		return toParseableString("");
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText(String textForNullValue) {
		return value.map(value -> value.toString()).orElse(textForNullValue);
	}

	/** {@inheritDoc} */
	@Override
	public String toParseableString(String textForNullValue) {
		// Parseable text is plain toString in every subclass, so display formatting such as number
		// rounding never reaches persisted text.
		return value.map(value -> value.toString()).orElse(textForNullValue);
	}

}

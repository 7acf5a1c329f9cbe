package org.solmerio.engine.index.resource.metrics.values;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Interface for all metrics values that provides some consistent representation.
 */
public interface IMetricValue<T extends Serializable> {

	/** Returns the schema entry of the metric this value belongs to. */
	public MetricDirectorySchemaEntry getSchemaEntry();

	/** Returns the type of the underlying value. */
	public EMetricValueType getValueType();

	/** Returns the wrapped optional. */
	Optional<T> get();

	/**
	 * Returns the raw value implicitly assuming that it is present. If this is
	 * checked before, prefer this implementation. Otherwise use
	 * {@link #get()} or {@link #isValuePresent()}.
	 */
	T getRaw();

	/** Returns true iff the metric value is present. */
	boolean isValuePresent();

	/**
	 * Returns a consistent display text. For missing values the text will be
	 * empty.
	 */
	String toDisplayText();

	/** Similar to {@link #toDisplayText()}. */
	String toDisplayText(String string);

	/**
	 * Returns a consistent display text that can also be understood by
	 * persistent representations. For missing values the text will be empty.
	 */
	String toParseableString();

	/** Similar to {@link #toParseableString()}. */
	String toParseableString(String string);

}

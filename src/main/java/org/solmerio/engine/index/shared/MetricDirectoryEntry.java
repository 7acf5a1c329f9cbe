package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The metric values of one element (file or directory). The values are
 * positioned as described by a {@link MetricDirectorySchema}. Containers may
 * also store the values of their direct children.
 */
public class MetricDirectoryEntry implements Serializable, Comparable<MetricDirectoryEntry> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the element. */
	private final String uniformPath;

	/** The values. */
	private Object[] values;

	/** The values of the children by uniform path (null if none). */
	private Map<String, Object[]> childMetrics;

	/** Constructor with the given values. */
	public MetricDirectoryEntry(String uniformPath, Object[] values) {
		this.uniformPath = uniformPath;
		// The array is kept, not copied, so later writes by the caller show up in this entry.
		this.values = values;
	}

	/** Constructor with the given number of (null) values. */
	public MetricDirectoryEntry(String uniformPath, int size) {
		// All values start as null, so isIncomplete is true until every position is filled.
		this(uniformPath, new Object[size]);
	}

	/** Constructor with the default values of the given schema. */
	public MetricDirectoryEntry(String uniformPath, MetricDirectorySchema schema) {
		this(uniformPath, schema.size());
		// Position i gets the default of schema entry i, for example 0.0 for a numeric metric, so
		// a fresh entry is complete.
		for (int i = 0; i < values.length; ++i) {
			values[i] = schema.getEntry(i).getValueType().getDefaultValue();
		}
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the values (not copied). */
	public Object[] getValues() {
		return values;
	}

	/** Replaces the values. */
	public void setValues(Object[] values) {
		this.values = values;
	}

	/** Returns the value at the given position. */
	public Object getValue(int position) {
		return values[position];
	}

	/** Sets the value at the given position. */
	public void setValue(int position, double value) {
		// Only doubles can be set here. They are boxed to Double, which getDoubleValue reads back.
		values[position] = value;
	}

	/** Returns the value at the position or the default if missing (out of range or null). */
	public Object getValueOrDefault(int position, Object defaultValue) {
		// A negative position, a position past the end or a null value gives the default instead
		// of an exception.
		if (position < 0 || position >= values.length || values[position] == null) {
			return defaultValue;
		}
		return values[position];
	}

	/** Returns the numeric value at the given position (null if there is none). */
	public Double getDoubleValue(int position) {
		Object value = getValue(position);
		if (value == null) {
			return null;
		}
		// Any Number is accepted. A non-numeric value such as an Assessment throws
		// ClassCastException.
		return ((Number) value).doubleValue();
	}

	/**
	 * Returns whether the values do not match the schema completely, i.e. some
	 * value is missing.
	 */
	public boolean isIncomplete() {
		for (Object value : values) {
			if (value == null) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether child values are stored. */
	public boolean hasChildren() {
		// A map created by getChildMetricsMap but left empty counts as having no children.
		return childMetrics != null && !childMetrics.isEmpty();
	}

	/** Returns the child values by uniform path (never null). */
	public Map<String, Object[]> getChildMetricsMap() {
		// The map is created on first use, so entries without children carry none.
		if (childMetrics == null) {
			childMetrics = new HashMap<>();
		}
		return childMetrics;
	}

	/** Stores the values of the child with the given uniform path. */
	public void setChildMetrics(String childUniformPath, Object[] childValues) {
		getChildMetricsMap().put(childUniformPath, childValues);
	}

	/** Orders entries by uniform path. */
	@Override
	public int compareTo(MetricDirectoryEntry other) {
		return uniformPath.compareTo(other.uniformPath);
	}

	/** Stores the values of the given child, replacing existing ones. */
	public void insertOrUpdateChild(MetricDirectoryEntry child) {
		// The child's array is stored without copying, so both entries share it.
		setChildMetrics(child.getUniformPath(), child.getValues());
	}
}

package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.EnumSet;

/** Describes one metric (one column) of a {@link MetricDirectorySchema}. */
public class MetricDirectorySchemaEntry implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** How values of child elements are combined into the value of a container. */
	public enum EAggregation {

		/** Values are summed up. */
		SUM,

		/** The maximum is used. */
		MAX,

		/** Counter sets are united (counts summed per key). */
		UNION
	}

	/** The display name. */
	private final String name;

	/** The description. */
	private final String description;

	/** The aggregation. */
	private final EAggregation aggregation;

	/** The value type. */
	private final EMetricValueType valueType;

	/** The properties. */
	private final EnumSet<EMetricProperty> properties;

	/** Constructor. */
	public MetricDirectorySchemaEntry(String name, String description, EAggregation aggregation,
			EMetricValueType valueType, EnumSet<EMetricProperty> properties) {
		this.name = name;
		this.description = description;
		// The aggregation may be null, meaning no aggregation. It is not checked against the value
		// type here.
		this.aggregation = aggregation;
		this.valueType = valueType;
		// The properties are copied into a new set, so later changes to the passed set do not
		// reach this entry. A null set throws here.
		this.properties = EnumSet.noneOf(EMetricProperty.class);
		this.properties.addAll(properties);
	}

	/** Returns the display name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the aggregation. */
	public EAggregation getAggregation() {
		return aggregation;
	}

	/** Returns the value type. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/** Returns whether the metric has the given property. */
	public boolean hasProperty(EMetricProperty property) {
		return properties.contains(property);
	}

	/** Returns a copy of the properties. */
	public EnumSet<EMetricProperty> getProperties() {
		// A copy is returned, so callers cannot change the properties of this entry.
		return EnumSet.copyOf(properties);
	}
}

package com.melnevo.service.metrics.assessment;

import com.melnevo.index.metrics.assessment.ETrend;

import java.util.EnumSet;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Java representation of a metric assessment for a metric.
 */
public class MetricAssessment {

	/** Metric name. */
	private final String name;

	/** Display name of the metric. Equal to the name if there is no threshold. */
	private final String displayName;

	/** Metric description */
	private final String description;

	/** Raw metric value. Will be null if not valid. */
	private final Object value;

	/** Metric value as string. Will be null if there is no value. */
	private final String stringValue;

	/** Human-readable metric value. Will be null if not valid. */
	private final String formattedTextValue;

	/**
	 * The subPath under which the metric was found, if any. Might be null for metric definitions that do not specify
	 * a sub path.
	 */
	private final String subPath;

	/** Metric type */
	private final EMetricValueType valueType;

	/** Rating. */
	private final ETrafficLightColor rating;

	/** Trend indicator. */
	private final ETrend trend;

	/** Trend delta. Will be null if there is no reference value. */
	private final String trendDelta;

	/**
	 * Returns the deviation from the threshold for this metric.
	 * <ul>
	 *     <li> A value of -1.23 means, the metric is placed 123% below the given threshold. </li>
	 *     <li> A value of +1.23 means, the metric is placed 123% above the given threshold. </li>
	 * </ul>
	 * It will be null if there is no reference value.
	 */
	private final Double deviationFromThreshold;

	/** Metric properties */
	private final EnumSet<EMetricProperty> properties;

	/** Metric aggregation */
	private final MetricDirectorySchemaEntry.EAggregation aggregation;

	/** Whether this metric is available in the project. */
	private final boolean availableInProject;

	/** Metric threshold. */
	private final EvaluatedMetricThreshold metricThresholds;

	/** Constructor */
	public MetricAssessment(IMetricValue<?> value,
			ETrafficLightColor rating,
			Double deviationFromThreshold,
			ETrend trend,
			String trendDelta,
			EvaluatedMetricThreshold metricThreshold) {
		// The schema entry is taken from the value itself, so value must not be null here.
		this(value.getSchemaEntry(), value, rating, deviationFromThreshold, trend, trendDelta, metricThreshold);
	}

	/** Constructor */
	public MetricAssessment(MetricDirectorySchemaEntry schemaEntry,
			IMetricValue<?> value,
			ETrafficLightColor rating,
			Double deviationFromThreshold,
			ETrend trend,
			String trendDelta,
			EvaluatedMetricThreshold metricThreshold) {

		// This path always marks the metric as available in the project. The literal text "null"
		// is passed as the rendering fallback for both the parseable and display strings.
		this(schemaEntry.getName(), schemaEntry.getDescription(), schemaEntry.getValueType(),
				schemaEntry.getAggregation(), schemaEntry.getProperties(),
				value.get(), value.toParseableString("null"), value.toDisplayText("null"),
				deviationFromThreshold, trend, rating, trendDelta, true, metricThreshold);
	}

	/** Constructor */
	public MetricAssessment(String metricName,
			String description, EMetricValueType valueType,
			MetricDirectorySchemaEntry.EAggregation aggregation,
			EnumSet<EMetricProperty> properties,
			Optional<?> value,
			String stringValue,
			String formattedTextValue,
			Double deviationFromThreshold,
			ETrend trend,
			ETrafficLightColor rating,
			String trendDelta,
			boolean availableInProject,
			EvaluatedMetricThreshold metricThreshold) {

		this.name = metricName;
		// With a threshold, the display name comes from the threshold. Without one, it falls back
		// to the metric name.
		this.displayName = getMetricDisplayName(metricName, metricThreshold);
		this.description = description;
		this.valueType = valueType;
		this.aggregation = aggregation;
		// The set is stored without copying, and getProperties returns the same instance, so
		// changes to it by the caller or a getter user alter this assessment.
		this.properties = properties;
		// value must be a non-null Optional. An empty Optional is stored as null, so getValue
		// returns null when there is no value.
		this.value = value.orElse(null);
		this.stringValue = stringValue;
		this.formattedTextValue = formattedTextValue;
		this.deviationFromThreshold = deviationFromThreshold;
		this.trend = trend;
		this.rating = rating;
		this.trendDelta = trendDelta;
		this.availableInProject = availableInProject;
		this.metricThresholds = metricThreshold;
		// subPath is derived only from the threshold. Without a threshold, it stays null even if
		// the metric has a path elsewhere.
		this.subPath = metricThreshold == null ? null : metricThreshold.getSubPath();
	}

	/**
	 * This accepts the base threshold type, so any threshold kind can supply the display name. A
	 * null threshold returns metricName unchanged.
	 */
	private static String getMetricDisplayName(String metricName, MetricThresholdBase metricThreshold) {
		if (metricThreshold == null) {
			return metricName;
		}

		return metricThreshold.getDisplayName();
	}

	/** Returns the rating of the metric. */
	public ETrafficLightColor getRating() {
		return rating;
	}

	/** Returns the metric's value type. */
	public EMetricValueType getType() {
		return valueType;
	}

	/** Returns the raw value of the metric. */
	public Object getValue() {
		return value;
	}

	/** Returns the formatted value of the metric. */
	public String getFormattedTextValue() {
		return formattedTextValue;
	}

	/** Returns the value as string. Will be null if there is no value. */
	public String getStringValue() {
		return stringValue;
	}

	/** Returns the metric's name. */
	public String getName() {
		return name;
	}

	/** Returns the metric's name. */
	public String getMetricName() {
		// This is an alias of getName and always returns the same value.
		return getName();
	}

	/** Returns the metric's display name. <br/> If the {@link MetricAssessment} has no threshold available, this is equal to the name. */
	public String getDisplayName() {
		return displayName;
	}

	/** Returns the metric's aggregation. */
	public MetricDirectorySchemaEntry.EAggregation getAggregation() {
		return aggregation;
	}

	/** Returns the metric's description. */
	public String getDescription() {
		return description;
	}

	/** Returns the metric's properties. */
	public EnumSet<EMetricProperty> getProperties() {
		return properties;
	}

	/**
	 * Returns the delta between the current metric value and the last assessed metric of the reference branch (if
	 * any reference given). Will be null if there is no reference value.
	 */
	public String getTrendDelta() {
		return trendDelta;
	}

	/** Whether this metric is available in the project. */
	public boolean isAvailableInProject() {
		return availableInProject;
	}

	/** Returns the metric's value type. */
	public EMetricValueType getValueType() {
		// This is the same field as getType. Both getters must keep returning the same value.
		return valueType;
	}

	/** Returns the trend. */
	public ETrend getTrend() {
		return trend;
	}

	/** Returns the metric threshold. */
	public EvaluatedMetricThreshold getMetricThreshold() {
		// This is the threshold passed to the constructor and may be null. In that case,
		// displayName equals name and subPath is null.
		return metricThresholds;
	}

	/** Returns the subPath. Might be null for metric definitions that do not specify a sub-path. */
	public String getSubPath() {
		return subPath;
	}

	/**
	 * Returns the deltaToThreshold for this metric.
	 * <ul>
	 *     <li> A value of -1.23 means, the metric is placed 123% below the given threshold. </li>
	 *     <li> A value of +1.23 means, the metric is placed 123% above the given threshold. </li>
	 * </ul>
	 * Will be null if there is no reference value.
	 */
	public Double getDeviationFromThreshold() {
		return deviationFromThreshold;
	}
}

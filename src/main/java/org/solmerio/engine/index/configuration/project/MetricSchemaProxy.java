package org.solmerio.engine.index.configuration.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.assessment.RangeBasedAssessorBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.resource.metrics.CounterSetKeyCountMetricSource;
import org.solmerio.engine.index.resource.metrics.CounterSetValueCountMetricSource;
import org.solmerio.engine.index.resource.metrics.DivisionMetricSource;
import org.solmerio.engine.index.resource.metrics.DoubleAssessorMetricSource;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.NormalizationMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Proxy for interacting with the {@link MetricDirectorySchema}. Offers methods
 * for adding metrics and a factory for necessary {@link IMetricSource}s.
 * <p>
 * The collected schema and sources can be stored in a
 * {@link MetricSchemaIndex} via {@link #persistTo(MetricSchemaIndex)}.
 */
public class MetricSchemaProxy {

	/** ID of the underlying project. */
	private final String projectId;

	/** The wrapped schema. */
	private final MetricDirectorySchema metricDirectorySchema = new MetricDirectorySchema();

	/** The matching sources, in matching sequence. */
	private final List<IMetricSource> metricSources = new ArrayList<>();

	/** Map from metric name to schema offset. */
	private final Map<String, Integer> metricNameToIndex = new HashMap<>();

	/** Constructor. */
	MetricSchemaProxy(String projectId) {
		// Used only in error messages.
		this.projectId = projectId;
	}

	/** Adds a plain numeric metric from index. */
	public void addNumericMetric(String metricName, String displayName,
			String displayDescription,
			MetricDirectorySchemaEntry.EAggregation aggregation,
			EMetricProperty... additionalProperties)
			throws ProjectConfigurationException {
		addMetric(metricName, createMetricIndexSource(metricName), displayName,
				displayDescription, EMetricValueType.NUMERIC, aggregation,
				additionalProperties);
	}

	/**
	 * Adds all required information for a new metric. The exact schema offset
	 * is attached during this call.
	 * 
	 * @throws ProjectConfigurationException
	 *             in case of a metric name clash or an unsupported
	 *             aggregation.
	 */
	public void addMetric(String metricName, IMetricSource metricSource,
			String displayName, String displayDescription,
			EMetricValueType metricValueType,
			MetricDirectorySchemaEntry.EAggregation aggregation,
			EMetricProperty... metricProperties)
			throws ProjectConfigurationException {
		// Duplicate names are rejected before any state changes. No offset is consumed and no
		// schema entry is added.
		if (metricNameToIndex.containsKey(metricName)) {
			throw new ProjectConfigurationException(
					"Metric name " + metricName + " already used in project "
							+ projectId);
		}

		// An unsupported type and aggregation pair is rejected at the same point, also before any
		// state changes.
		if (!metricValueType.supportsAggregation(aggregation)) {
			throw new ProjectConfigurationException("Metric name " + metricName
					+ " of type " + metricValueType
					+ " does not support " + aggregation
					+ " aggregation in project " + projectId);
		}

		// The offset is the number of sources added so far, so the first metric gets 0 and the
		// third gets 2. It matches the position of the schema entry added below, because both
		// lists grow by one per successful call.
		int metricOffset = metricSources.size();
		metricNameToIndex.put(metricName, metricOffset);

		// EnumSet.copyOf would throw on an empty collection, and the varargs array may be empty.
		// Starting from noneOf handles zero properties.
		EnumSet<EMetricProperty> properties = EnumSet
				.noneOf(EMetricProperty.class);
		properties.addAll(Arrays.asList(metricProperties));

		// The entry is added before init, so the schema already holds an entry at metricOffset
		// when the source initializes.
		metricDirectorySchema.addEntry(new MetricDirectorySchemaEntry(
				displayName, displayDescription, aggregation, metricValueType,
				properties));
		try {
			metricSource.init(metricOffset, metricDirectorySchema);
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}

		// The source is appended only after init succeeds.
		metricSources.add(metricSource);
	}

	/** Returns a {@link IMetricSource} to access a metric from the index. */
	public IMetricSource createMetricIndexSource(String metricName) {
		return new IndexMetricSource(metricName);
	}

	/**
	 * Returns a {@link IMetricSource} which is a division of two; the division
	 * is pre-configured with the right metric offsets. If the denominator is
	 * zero, the result is zero.
	 */
	public IMetricSource createDivisionMetricSource(String numerator,
			String denominator) throws ProjectConfigurationException {
		// A zero denominator yields 0.0.
		return createDivisionMetricSource(numerator, denominator, 0.0D);
	}

	/**
	 * Returns a {@link IMetricSource} which is a division of two; the division
	 * is pre-configured with the right metric offsets.
	 * 
	 * @param defaultValueIfDenominatorZero
	 *            if the denominator is zero, this value is used.
	 */
	public IMetricSource createDivisionMetricSource(String numeratorName,
			String denominatorName, double defaultValueIfDenominatorZero)
			throws ProjectConfigurationException {
		// Both operands must have been added before this call, so derived metrics have to be added
		// after the metrics they refer to. An unknown name raises a configuration error instead of
		// failing when the offset is unboxed.
		checkMetricName(numeratorName);
		checkMetricName(denominatorName);
		return new DivisionMetricSource(metricNameToIndex.get(numeratorName),
				metricNameToIndex.get(denominatorName),
				defaultValueIfDenominatorZero);
	}

	/**
	 * Returns a {@link IMetricSource} that applies normalization by a given
	 * factor.
	 */
	public IMetricSource createNormalizationMetricSource(String numeratorName,
			double normalizationFactor) throws ProjectConfigurationException {
		checkMetricName(numeratorName);
		return new NormalizationMetricSource(
				metricNameToIndex.get(numeratorName), normalizationFactor);
	}

	/**
	 * Creates a metric source that links to an existing metric and uses a
	 * corresponding size metric to perform the assessment and return the final
	 * (numeric) metric.
	 */
	public IMetricSource createAssessmentMetricSource(String valueMetricName,
			String sizeMetricName,
			RangeBasedAssessorBase.AssessedRange[] assessedRanges)
			throws ProjectConfigurationException {

		checkMetricName(valueMetricName);
		checkMetricName(sizeMetricName);
		// The checks above guarantee that both lookups return a value here.
		int offset = metricNameToIndex.get(valueMetricName);
		int sizeOffset = metricNameToIndex.get(sizeMetricName);
		return new DoubleAssessorMetricSource(offset, sizeOffset,
				Arrays.asList(assessedRanges));
	}

	/**
	 * Creates a metric source that extracts the keycount from a counterset
	 * metric.
	 */
	public IMetricSource createCounterSetKeySizeMetricSource(String metricName)
			throws ProjectConfigurationException {
		checkMetricName(metricName);
		return new CounterSetKeyCountMetricSource(
				metricNameToIndex.get(metricName));
	}

	/**
	 * Creates a metric source that extracts the value count with given keys
	 * from a counterset metric.
	 */
	public IMetricSource createCounterSetValueSizeMetricSource(
			String metricName, String[] keysToInclude)
			throws ProjectConfigurationException {
		checkMetricName(metricName);
		return new CounterSetValueCountMetricSource(
				metricNameToIndex.get(metricName), keysToInclude);
	}

	/**
	 * Small sanity check: Ensures the given metric is known, but does nothing
	 * beyond that. If not known, issues an exception with a proper message.
	 */
	private void checkMetricName(String metricName)
			throws ProjectConfigurationException {
		if (!metricNameToIndex.containsKey(metricName)) {
			throw new ProjectConfigurationException("Metric of name "
					+ metricName + " not found in project " + projectId);
		}
	}

	/**
	 * Stores the entire schema and matching resolving {@link IMetricSource}s
	 * in the given {@link MetricSchemaIndex}.
	 */
	void persistTo(MetricSchemaIndex metricSchemaIndex)
			throws StorageException {
		// The schema entries and the source list are stored together, so position i in both refers
		// to the same metric.
		metricSchemaIndex.setSchema(metricDirectorySchema);
		metricSchemaIndex.setMetricSources(metricSources);
	}
}

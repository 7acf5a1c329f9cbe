package com.melnevo.index.external.metrics;

import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the values of the custom external metrics in line with the content: files that were deleted lose their
 * values, files that were added and have no uploaded value yet get the default value of the metric, so that the
 * metric is defined for every file.
 */
@ASolmeRioProcessor(description = "Synchronizes the custom external metrics with the content.")
public class ExternalMetricsSynchronizer extends ContentIndexInputProcessorBase {

	/** The code metrics index. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The index containing the code metrics.")
	public MetricsIndex metricsIndex;

	/** The code metric schema index. */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "r-index", description = "The index containing the code metric schema.")
	public MetricSchemaIndex metricSchemaIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Parallel lists: the default value at index i belongs to the partition at index i.
		List<String> partitions = new ArrayList<>();
		List<Serializable> defaultValues = new ArrayList<>();
		collectExternalMetrics(partitions, defaultValues);
		// With no custom external metric registered in the schema, nothing is synchronized, and
		// deletions are not applied either.
		if (partitions.isEmpty()) {
			return null;
		}

		List<String> deletedFiles = contentDelta.getDeletedKeysAsStrings();
		if (!deletedFiles.isEmpty()) {
			// Deletions are handled before the early return below, so a delta with only deleted
			// files still removes their values.
			metricsIndex.removeEntries(deletedFiles, partitions);
		}

		List<String> addedOrChangedFiles = contentDelta.getAddedOrChangedKeysAsStrings();
		if (addedOrChangedFiles.isEmpty()) {
			return null;
		}
		for (int i = 0; i < partitions.size(); i++) {
			String partition = partitions.get(i);
			PairList<String, Serializable> missingValues = new PairList<>();
			for (String file : addedOrChangedFiles) {
				// Files that already have a value, such as one uploaded earlier, keep it; only
				// files without a value get the default. Changed files are checked as well.
				if (metricsIndex.getValue(partition, file) == null) {
					missingValues.add(file, defaultValues.get(i));
				}
			}
			if (!missingValues.isEmpty()) {
				// Written in one batch per partition and skipped when nothing is missing.
				metricsIndex.setValues(missingValues, partition);
			}
		}
		return null;
	}

	/**
	 * Collects the partitions and default values of the custom external metrics that are registered in the metric
	 * schema of the project.
	 */
	private void collectExternalMetrics(List<String> partitions, List<Serializable> defaultValues)
			throws SolmeRioException {
		List<String> registeredPartitions = new ArrayList<>();
		for (IMetricSource source : metricSchemaIndex.getMetricSources()) {
			if (source instanceof IndexMetricSource) {
				registeredPartitions.add(((IndexMetricSource) source).getMetricPartition());
			}
		}
		for (MetricSchemaChangeEntry entry : CustomExternalMetricsConfiguration.getCustomExternalMetrics()) {
			// Configured metrics that are missing from the schema are skipped, as are schema
			// sources that are not index sources.
			if (registeredPartitions.contains(entry.getMetricId())) {
				partitions.add(entry.getMetricId());
				// The default value must be Serializable, or this cast throws a
				// ClassCastException.
				defaultValues.add((Serializable) entry.getMetricDirectoryEntry().getValueType().getDefaultValue());
			}
		}
	}
}

/*
 * Looks up metric schema entries and per-path metric directory entries in the project storage's
 * metric directory index. The two static factories pick which schema the instance uses: an empty
 * prefix for code metrics, or the external process path prefix for non-code metrics. The schema,
 * storage system and logger are kept in the base class and shared by both lookup methods.
 * getDirectoryEntry opens the index at the given history version and then reads the entry for the
 * path.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implementation of {@link IMetricDataRetriever} retrieving data from the index directly
 * via resource services of melnevo.
 */
class IndexMetricDataRetriever extends MetricDataRetrieverBase {

	/**
	 * Private, so instances come only from the two factories, each of which fixes the schema that
	 * metric names are resolved against.
	 */
	private IndexMetricDataRetriever(SchemaAwareStorageSystem projectStorageSystem,
			MetricDirectorySchema metricSchema, ILogger logger) {
		super(projectStorageSystem, metricSchema, logger);
	}

	/**
	 * Creates a {@link IMetricDataRetriever} for code metrics.
	 */
	public static IMetricDataRetriever createForCodeMetrics(SchemaAwareStorageSystem projectStorageSystem,
			ILogger logger) throws StorageException {
		// The empty prefix selects the default schema, which is used for code metrics.
		MetricDirectorySchema defaultMetricSchema = ResourceServiceBase.getMetricDirectorySchema("",
				projectStorageSystem);
		return new IndexMetricDataRetriever(projectStorageSystem, defaultMetricSchema, logger);
	}

	/**
	 * Creates a {@link IMetricDataRetriever} for non-code
	 * metrics, i.e. for {@link MetricThresholdBase} instances that have
	 * {@link MetricThresholdBase#getMetricSchemaSource()} equals to
	 * {@link EMetricSchemaSource#NON_CODE_METRICS}.
	 */
	public static IMetricDataRetriever createForNonCodeMetrics(SchemaAwareStorageSystem projectStorageSystem,
			ILogger logger) throws StorageException {
		// The process path prefix selects the schema for metrics produced by external process
		// steps.
		MetricDirectorySchema nonCodeMetricSchema = ResourceServiceBase.getMetricDirectorySchema(
				ExternalProcessStepInfo.PROCESS_PATH_PREFIX, projectStorageSystem);
		return new IndexMetricDataRetriever(projectStorageSystem, nonCodeMetricSchema, logger);
	}

	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName) {
		// A position of -1 means the name is not in this schema, so the result is empty and
		// getEntry is not called.
		int valuePosition = metricSchema.getValuePosition(metricName);
		if (valuePosition == -1) {
			return Optional.empty();
		}
		return Optional.of(metricSchema.getEntry(valuePosition));
	}

	@Override
	public Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// With no history version nothing is opened and the result is empty, for example when the
		// evaluation context's current option was never set.
		if (historyAccessOption == null) {
			return Optional.empty();
		}
		// A fresh index is opened on every call, scoped to the path and history version.
		MetricDirectoryIndex directoryIndex = ResourceServiceBase.openMetricDirectoryIndex(
				uniformPath, projectStorageSystem, historyAccessOption);
		return getEntryFromIndex(directoryIndex, uniformPath);
	}

	private Optional<MetricDirectoryEntry> getEntryFromIndex(MetricDirectoryIndex index, String uniformPath)
			throws StorageException {
		MetricDirectoryEntry entry = index.getValue(uniformPath);
		// The warning is only logged for non-empty paths, so a missing entry for the root path
		// stays silent; both cases return empty.
		if (entry == null && !StringUtils.isEmpty(uniformPath)) {
			logger.warn("No entry metric directory entry found for: " + uniformPath);
		}
		return Optional.ofNullable(entry);
	}
}

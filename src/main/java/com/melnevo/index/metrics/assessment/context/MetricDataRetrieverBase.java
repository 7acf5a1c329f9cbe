/*
 * Maps metric names to value positions in a schema and reads those positions from the entries that
 * subclasses return from getDirectoryEntry. Subclasses decide how and where entries are loaded;
 * the project storage system, the schema and the logger are shared with them through the protected
 * fields.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.logging.ILogger;

/** Base class of retrievers reading values from metric directory entries laid out by a schema. */
public abstract class MetricDataRetrieverBase implements IMetricDataRetriever {

	/** The project storage system. */
	protected final SchemaAwareStorageSystem projectStorageSystem;

	/** The schema of the entries. */
	protected final MetricDirectorySchema metricSchema;

	/** The logger. */
	protected final ILogger logger;

	/** Constructor. */
	protected MetricDataRetrieverBase(SchemaAwareStorageSystem projectStorageSystem,
			MetricDirectorySchema metricSchema, ILogger logger) {
		this.projectStorageSystem = projectStorageSystem;
		this.metricSchema = metricSchema;
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName) {
		// getValuePosition returns -1 for a metric name the schema does not contain, which becomes
		// empty.
		int valuePosition = metricSchema.getValuePosition(metricName);
		if (valuePosition == -1) {
			return Optional.empty();
		}
		return Optional.of(metricSchema.getEntry(valuePosition));
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Object> getMetricValue(String metricName, String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Resolving the position first means an unknown metric never reaches getDirectoryEntry and
		// so needs no storage access.
		int valuePosition = metricSchema.getValuePosition(metricName);
		if (valuePosition == -1) {
			return Optional.empty();
		}
		// A missing entry gives empty, and an entry without a value at the position gives null,
		// which Optional.map also turns into empty, so callers cannot tell these cases apart.
		return getDirectoryEntry(uniformPath, historyAccessOption)
				.map(entry -> entry.getValueOrDefault(valuePosition, null));
	}
}

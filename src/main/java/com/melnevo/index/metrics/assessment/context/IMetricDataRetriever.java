package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Retrieves metric values and schema entries of one kind of metrics (code, non-code, issue). */
public interface IMetricDataRetriever {

	/** Returns the schema entry of the metric (empty if the metric is unknown). */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName);

	/** Returns the metric directory entry of the path at the given version (empty if there is none). */
	Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/** Returns the value of the metric for the path at the given version (empty if there is none). */
	Optional<Object> getMetricValue(String metricName, String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;
}

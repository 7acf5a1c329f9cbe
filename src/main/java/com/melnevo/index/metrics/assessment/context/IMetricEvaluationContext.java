package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Gives access to the metric data needed to assess metric thresholds for one path. */
public interface IMetricEvaluationContext {

	/** Sets the version whose values are assessed. */
	void setCurrentHistoryAccessOption(HistoryAccessOption historyAccessOption);

	/** Sets the (optional, may be null) baseline version to compute trends against. */
	void setBaselineHistoryAccessOption(HistoryAccessOption historyAccessOption);

	/** Returns the schema entry of the metric of the threshold. */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(MetricThresholdBase threshold);

	/** Returns the schema entry of the metric in the given schema source. */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName,
			EMetricSchemaSource schemaSource);

	/** Returns whether the path has a metric directory entry at the current version. */
	boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException;

	/** Returns the path the threshold is evaluated at. */
	String getThresholdPath(EvaluatedMetricThreshold threshold);

	/** Returns the path of the given sub path relative to the context path. */
	String getThresholdPath(String subPath);

	/** Returns the value of the threshold's metric at the current version. */
	Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException;

	/** Returns the value of the threshold's metric at the baseline version (empty without baseline). */
	Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException;

	/** Returns the value of the metric for the path at the given version. */
	Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath, EMetricSchemaSource schemaSource,
			HistoryAccessOption historyAccessOption) throws StorageException;
}

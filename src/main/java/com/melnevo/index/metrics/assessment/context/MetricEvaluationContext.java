package com.melnevo.index.metrics.assessment.context;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implementation of {@link IMetricEvaluationContext} that is used during metric threshold assessment.
 *
 * <p>
 * To initialize this class with all required information, the following steps have to be executed:
 * </p>
 * <ul>
 *   <li>Set the current history access option using {@link #setCurrentHistoryAccessOption(HistoryAccessOption)}.</li>
 *   <li>Set (optionally) the baseline history access option using {@link #setBaselineHistoryAccessOption(HistoryAccessOption)}.</li>
 * </ul>
 */
public class MetricEvaluationContext implements IMetricEvaluationContext {

	/**
	 * Every schema source must have a retriever after construction; getDataRetrieverBySource
	 * relies on this and never checks for null.
	 */
	private final Map<EMetricSchemaSource, IMetricDataRetriever> metricDataRetrieverBySchemaSource = new EnumMap<>(
			EMetricSchemaSource.class);

	/**
	 * The uniform path of the current directory threshold that is getting assessed.
	 */
	private String uniformPath;

	/** Holds the history access option that represents the current version. */
	private HistoryAccessOption currentHistoryAccessOption;

	/**
	 * Holds the history access option that represents the base line version. The
	 * base line version is typically the same as the branch point from which the
	 * current version was created via a branch command.
	 */
	private Optional<HistoryAccessOption> baselineHistoryAccessOption = Optional.empty();

	/**
	 * Initializes the context with the given path and the information required to retrieve metric data.
	 */
	public MetricEvaluationContext(IStorageInfo storageInfo, String uniformPath, ILogger logger)
			throws StorageException {
		// A null path is treated as the root path so later path operations need no null checks.
		this.uniformPath = StringUtils.defaultIfNull(uniformPath, "");
		initializeMetricDataRetrievers(storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem(),
				logger);
	}

	private void initializeMetricDataRetrievers(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, ILogger logger) throws StorageException {
		metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.CODE_METRICS,
				IndexMetricDataRetriever.createForCodeMetrics(projectStorageSystem, logger));
		metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.NON_CODE_METRICS,
				IndexMetricDataRetriever.createForNonCodeMetrics(projectStorageSystem, logger));
		metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.ISSUE_METRICS,
				new IssueMetricDataRetriever(projectStorageSystem, globalStorageSystem, logger));

		// Runs after registration so that adding a new schema source without a retriever fails at
		// construction instead of with a null retriever at lookup time.
		for (EMetricSchemaSource metricSchemaSource : EMetricSchemaSource.values()) {
			if (!metricDataRetrieverBySchemaSource.containsKey(metricSchemaSource)) {
				// Fail-Safe: This is a detection mechanism if somebody is adding a new MetricSchemaSource,
				// that we handle correctly here.
				throw new IllegalStateException("No data retriever for " + metricSchemaSource + " registered.");
			}
		}
	}

	/**
	 * Never returns null, as the constructor verified that every enum constant has a retriever.
	 */
	private IMetricDataRetriever getDataRetrieverBySource(EMetricSchemaSource source) {
		return metricDataRetrieverBySchemaSource.get(source);
	}

	/**
	 * Sets the current history access option. Must be called before
	 * using other methods.
	 */
	@Override
	public void setCurrentHistoryAccessOption(HistoryAccessOption historyAccessOption) {
		// The current option is required; the baseline below may be null.
		CCSMAssert.isNotNull(historyAccessOption);
		this.currentHistoryAccessOption = historyAccessOption;
	}

	/**
	 * Sets the (optional) baseline history access option. Passing
	 * <code>null</code> clears it.
	 */
	@Override
	public void setBaselineHistoryAccessOption(HistoryAccessOption historyAccessOption) {
		this.baselineHistoryAccessOption = Optional.ofNullable(historyAccessOption);
	}


	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(MetricThresholdBase threshold) {
		return getMetricDirectorySchemaEntry(threshold.getMetricName(), threshold.getMetricSchemaSource());
	}

	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName,
			EMetricSchemaSource schemaSource) {
		return getDataRetrieverBySource(schemaSource).getMetricDirectorySchemaEntry(metricName);
	}

	@Override
	public boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException {
		// The retriever is chosen from the path itself, so a path under the non-code prefix is
		// looked up in the non-code schema. If the current option was never set, the retriever
		// returns empty.
		return getDataRetrieverBySource(EMetricSchemaSource.determineFromSubPath(uniformPath))
				.getDirectoryEntry(uniformPath, currentHistoryAccessOption).isPresent();
	}

	@Override
	public String getThresholdPath(EvaluatedMetricThreshold threshold) {
		return getThresholdPath(threshold.getSubPath());
	}

	@Override
	public String getThresholdPath(String subPath) {
		return getThresholdPath(uniformPath, subPath);
	}

	/**
	 * Returns the most-specific of the given paths, i.e. if one path is contained in
	 * the other path, we return the contained one. That means for <code>a/b/</code> and
	 * <code>/a/b/c</code> we return <code>a/b/c</code>. If neither path is contained in
	 * the other path the paths get concatenated, path1/path2.
	 */
	/* package */ static String getThresholdPath(String uniformPath, String subPath) {
		// If either path is empty, the other one is returned with leading and trailing separators
		// removed; if both are empty, the result is the empty string.
		if (StringUtils.isEmpty(uniformPath) && StringUtils.isEmpty(subPath)) {
			return "";
		} else if (StringUtils.isEmpty(uniformPath)) {
			return stripPrefixAndSuffixFromPath(subPath);
		} else if (StringUtils.isEmpty(subPath)) {
			return stripPrefixAndSuffixFromPath(uniformPath);
		}

		// Separators are stripped before comparing so that "a/b/" and "/a/b" count as equal.
		uniformPath = stripPrefixAndSuffixFromPath(uniformPath);
		subPath = stripPrefixAndSuffixFromPath(subPath);
		// The prefix checks are plain string checks, so "a/bc" counts as contained in "a/b" and is
		// returned as-is instead of being concatenated. Example: "a" and "b/c" give "a/b/c".
		if (Objects.equals(uniformPath, subPath)) {
			return uniformPath;
		} else if (uniformPath.startsWith(subPath)) {
			// directory is more specific, so use that
			return uniformPath;
		} else if (subPath.startsWith(uniformPath)) {
			// subPath is more specific
			return subPath;
		} else {
			// if none of the paths is contained in the other, we concat
			return uniformPath + UniformPathUtils.SEPARATOR + subPath;
		}
	}

	private static String stripPrefixAndSuffixFromPath(String path) {
		return StringUtils.stripPrefix(StringUtils.stripSuffix(path, UniformPathUtils.SEPARATOR),
				UniformPathUtils.SEPARATOR);
	}

	@Override
	public Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		return getMetricValue(threshold, currentHistoryAccessOption);
	}

	@Override
	public Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		// Without a baseline there is nothing to compare against, so the value is empty rather
		// than an error.
		if (!baselineHistoryAccessOption.isPresent()) {
			return Optional.empty();
		}
		return getMetricValue(threshold, baselineHistoryAccessOption.get());
	}

	/**
	 * The threshold's sub path is combined with the context path before reading, so the value
	 * belongs to the most specific path.
	 */
	private Optional<Object> getMetricValue(EvaluatedMetricThreshold threshold,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return getMetricValue(threshold.getMetricName(), getThresholdPath(threshold),
				threshold.getMetricSchemaSource(), historyAccessOption);
	}

	@Override
	public Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath,
			EMetricSchemaSource schemaSource, HistoryAccessOption historyAccessOption) throws StorageException {
		return getDataRetrieverBySource(schemaSource).getMetricValue(metricName, uniformPathWithSubPath,
				historyAccessOption);
	}

}

/*
 * Answers issue-metric requests by turning a uniform path into a stored IssueMetricDescriptor and
 * running its query against the project's IssueHistoryIndex. The query runs either as a trend over
 * a time range or as a count at one timestamp. Both entry points check the path prefix and strip
 * it to find the descriptor. They also report query parse or compile failures as
 * BadRequestException. Each query gets a new GroupExpansionPreprocessor over the global storage
 * system, and the raw results are reshaped into TrendEntry lists or a one-value
 * MetricDirectoryEntry.
 */
package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility class for extracting general metric information from issue queries. */
public class IssueMetricQueryUtils {

	/** Returns the trend for the given path. */
	public static List<TrendEntry<Object[]>> getIssueMetricHistory(String uniformPath, long start, long end,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, BadRequestException {
		// The descriptor lookup throws for a malformed or unknown path before any query runs.
		IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(uniformPath, projectStorageSystem);
		return convertIssueTrend(getIssueTrend(projectStorageSystem, globalStorageSystem, metricDescriptor.getQuery(),
				start, end));
	}

	/** Returns the metric descriptor for the given uniform path. */
	private static IssueMetricDescriptor getMetricDescriptorForPath(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem) throws BadRequestException, StorageException {
		// Paths outside the issue-metric namespace are rejected as bad requests, not looked up.
		if (!IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			throw new BadRequestException("Invalid issue metric path: " + uniformPath);
		}

		// Whatever is left after the prefix and its separator is the key of the descriptor in
		// IssueMetricIndex.
		String queryPath = StringUtils.stripPrefix(uniformPath,
				IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR);
		IssueMetricIndex issueMetricIndex = projectStorageSystem.openProjectIndex(IssueMetricIndex.class, null);
		IssueMetricDescriptor metricDescriptor = issueMetricIndex.getValue(queryPath);
		// The error quotes the full uniform path, not the stripped key.
		if (metricDescriptor == null) {
			throw new BadRequestException("Unknown issue metric: " + uniformPath);
		}
		return metricDescriptor;
	}

	/** Returns the issue trend for the given query. */
	public static PairList<Long, Double> getIssueTrend(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, String queryString, long start, long end)
			throws StorageException, BadRequestException {
		IssueHistoryIndex issueHistoryIndex = projectStorageSystem
				.openProjectIndex(IssueHistoryIndex.class, null);
		try {
			// The preprocessor runs on the query tokens before evaluation, so membership
			// expressions are expanded against the global user data.
			return QueryEngine.selectTrend(issueHistoryIndex, queryString, start, end,
					getPreprocessor(globalStorageSystem));
		} catch (QueryCompilationException | QueryParsingException e) {
			// Query syntax or compile problems are the caller's fault here, so they surface as a
			// bad request carrying the parser message.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/**
	 * Converts an issue trend pair list into a list of metric trend entries.
	 */
	private static List<TrendEntry<Object[]>> convertIssueTrend(PairList<Long, Double> trend) {
		List<TrendEntry<Object[]>> result = new ArrayList<>();

		for (int i = 0; i < trend.size(); i++) {
			// Each pair keeps its Long as the first argument and wraps the Double in a one-element
			// array. For example, (1000, 5.0) becomes TrendEntry(1000, [5.0]).
			TrendEntry<Object[]> trendEntry = new TrendEntry<>(trend.getFirst(i),
					new Object[] { trend.getSecond(i) });
			result.add(trendEntry);
		}
		return result;

	}

	/** Returns the directory entry for the issue metric denoted by the path. */
	public static MetricDirectoryEntry getIssueMetricEntry(String uniformPath, long timestamp,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws BadRequestException, StorageException {
		IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(uniformPath, projectStorageSystem);
		return convertIssueValue(uniformPath,
				getIssueCount(metricDescriptor.getQuery(), timestamp, projectStorageSystem, globalStorageSystem));
	}

	/** Converts an issue value into a {@link MetricDirectoryEntry}. */
	private static MetricDirectoryEntry convertIssueValue(String uniformPath, double issueCount) {
		// The entry holds a single value slot, and slot 0 receives the issue count.
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, 1);
		entry.setValue(0, issueCount);
		return entry;
	}

	/** Returns the count for the given query. */
	private static double getIssueCount(String query, long timestamp,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws BadRequestException, StorageException {
		IssueHistoryIndex issueHistoryIndex = projectStorageSystem
				.openProjectIndex(IssueHistoryIndex.class, null);

		try {
			// The count is the number of matching ids at the timestamp, so 12 matches give 12.0.
			return QueryEngine.selectIds(issueHistoryIndex, query, timestamp, getPreprocessor(globalStorageSystem))
					.size();
		} catch (QueryCompilationException | QueryParsingException e) {
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/** Returns the preprocessor to use for queries on the {@link IssueHistoryIndex}. */
	public static IQueryPreprocessor getPreprocessor(SchemaAwareStorageSystem globalStorageSystem) {
		// A new instance on every call means that the user and group indexes, which the
		// preprocessor opens lazily and caches in its fields, are reopened for each query.
		return new GroupExpansionPreprocessor(globalStorageSystem);
	}
}

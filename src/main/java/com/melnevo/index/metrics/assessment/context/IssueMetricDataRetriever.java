/*
 * Supplies directory entries for issue metric paths by running the path's issue query through
 * IssueMetricQueryUtils against the project and global storage systems, at the timestamp of the
 * requested version or the current time. The inherited getMetricValue looks up the metric's
 * position in the issue metric schema and reads that slot from the entry built here.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** Retrieves issue metrics, i.e. the number of issues matching the query of an issue metric path. */
public class IssueMetricDataRetriever extends MetricDataRetrieverBase {

	/** The global storage system. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** Constructor. */
	public IssueMetricDataRetriever(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, ILogger logger) {
		// The schema is fixed to the issue metric schema, so the value positions used by
		// getMetricValue match the entries returned by getDirectoryEntry.
		super(projectStorageSystem, IssueMetricIndex.createMetricSchema(), logger);
		this.globalStorageSystem = globalStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// A null version, such as an unset baseline, and any path that is not an issue metric path
		// both give empty.
		if (historyAccessOption == null || !IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return Optional.empty();
		}
		try {
			return Optional.of(IssueMetricQueryUtils.getIssueMetricEntry(uniformPath,
					historyAccessOption.getTimestampOrNow(), projectStorageSystem, globalStorageSystem));
		} catch (BadRequestException e) {
			// A query that cannot be evaluated is logged and reported as having no entry instead
			// of failing the whole assessment.
			logger.warn("Could not evaluate issue metric " + uniformPath + ": " + e.getMessage());
			return Optional.empty();
		}
	}
}

package org.solmerio.engine.service.logs;

import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;

/**
 * The trigger purges old log entries from the {@link WorkerLogIndex} and the
 * {@link ServiceLogIndex} and the {@link ProjectUserActivityIndex}.
 */
public class OldLogsCleanupTrigger extends PrivilegedTriggerBase {

	/** The maximum number of log entries to keep per severity level. */
	private static final int MAX_LOG_ENTRIES_PER_SEVERITY = 250000;

	/** User activity entries older than this are purged. */
	private static final Period USER_ACTIVITY_PURGE_THRESHOLD = Period.ofYears(2);

	/** Purges the service, worker and user activity logs. */
	public void execute() throws StorageException {
		// Each index is opened through the global partition with a null argument; all three are
		// opened before any purge starts.
		ServiceLogIndex serviceLogIndex = IndexUtils
				.getGlobalPartition(rootStorageSystem).openGlobalIndex(ServiceLogIndex.class,
						null);
		WorkerLogIndex workerLogIndex = IndexUtils
				.getGlobalPartition(rootStorageSystem).openGlobalIndex(WorkerLogIndex.class,
						null);
		ProjectUserActivityIndex projectUserActivityIndex = IndexUtils
				.getGlobalPartition(rootStorageSystem)
				.openGlobalIndex(ProjectUserActivityIndex.class,
						null);

		// The same per-severity cap applies to both service and worker logs, so each keeps at most
		// 250000 entries per severity level.
		serviceLogIndex.purge(MAX_LOG_ENTRIES_PER_SEVERITY);
		workerLogIndex.purge(MAX_LOG_ENTRIES_PER_SEVERITY);
		// The cutoff is computed in UTC: now minus two years, so an entry from exactly two years
		// and one day ago is purged.
		projectUserActivityIndex.purgeEntriesOlderThan(ZonedDateTime
				.now(ZoneOffset.UTC).minus(USER_ACTIVITY_PURGE_THRESHOLD).toInstant());
	}

}

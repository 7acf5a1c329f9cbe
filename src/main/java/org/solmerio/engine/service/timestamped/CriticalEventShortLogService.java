/*
 * Lists short critical-event log entries. ShortLogServiceBase reads the min-severity and project
 * parameters and passes them to getIndex, and a DELETE request clears the whole index. The
 * returned wrapper merges the log-level lists from the minimum level upward and sorts them.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ShortCriticalEventLog;
import org.solmerio.engine.service.index.ShortServiceLog;
import org.solmerio.lib.commons.predicate.IPredicate;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/**
 * Get entries of the short critical event log.
 */
@ASolmeRioService(id = "critical-event-log", scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short critical event service log.")
public class CriticalEventShortLogService extends ShortLogServiceBase<ShortServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected FilteredLogIndexWrapperBase<? extends ShortCriticalEventLog, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		// A fresh wrapper is built for each request, because the level and project come from that
		// request.
		CriticalEventLogIndex logIndex = openGlobalIndex(CriticalEventLogIndex.class, null);

		// The wrapper constructor accepts only INFO, WARN or ERROR as the minimum level and throws
		// IllegalArgumentException otherwise.
		return new FilteredLogIndexWrapperBase<ShortCriticalEventLog, DetailedServiceLog>(logIndex, minLogLevel,
				project) {

			/** The filter does not filter anything. */
			@Override
			public IPredicate<ShortCriticalEventLog> getFilterPredicate() {
				// No project-specific predicate is built here, so the project value only decides
				// whether this predicate is consulted at all.
				return PredicateUtils.createAllContainingPredicate();
			}
		};
	}

}

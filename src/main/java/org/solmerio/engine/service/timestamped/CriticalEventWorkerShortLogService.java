/*
 * Lists short critical-event worker log entries filtered by the request's minimum level and
 * project. ShortLogServiceBase supplies both values, and the wrapper built here merges the level
 * lists, applies the worker project predicate when a project is set, and sorts the result.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.predicate.IPredicate;

/**
 * Get entries of the short critical event worker log.
 */
@ASolmeRioService(id = "critical-event-worker-log", scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short critical event worker log.")
public class CriticalEventWorkerShortLogService extends ShortLogServiceBase<ShortWorkerLog> {

	/** {@inheritDoc} */
	@Override
	protected FilteredLogIndexWrapperBase<? extends ShortWorkerLog, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		CriticalEventWorkerLogIndex logIndex = openGlobalIndex(CriticalEventWorkerLogIndex.class, null);

		// The raw LogIndexBase cast lets the worker log index be passed where
		// LogIndexBase<ShortWorkerLog, DetailedWorkerLog> is required, leaving its generic types
		// unchecked.
		FilteredLogIndexWrapperBase<ShortWorkerLog, DetailedWorkerLog> wrapper = new FilteredLogIndexWrapperBase<ShortWorkerLog, DetailedWorkerLog>(
				(LogIndexBase) logIndex, minLogLevel, project) {

			@Override
			public IPredicate<ShortWorkerLog> getFilterPredicate() {
				// The project here is the same value passed to the constructor, and the wrapper
				// consults this predicate only when that project is not null.
				return LogServiceUtils.getWorkerLogProjectFilterPredicate(project);
			}
		};

		return wrapper;
	}

}

/*
 * Opens the global worker log index and wraps it so that short worker log entries are filtered by
 * a minimum log level and a project. The predicate for the project comes from the worker log
 * project filter in LogServiceUtils.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.lib.commons.predicate.IPredicate;

/**
 * Services to access short log entries for workers.
 */

@ASolmeRioServiceDoc(description = "This service provides access to entries of the short worker log.")
public class WorkerShortLogService
		extends ShortLogServiceBase<ShortWorkerLog> {

	/** {@inheritDoc} */
	@Override
	protected FilteredLogIndexWrapperBase<? extends ShortWorkerLog, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		WorkerLogIndex logIndex = openGlobalIndex(WorkerLogIndex.class, null);

		// The index is passed as a raw LogIndexBase so that it fits the wrapper's type parameters.
		FilteredLogIndexWrapperBase<ShortWorkerLog, DetailedWorkerLog> wrapper = new FilteredLogIndexWrapperBase<ShortWorkerLog, DetailedWorkerLog>(
				(LogIndexBase) logIndex, minLogLevel, project) {

			@Override
			public IPredicate<ShortWorkerLog> getFilterPredicate() {
				// This reads the wrapper's own project field, not the method's parameter.
				return LogServiceUtils
						.getWorkerLogProjectFilterPredicate(this.project);
			}
		};
		return wrapper;
	}
}

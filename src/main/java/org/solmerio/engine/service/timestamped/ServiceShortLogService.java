/*
 * Lists short service log entries for the request's minimum level and project. ShortLogServiceBase
 * passes both values in, and the wrapper merges the level lists, filters by project and sorts the
 * result. A DELETE request clears the index.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.index.ShortServiceLog;
import org.solmerio.lib.commons.predicate.IPredicate;

/**
 * Get entries of the short service log.
 */
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short service log.")
public class ServiceShortLogService extends ShortLogServiceBase<ShortServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected FilteredLogIndexWrapperBase<? extends ShortServiceLog, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		// The global service log index is opened again for every request.
		ServiceLogIndex logIndex = openGlobalIndex(ServiceLogIndex.class, null);

		return new FilteredLogIndexWrapperBase<ShortServiceLog, DetailedServiceLog>(logIndex, minLogLevel, project) {

			@Override
			public IPredicate<ShortServiceLog> getFilterPredicate() {
				// Entries are narrowed to the requested project by this predicate only when a
				// project was given; otherwise every entry is kept.
				return LogServiceUtils.getServiceLogProjectFilterPredicate(project);
			}
		};
	}
}

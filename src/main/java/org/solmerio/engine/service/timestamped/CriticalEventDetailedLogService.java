/*
 * Returns one detailed critical-event log entry. The inherited process checks system status,
 * parses a timestamp from the request target and looks it up in the index returned here. A
 * non-numeric timestamp or a missing entry ends as ServiceNotFoundException.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.DetailedServiceLog;

/**
 * Get entries of the detailed critical event log.
 */
@ASolmeRioService(id = "detailed-critical-event-log", scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed critical event service log.")
public class CriticalEventDetailedLogService extends DetailedLogServiceBase<DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedServiceLog> getIndex() throws StorageException {
		// The index is opened on every call, and the base process calls this once per request.
		return openGlobalIndex(CriticalEventLogIndex.class, null);
	}
}

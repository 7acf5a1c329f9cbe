/*
 * Returns one detailed service log entry. The inherited process parses a timestamp from the
 * request target and loads that entry from the service log index returned here, answering
 * ServiceNotFoundException when no entry exists.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ServiceLogIndex;

/**
 * SolmeRio service to query the details of a log entry.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed service log.")
public class ServiceDetailedLogService extends DetailedLogServiceBase<DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedServiceLog> getIndex() throws StorageException {
		// The same global index class backs ServiceShortLogService, so a timestamp taken from a
		// short entry can be looked up here.
		return openGlobalIndex(ServiceLogIndex.class, null);
	}
}

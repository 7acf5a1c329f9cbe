/*
 * Serves finding churn counts through the commit-association query base class. This subclass adds
 * only two things: a read-permission check and the FindingChurnCountIndex that the base class
 * queries.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.timestamped.CommitAssociationIndexQueryServiceBase;

/**
 * Service that provides access to the finding churn counts.
 */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT, id = "finding-churn-count/")
@ASolmeRioServiceDoc(description = "This service provides access to the finding churn count.")
public class FindingChurnCountService extends CommitAssociationIndexQueryServiceBase<FindingChurnCount> {

	/** Requires read permissions. */
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws ServiceException, StorageException {
		// Every request must pass this read check before the index is opened; if the check fails,
		// no data is returned.
		getPermissions().checkRead();
	}

	/** {@inheritDoc} */
	@Override
	protected FindingChurnCountIndex getIndex() throws StorageException {
		// Opens the index with no history option, and a new one is opened each time this is
		// called.
		return openProjectIndex(FindingChurnCountIndex.class, null);
	}
}

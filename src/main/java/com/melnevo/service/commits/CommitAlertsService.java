/*
 * Exposes the project's commit alert index through the generic commit-association query base. The
 * subclass only adds a read-permission check and names which index to open.
 */
package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;

import org.solmerio.engine.index.base.ICommitAssociationIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.timestamped.CommitAssociationIndexQueryServiceBase;

/** This service provides access to the alerts. */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT, id = "commit-alerts")
@ASolmeRioServiceDoc(description = "This service provides access to the alerts.")
public class CommitAlertsService extends CommitAssociationIndexQueryServiceBase<CommitAlerts> {

	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws ServiceException, StorageException {
		// Only read access is checked, and this override reads no query parameters.
		getPermissions().checkRead();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected ICommitAssociationIndex<? extends CommitAlerts> getIndex() throws StorageException {
		// The unchecked suppression covers this generic open call, which returns the project's
		// CommitAlertIndex as the index this service reads.
		return openProjectIndex(CommitAlertIndex.class, null);
	}
}

/*
 * Handles a debug-only GET request that forces the current project back to a timestamp. It checks
 * the method and the debug permission, then builds a job for ForceRollbackTrigger from the project
 * name and the commit parsed from the request target. It hands that job to the global worker
 * index.
 */
package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Allows to force a rollback to a given timestamp.
 * 
 */
@ASolmeRioService(id = "debug-force-rollback", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "This service allows to force a rollback to a given timestamp. This should only be used for debugging and recovery operations.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Performs the rollback to the timestamp provided after the slash")
@AMelnevoServiceCriticalEvent(method = EHttpMethod.GET, message = "Forced rollback event")
public class ForceRollbackService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// Both checks run before any job is built, so a rejected request schedules nothing.
		query.checkMethod(EHttpMethod.GET);
		this.getPermissions().checkDebug();

		JobDescriptor rollbackJob = new JobDescriptor(this.getServiceInfo()
				.getProjectName(), ForceRollbackTrigger.class,
				parseCommit(query.getTarget()));

		// The rollback is only queued here; it runs later as an external job.
		openGlobalIndex(WorkerIndex.class, null).scheduleExternalJob(rollbackJob);

		// SUCCESS therefore means the job was scheduled, not that the rollback has finished.
		return SUCCESS;
	}
}

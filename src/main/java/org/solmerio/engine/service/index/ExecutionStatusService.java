/*
 * Reports the state of the index infrastructure, using the request target to choose whether to
 * return worker statuses, the scheduler summary or the job queue, all read from the global worker
 * index.
 */
package org.solmerio.engine.service.index;

import java.util.List;

import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.run.WorkerStatus;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Provides information about worker and scheduler status
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service that lists the status of different aspects of the index infrastructure.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "depends on main parameter", description = "The parameter given after "
		+ "the slash must be one of 'workers' (returns List<WorkerStatus> with worker status info), 'scheduler' (returns SchedulerStatusSummary), "
		+ "or 'queue' (returns List<JobDescriptor> with jobs currently in queue).")
public class ExecutionStatusService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// The system status permission is checked before any index is opened, so callers without
		// it learn nothing about the target.
		getPermissions().checkSystemStatus();
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);

		String target = query.getTarget();

		if ("workers".equals(target)) {
			List<WorkerStatus> workerStatusList = workerIndex.listWorkers().extractSecondList();

			for (WorkerStatus workerStatus : workerStatusList) {
				// Runtimes are computed on each status just before serialization, so the response
				// carries values for the time of the request.
				workerStatus.calculateJobRuntime();
			}

			return serializeObjectToHttp(workerStatusList, query);
		} else if ("scheduler".equals(target)) {
			return serializeObjectToHttp(workerIndex.getSchedulerStatusSummary(), query);
		} else if ("queue".equals(target)) {
			return serializeObjectToHttp(workerIndex.retrieveJobQueue(), query);
		} else {
			// Any other target, including a missing one for which target is null, gives a not
			// found error. For example, target 'jobs' gives 'No result for target jobs known.'
			throw new ServiceNotFoundException("No result for target " + target + " known.");
		}
	}
}

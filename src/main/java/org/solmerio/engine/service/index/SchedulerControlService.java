/*
 * Sends a scheduler command, taken from the request target, to the global worker index. process
 * requires admin scheduler-and-worker permission, resolves the target case-insensitively to an
 * ESchedulerCommand, stores it through setSchedulerCommand and returns SUCCESS.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ESchedulerCommand;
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
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * A service that allows to send a {@link ESchedulerCommand} to the scheduler.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to control the scheduler")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Allows to pass a command to the scheduler. The command is appended to the URL and should be one of the values from ESchedulerCommand. Note that using this service may harm the stability and data integrity of your instance.", returnValue = "the string 'success'")
public class SchedulerControlService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check comes first, so nothing is parsed or written for a caller without
		// admin rights.
		getPermissions().checkAdminSchedulerAndWorker();

		// The target is matched ignoring case, so a lowercase command name selects the constant of
		// the same name.
		ESchedulerCommand command = EnumUtils.valueOfIgnoreCase(ESchedulerCommand.class, query.getTarget());

		// An unknown target rejects the request before the worker index is touched, so no command
		// is stored.
		if (command == null) {
			throw new ServiceNotFoundException("Unsupported command: " + query.getTarget());
		}

		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		// The service only records the command and returns at once; it doesn't wait for the
		// scheduler to act on it.
		workerIndex.setSchedulerCommand(command);
		return SUCCESS;
	}

}

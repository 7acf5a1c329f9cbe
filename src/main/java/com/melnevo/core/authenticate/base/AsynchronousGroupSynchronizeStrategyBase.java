package com.melnevo.core.authenticate.base;

import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base strategy that additionally to the {@link GroupSynchronizeStrategyBase} allows a JobDescriptor to be scheduled.
 * Thus synchronizing with potentially more expensive requests, that should not block the request thread.
 */
public abstract class AsynchronousGroupSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends GroupSynchronizeStrategyBase<ServerDescription> {

	/** Query parameter name specifying the server name. */
	public static final String SERVER_NAME_PARAMETER_NAME = "server-name";

	/** Query parameter name specifying the server type. */
	public static final String SERVER_TYPE_PARAMETER_NAME = "server-type";

	/** Delimiter for composing {@link JobDescriptor} parameter. */
	public static final String DELIMITER = ":";

	public AsynchronousGroupSynchronizeStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/**
	 * Synchronizes groups which is done asynchronous.
	 * This method only creates a {@link JobDescriptor} with server name and group name and schedules an external job
	 * with the respective trigger class to be executed.
	 */
	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex, WorkerIndex workerIndex) throws StorageException, BadRequestException {
		// A missing server name fails here as a bad request before any job is scheduled.
		query.requireParameter(SERVER_NAME_PARAMETER_NAME);
		String serverName = query.getStringParameter(SERVER_NAME_PARAMETER_NAME);
		// Without a "group" parameter the job synchronizes all groups; the manual trigger
		// recognizes the same "#ALL_GROUPS#" marker.
		String groupName = Optional.ofNullable(query.getStringParameter("group")).orElse("#ALL_GROUPS#");
		// The parameter is "server:group", e.g. "corp:devs". A colon inside either name yields
		// more than two parts, and the manual trigger's split then fails its assertion.
		JobDescriptor triggerServiceJob = new JobDescriptor("##maintenance##", getTriggerClass(), null,
				serverName + DELIMITER + groupName);
		// The request returns success once the job is queued; synchronization errors surface only
		// in the trigger's log.
		workerIndex.scheduleExternalJob(triggerServiceJob);
		return SolmeRioServiceBase.SUCCESS;
	}

	/**
	 * Get the trigger class that will be used to resolve the {@link JobDescriptor}.
	 */
	protected abstract Class<? extends PrivilegedTriggerBase> getTriggerClass();
}

package com.melnevo.core.authenticate.base;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base service strategy for the various authentication tool services such as group synchronization and auto-completion.
 */
public abstract class AuthenticationToolServiceStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolStrategyBase<ServerDescription> {

	/**
	 * Subclasses choose the service; process receives all indices so each strategy can pick the
	 * ones it needs.
	 */
	public AuthenticationToolServiceStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** Processes a service request for the given query. */
	public abstract Object process(
			HttpQuery query,
			ServerOptionIndex optionIndex,
			UserGroupIndex groupIndex,
			UserIndex userIndex,
			WorkerIndex workerIndex) throws AuthenticationToolServiceException, ServiceException, StorageException;
}

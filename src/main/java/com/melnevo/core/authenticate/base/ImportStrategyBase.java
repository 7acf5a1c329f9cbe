/*
 * Handles an import request by reading one required name parameter from the query and passing it
 * to the subclass's performImport. The parameter name comes from getUserOrGroup, so the same
 * process method serves both user and group imports, and a missing parameter fails before any
 * import work starts.
 */
package com.melnevo.core.authenticate.base;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/** Common strategy for import of groups and users. */
public abstract class ImportStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	public ImportStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
						  WorkerIndex workerIndex)
			throws AuthenticationToolServiceException, ServiceException, StorageException {
		return performImport(query, groupIndex, userIndex, optionIndex, getUserOrGroupNameParameter(query));
	}

	/**
	 * @return the result of the import.
	 */
	protected abstract Object performImport(HttpQuery query, UserGroupIndex groupIndex, UserIndex userIndex,
											ServerOptionIndex optionIndex, String userName)
			throws AuthenticationToolServiceException, ServiceException, StorageException;

	/**
	 * Gets the user or group name parameter depending on {@link #getUserOrGroup()}.
	 *
	 * @throws BadRequestException iff the parameter is not set
	 */
	protected String getUserOrGroupNameParameter(HttpQuery query) throws BadRequestException {
		String userOrGroup = getUserOrGroup();
		// requireParameter runs first so that an absent parameter raises BadRequestException
		// before its value is read and handed on as the name to import.
		query.requireParameter(userOrGroup);
		return query.getStringParameter(userOrGroup);
	}

	/**
	 * Returns the query parameter that holds the name; the user import subclass answers "user" and
	 * the group import subclass answers "group".
	 */
	protected abstract String getUserOrGroup();

}

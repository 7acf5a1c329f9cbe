/*
 * Runs one admin-only HTTP request against a remote authentication server, and subclasses choose
 * only which operation runs. process checks that the caller is an admin and that server-name and
 * server-type are present, then resolves server-type to an EAuthenticationTool. It opens the
 * server option, group, user and worker indexes and asks the tool's provider, through the
 * subclass's getServiceStrategy, for a strategy bound to the named server. The strategy does the
 * work with the query and all four indexes, and the object it returns is serialized as the
 * response.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Base class for user & group auto-completion, import and synchronization. */
public abstract class AuthenticationToolServiceBase extends SolmeRioServiceBase {

	/** Parameter description for server name parameter */
	public static final String SERVER_NAME_PARAMETER_DESCRIPTION = "The name of the remote server.";
	/** Parameter description for server type parameter */
	public static final String SERVER_TYPE_PARAMETER_DESCRIPTION = "The type of the remote server (e.g. ldap or crowd).";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws InternalServiceException, ServiceException, StorageException {
		// Runs before any parameter is parsed or any index is opened, so a non-admin or incomplete
		// request fails without touching storage.
		checkPreconditions(query);
		String serverName = query.getStringParameter("server-name");
		EAuthenticationTool authenticationTool = getAuthenticationTool(
				query.getStringParameter("server-type"));

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);

		IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(authenticationTool);
		// getServiceStrategy is the only step that differs between subclasses; its
		// StorageException or BadRequestException propagates unchanged.
		AuthenticationToolServiceStrategyBase<?> serviceStrategy = getServiceStrategy(toolProvider, serverName,
				optionIndex);
		try {
			Object result = serviceStrategy.process(query, optionIndex, groupIndex, userIndex, workerIndex);
			return serializeObjectToHttp(result, query);
		} catch (AuthenticationToolServiceException e) {
			// Only AuthenticationToolServiceException is translated, and its message is embedded:
			// a message of "timeout" yields "Communication with authentication tool failed
			// (timeout)."
			String errorMessage = "Communication with authentication tool failed (" + e.getMessage() + ").";
			throw new InternalServiceException(errorMessage, e);
		}
	}

	private void checkPreconditions(HttpQuery query)
			throws ServiceException, StorageException, BadRequestException {
		// The permission check comes first, so a non-admin gets a permission error even when both
		// parameters are missing.
		getPermissions().checkAdminUsers();
		query.requireParameter("server-name");
		query.requireParameter("server-type");
	}

	private static EAuthenticationTool getAuthenticationTool(String authenticationToolName) throws BadRequestException {
		EAuthenticationTool authenticationTool = EnumUtils.valueOfIgnoreCase(EAuthenticationTool.class,
				authenticationToolName);
		// A null lookup result is reported as a bad request that echoes the rejected server-type
		// value.
		if (authenticationTool == null) {
			throw new BadRequestException("Authentication tool does not exist: " + authenticationToolName);
		}
		return authenticationTool;
	}

	/** Returns the strategy used to process the user request. */
	protected abstract AuthenticationToolServiceStrategyBase<?> getServiceStrategy(
			IAuthenticationToolProvider toolProvider, String serverName, ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException;

}

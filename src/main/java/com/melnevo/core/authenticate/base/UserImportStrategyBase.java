/*
 * Imports a single user named by the "user" query parameter and refuses names already present in
 * the user index. The subclass's importUser does the lookup on the external server and the
 * storage. When it yields no user, the request fails with InternalServiceException naming the
 * authentication tool and the server. On success the response is only the requested user name.
 */
package com.melnevo.core.authenticate.base;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/** Common strategy for import of users. */
public abstract class UserImportStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends ImportStrategyBase<ServerDescription> {

	/** Name of the GET parameter for the user. */
	public static final String USER_PARAMETER_NAME = "user";

	public UserImportStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected Object performImport(HttpQuery query, UserGroupIndex groupIndex, UserIndex userIndex,
			ServerOptionIndex optionIndex, String userName)
			throws AuthenticationToolServiceException, ServiceException, StorageException {
		// The existence check runs before importUser, so this path never overwrites a user that is
		// already in the index.
		if (userIndex.getValue(userName) != null) {
			throw new InternalServiceException("User '" + userName + "' already exists. Cannot import existing users!");
		}

		Optional<User> user = importUser(userName, userIndex, optionIndex);
		// orElseThrow is used only for its exception: the found User is discarded, and the
		// requested name is returned instead.
		user.orElseThrow(() -> new InternalServiceException("User '" + userName + "' not found on "
				+ getServer().getDescription().getAuthenticationTool() + " server: " + getServer().getName()));
		return userName;
	}

	/** Imports a user and returns it. */
	protected abstract Optional<User> importUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex)
			throws AuthenticationToolServiceException, StorageException;

	@Override
	protected String getUserOrGroup() {
		return USER_PARAMETER_NAME;
	}

}

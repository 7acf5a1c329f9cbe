package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Common strategy to synchronize users - without having external user support in SolmeRio.
 */
public abstract class UserSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	public UserSynchronizeStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
						  WorkerIndex workerIndex) throws AuthenticationToolServiceException, StorageException {
		List<User> users = getUsersForServer(userIndex);
		return synchronizeUsers(optionIndex, userIndex, users);
	}

	/**
	 * Synchronize users
	 *
	 * @param users All users to be synchronized
	 * @return List of all synchronized users.
	 */
	public List<String> synchronizeUsers(ServerOptionIndex optionIndex, UserIndex userIndex, List<User> users)
			throws AuthenticationToolServiceException, StorageException {
		List<String> synchronizedUsers = new ArrayList<>();

		for (User user : users) {
			// Users for which synchronizeUser returns empty are left out of the result without
			// failing the run.
			synchronizeUser(optionIndex, userIndex, user).ifPresent(synchronizedUsers::add);
		}
		return synchronizedUsers;
	}

	public List<User> getUsersForServer(UserIndex userIndex) throws StorageException {
		// All stored users are loaded and filtered in memory on each call.
		return CollectionUtils.filter(userIndex.getAllEntries().extractSecondList(), this::isUserIncluded);
	}

	private boolean isUserIncluded(User user) {
		String authenticator = user.getAuthenticator();
		// Users without an authenticator are never included; the prefix check makes sure the user
		// belongs to this tool before the server name is compared.
		return authenticator != null && authenticator.startsWith(getAuthenticatorIdentifier())
				&& isUserFromServer(user);
	}

	/**
	 * @param user the user
	 * @return true iff the user is imported from the server of this strategy
	 */
	protected boolean isUserFromServer(User user) {
		//TODO check exact server for a better solution.
		return user.getAuthenticator().endsWith(getServer().getName());
	}

	/** @return the updated user or {@link Optional#empty()}. */
	protected abstract Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user)
			throws AuthenticationToolServiceException, StorageException;

	/** @return the identifier for the external tool */
	protected abstract String getAuthenticatorIdentifier();
}

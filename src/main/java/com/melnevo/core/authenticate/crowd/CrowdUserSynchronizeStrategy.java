/*
 * Refreshes each local user from Crowd during a synchronization run. synchronizeUser fetches the
 * user by name, and CrowdUtils writes the Crowd data into the user index.
 * getAuthenticatorIdentifier reports CrowdAuthenticator.IDENTIFIER, the same value that fetched
 * users carry in their authenticator string.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Strategy for synchronizing users. For each user we fetch the details from the
 * Atlassian Rest API.
 */
public class CrowdUserSynchronizeStrategy extends UserSynchronizeStrategyBase<CrowdServerDescription> {

	/** Constructor. */
	public CrowdUserSynchronizeStrategy(NamedServer<CrowdServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user)
			throws AuthenticationToolServiceException, StorageException {
		Optional<User> updatedUser = CrowdUtils.updateOrImportUser(user.getUsername(), getServer(), userIndex);
		if (!updatedUser.isPresent()) {
			getLogger().warn("User was not found on server: " + user.getUsername());
			// A user missing on the server is only logged and gives an empty result. This method
			// makes no index write or other change to the local user.
			return Optional.empty();
		} else {
			// The name returned is the local user's name, not the one from the fetched Crowd
			// record.
			return Optional.of(user.getUsername());
		}
	}

	@Override
	protected String getAuthenticatorIdentifier() {
		// This is the same identifier that CrowdUtils.findUser combines with the server name for
		// the authenticator string of fetched users.
		return CrowdAuthenticator.IDENTIFIER;
	}

}

/*
 * Supplies the Crowd-specific steps of a group import as overrides of GroupImportStrategyBase:
 * finding a group, listing its members, and fetching and storing a member. Every step works
 * against the single server passed to the constructor and delegates to CrowdUtils.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/** Group import strategy via Crowd */
public class CrowdGroupImportStrategy extends GroupImportStrategyBase<CrowdServerDescription> {

	/** Constructor */
	public CrowdGroupImportStrategy(NamedServer<CrowdServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected UserGroup findGroup(String groupName) throws AuthenticationToolServiceException {
		// A group that Crowd does not know makes this throw AuthenticationToolServiceException
		// instead of returning null.
		return CrowdUtils.findGroup(groupName, getServer());
	}

	@Override
	protected Optional<User> updateOrImportUser(String userName, NamedServer<CrowdServerDescription> server,
			UserIndex userIndex, ServerOptionIndex optionIndex) throws AuthenticationToolServiceException, StorageException {
		// the optionIndex is not needed here
		return CrowdUtils.updateOrImportUser(userName, server, userIndex);
	}

	@Override
	protected ListMap<NamedServer<CrowdServerDescription>, String> getUsersInGroup(UserGroup group,
			ServerOptionIndex optionIndex)
			// the optionIndex is not needed here
			throws AuthenticationToolServiceException, InternalServiceException {
		ListMap<NamedServer<CrowdServerDescription>, String> users = new ListMap<>();
		// All members come back in one request and are filed under this strategy's own server, so
		// the map has that server as its only key. A group missing on Crowd surfaces here as
		// InternalServiceException.
		List<String> crowdUsers = CrowdUtils.getUsersInGroup(getServer().getDescription(), group);
		users.addAll(getServer(), crowdUsers);
		return users;
	}

}

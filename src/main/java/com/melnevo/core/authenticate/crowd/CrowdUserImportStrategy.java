/*
 * Import strategy whose per-user step fetches the named user from the configured Crowd server and
 * writes it into the user index. It uses the same call as the import delegate and the group
 * import.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Strategy for importing users. For each user we fetch the details from the Atlassian Rest API.
 */
public class CrowdUserImportStrategy extends UserImportStrategyBase<CrowdServerDescription> {

	/**
	 * Constructor.
	 */
	public CrowdUserImportStrategy(NamedServer<CrowdServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected Optional<User> importUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex)
			throws AuthenticationToolServiceException, StorageException {
		// The option index is ignored. An empty result means Crowd has no user with that name, and
		// in that case the index is left as it was.
		return CrowdUtils.updateOrImportUser(userName, getServer(), userIndex);
	}

}

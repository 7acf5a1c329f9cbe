/*
 * Imports or refreshes a single Crowd user by name. The fetch and the index write are delegated to
 * CrowdUtils.updateOrImportUser, which works against the server given at construction.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/** Delegate for importing users from Crowd. */
public class CrowdUserImportDelegate extends UserImportDelegateBase<CrowdServerDescription> {

	/** Constructor. */
	public CrowdUserImportDelegate(NamedServer<CrowdServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	public Optional<User> updateOrImportUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex)
			throws AuthenticationToolServiceException, StorageException {
		// The option index is not used here. An empty result means the user is not on the Crowd
		// server and nothing was written to the index.
		return CrowdUtils.updateOrImportUser(userName, getServer(), userIndex);
	}

}

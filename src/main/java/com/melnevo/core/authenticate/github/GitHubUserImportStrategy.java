/*
 * Implements the import hook of the user import strategy for one GitHub organization.
 */
package com.melnevo.core.authenticate.github;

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
 * Imports users that are members of a GitHub organization using GitHubs user API.
 */
public class GitHubUserImportStrategy extends UserImportStrategyBase<GitHubOrganizationDescription> {

	public GitHubUserImportStrategy(NamedServer<GitHubOrganizationDescription> organization, ILogger logger) {
		super(organization, logger);
	}

	@Override
	protected Optional<User> importUser(String userName, UserIndex userIndex,
			ServerOptionIndex optionIndex) throws AuthenticationToolServiceException, StorageException {
		// This also overwrites an existing user with fresh GitHub data while keeping its gravatar
		// hash, group ids and additional details; a non-member produces an empty Optional.
		return GitHubUtils.updateOrImportUser(userName, getServer(), userIndex);
	}
}

/*
 * Gives the generic user import delegate a GitHub implementation that refreshes or creates a
 * single user from the organization this delegate was built with.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Provides a method for updating or importing users from a GitHub organization.
 */
public class GitHubUserImportDelegate extends UserImportDelegateBase<GitHubOrganizationDescription> {

	/**
	 * Constructor.
	 */
	public GitHubUserImportDelegate(NamedServer<GitHubOrganizationDescription> organization, ILogger logger) {
		super(organization, logger);
	}

	@Override
	public Optional<User> updateOrImportUser(String userName, UserIndex userIndex,
			ServerOptionIndex optionIndex) throws AuthenticationToolServiceException, StorageException {
		// Returns empty when the login is not an organization member; otherwise the fetched user
		// replaces the stored one, keeping its gravatar hash, group ids and additional details.
		return GitHubUtils.updateOrImportUser(userName, getServer(), userIndex);
	}

}

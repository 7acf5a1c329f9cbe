/*
 * Adapts the generic group import to GitHub by turning a team name into a group, listing that
 * team's member logins and importing each member. Each hook calls GitHubUtils against the one
 * organization this strategy was built with, so all lookups use that server's credentials and
 * organization name.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

public class GitHubGroupImportStrategy extends GroupImportStrategyBase<GitHubOrganizationDescription> {

	/** Constructor. */
	public GitHubGroupImportStrategy(NamedServer<GitHubOrganizationDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected UserGroup findGroup(String groupName) throws AuthenticationToolServiceException {
		// Throws when the organization has no team whose name equals groupName exactly, so an
		// unknown name fails the import instead of returning null.
		return GitHubUtils.findTeam(groupName, getServer());
	}

	@Override
	protected Optional<User> updateOrImportUser(String userName,
			NamedServer<GitHubOrganizationDescription> server, UserIndex userIndex, ServerOptionIndex optionIndex)
					throws AuthenticationToolServiceException, StorageException {
		// Uses the strategy's own server rather than the server argument; a login that is not an
		// organization member yields an empty Optional and nothing is stored.
		return GitHubUtils.updateOrImportUser(userName, getServer(), userIndex);
	}

	@Override
	protected ListMap<NamedServer<GitHubOrganizationDescription>, String> getUsersInGroup(UserGroup group, ServerOptionIndex optionIndex)
			throws AuthenticationToolServiceException {
		// Every login is keyed under this strategy's single server; if the team cannot be found,
		// the list of names is empty.
		ListMap<NamedServer<GitHubOrganizationDescription>, String> users = new ListMap<>();
		List<String> gitHubUsers = GitHubUtils.getUserNamesFromGroup(getServer(), group);
		users.addAll(getServer(), gitHubUsers);
		return users;
	}
}

/*
 * Plugs GitHub organizations into group synchronization. A group counts as existing when a team of
 * that name exists in the organization, and imports go through a GitHub group import strategy.
 * Unlike the Crowd and LDAP variants, it extends the plain synchronization base and names no
 * trigger class.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.GroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.logging.ILogger;

/** Synchronizes groups that stem from teams of a GitHub organization. */
public class GitHubGroupSynchronizeStrategy extends GroupSynchronizeStrategyBase<GitHubOrganizationDescription> {

	/** Constructor. */
	public GitHubGroupSynchronizeStrategy(NamedServer<GitHubOrganizationDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
			throws AuthenticationToolServiceException {
		// The team lookup receives the whole named server, not only its description.
		return GitHubUtils.teamExists(getServer(), group.getName());
	}

	/** {@inheritDoc} */
	@Override
	protected GroupImportStrategyBase<GitHubOrganizationDescription> createGroupImportStrategy(
			NamedServer<GitHubOrganizationDescription> server, ILogger logger) {
		return new GitHubGroupImportStrategy(server, logger);
	}
}

/*
 * Builds the GitHub implementation of each authentication service for a named organization. Every
 * factory method first resolves the organization's description through the base class's
 * getServer(optionIndex, serverName), then hands it with the logger to a GitHub-specific strategy.
 * The import strategy, the import delegate and the user synchronize strategy all end in
 * GitHubUtils.updateOrImportUser, so they share one membership check and one merge rule. Neither
 * users nor groups get auto-completion.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.EmptyAutoCompletionStrategy;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.GroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.logging.ILogger;

/** A GitHubProvider that provides instances of all GitHub services. */
public class GitHubProvider extends AuthenticationToolProviderBase<GitHubOrganizationDescription> {

	@Override
	public UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		return new GitHubUserImportStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public GroupImportStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		return new GitHubGroupImportStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		return new GitHubUserSynchronizeStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		return new GitHubGroupSynchronizeStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		return new GitHubUserImportDelegate(getServer(optionIndex, serverName), logger);
	}

	@Override
	public AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		// Uses the no-op completion strategy; the server is still resolved first, so errors from
		// its lookup still surface here.
		return new EmptyAutoCompletionStrategy<>(getServer(optionIndex, serverName), logger);
	}

	@Override
	public AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		// Groups get the same no-op completion as users.
		return new EmptyAutoCompletionStrategy<>(getServer(optionIndex, serverName), logger);
	}

	@Override
	public List<String> getServerList(ServerOptionIndex optionIndex) throws StorageException {
		// Lists the names of the organization options stored under
		// GitHubOrganizationDescription.OPTION_NAME, independent of any single server.
		return GitHubUtils.getOrganizationNames(optionIndex);
	}

	@Override
	protected EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.GITHUB;
	}

	@Override
	protected Class<GitHubOrganizationDescription> getServerDescriptionClass() {
		// Tells the base class which description type getServer loads, matching this provider's
		// type parameter.
		return GitHubOrganizationDescription.class;
	}
}

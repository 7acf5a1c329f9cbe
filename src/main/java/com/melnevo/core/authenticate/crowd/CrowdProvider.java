/*
 * Hands out the Crowd-specific strategies for user import, group import, user and group
 * synchronization, user import delegation, and user and group name auto-completion. Each factory
 * method resolves the named server through the inherited getServer and returns a new strategy
 * bound to that server. The provider also tells its base class which description class and
 * authentication tool belong to Crowd, and it lists the configured servers through CrowdUtils.
 * Both synchronize triggers create a fresh provider whenever they are asked for one.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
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

/** Authentication tool provider implementation for Atlassian Crowd. */
public class CrowdProvider extends AuthenticationToolProviderBase<CrowdServerDescription> {

	@Override
	public UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		// getServer runs before the strategy's constructor, so a StorageException or
		// BadRequestException from resolving the name leaves the method before any strategy is
		// built.
		return new CrowdUserImportStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public GroupImportStrategyBase<CrowdServerDescription> createGroupImportStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		return new CrowdGroupImportStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		return new CrowdUserSynchronizeStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		return new CrowdGroupSynchronizeStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName, ILogger logger) throws StorageException, BadRequestException {
		return new CrowdUserImportDelegate(getServer(optionIndex, serverName), logger);
	}

	@Override
	public AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		// Each auto-completion strategy is tied to one resolved server. The prefix searches it can
		// rely on are CrowdUtils.listUserNamesWithPrefix and listGroupNamesWithPrefix, which both
		// take such a server.
		return new CrowdUserAutoCompletionStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	protected Class<CrowdServerDescription> getServerDescriptionClass() {
		// Ties this provider to CrowdServerDescription, the same class that both triggers and
		// CrowdUtils.getServerDescription use.
		return CrowdServerDescription.class;
	}

	@Override
	public AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		return new CrowdGroupAutoCompletionStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	protected EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.CROWD;
	}

	@Override
	public List<String> getServerList(ServerOptionIndex optionIndex) throws StorageException {
		// This is the same list that CrowdAuthenticator.getServerNames returns, since both read it
		// through CrowdUtils.getServerNames.
		return CrowdUtils.getServerNames(optionIndex);
	}

}

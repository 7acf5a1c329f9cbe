package com.melnevo.core.authenticate.base;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;

/**
 * Base implementation for {@link IAuthenticationToolProvider} that with the help of an {@link EAuthenticationTool}
 * defines basic required implementations.
 */
public abstract class AuthenticationToolProviderBase<ServerDescription extends ServerDescriptionBase>
		implements IAuthenticationToolProvider {

	/**
	 * Get corresponding server element from option with a specific serverName.
	 */
	protected NamedServer<ServerDescription> getServer(ServerOptionIndex optionIndex, String serverName)
			throws BadRequestException, StorageException {
		// Null means no server of this tool's option matches the name; it is turned into a client
		// error rather than returned.
		NamedServer<ServerDescription> server = ServerDescriptionBase.getServer(optionIndex, getAuthenticationTool(),
				getServerDescriptionClass(), serverName);
		if (server == null) {
			throw new BadRequestException("Server does not exist: " + serverName);
		}
		return server;
	}

	/**
	 * The authentication tool.
	 */
	protected abstract EAuthenticationTool getAuthenticationTool();

	/**
	 * The specific server description class.
	 */
	protected abstract Class<ServerDescription> getServerDescriptionClass();
}

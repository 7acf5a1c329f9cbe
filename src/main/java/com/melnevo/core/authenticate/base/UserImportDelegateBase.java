package com.melnevo.core.authenticate.base;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/** User import delegate for external tools which are allowed to search users. */
public abstract class UserImportDelegateBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolStrategyBase<ServerDescription> {

	/**
	 * A delegate resolves users on a server other than the one whose groups are imported.
	 */
	public UserImportDelegateBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** Updates or imports a user. */
	public abstract Optional<User> updateOrImportUser(String userName, UserIndex userIndex,
													  ServerOptionIndex optionIndex)
			throws AuthenticationToolServiceException, StorageException;

}

package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Interface for the creation of external tool strategies.
 */
public interface IAuthenticationToolProvider {

	/** @return a user import strategy for the given server. Allows custom creation of strategies. **/
	UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex, String serverName,
													   ILogger logger) throws StorageException, BadRequestException;

	/** @return a group import strategy for the given server. Allows custom creation of strategies. **/
	GroupImportStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex, String serverName,
														 ILogger logger) throws StorageException, BadRequestException;

	/** @return a user synchronize strategy for the given server. */
	UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex, String serverName,
																 ILogger logger) throws StorageException, BadRequestException;

	/** @return a group synchronize strategy for the given server. */
	GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex, String serverName,
																   ILogger logger) throws StorageException, BadRequestException;

	/** @return a user import delegate. */
	UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName,
													   ILogger logger) throws StorageException, BadRequestException;

	/** Creates an autocompletion strategy used for user autocompletion. */
	AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex, String serverName,
																   ILogger logger) throws StorageException,
			BadRequestException;

	/** Creates an autocompletion strategy used for group autocompletion. */
	AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex, String serverName,
																	ILogger logger) throws StorageException,
			BadRequestException;

	/** @return the list of server names configured for this authentication tool. */
	List<String> getServerList(ServerOptionIndex optionIndex) throws StorageException;
}

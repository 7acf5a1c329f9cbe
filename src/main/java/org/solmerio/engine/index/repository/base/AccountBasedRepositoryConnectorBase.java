package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of repository connectors whose URL and credentials come from an account credentials server option.
 */
public abstract class AccountBasedRepositoryConnectorBase extends RepositoryConnectorBase {

	/** Name of the account credentials server option. */
	private static final String ACCOUNT_CREDENTIALS_OPTION = "account.credentials";

	/** The server option index. */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global", description = "The server option index", optional = false)
	public ServerOptionIndex optionIndex;

	/** The identifier of the account (may be null if no account is used). */
	private String accountIdentifier;

	/** Sets the account. */
	@ASolmeRioParameter(name = "auth", maxOccurrences = 1, description = "The authentication information.")
	public void setAuthenticationInformation(
			@ASolmeRioAttribute(name = "account-credentials", description = "The credentials used for this connection.") String accountIdentifier) {
		// May be null. getAccountCredentials treats null as "no account" rather than as an error.
		this.accountIdentifier = accountIdentifier;
	}

	/** Returns the account credentials, or null if no account was set. */
	protected AccountCredentialsOption getAccountCredentials() throws RepositoryException {
		// No auth block was given, so there are no credentials and callers must accept null here.
		if (accountIdentifier == null) {
			return null;
		}
		try {
			AccountCredentialsOption option = ServerOptionRegistry.getInstance().getServerMultiOption(
					ACCOUNT_CREDENTIALS_OPTION, accountIdentifier, AccountCredentialsOption.class, optionIndex);
			// An unknown account (null from the registry) and a storage failure below are both
			// reported as a missing account. Only the attached cause tells them apart.
			if (option == null) {
				throw new RepositoryException("Account '" + accountIdentifier + "' does not exist.");
			}
			return option;
		} catch (StorageException e) {
			throw new RepositoryException("Account '" + accountIdentifier + "' does not exist.", e);
		}
	}
}

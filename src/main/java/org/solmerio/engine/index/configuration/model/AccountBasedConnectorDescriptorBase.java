package org.solmerio.engine.index.configuration.model;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for account-based connectors. Supports a username-password-based
 * {@link AccountCredentials} field and validation based on that.
 */
public abstract class AccountBasedConnectorDescriptorBase extends ConnectorDescriptorBase {

	/** Identifies the account credentials. */
	@AConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/** Index for server option lookup. */
	private ServerOptionIndex serverOptionIndex;

	/** Constructor for not fully initialized instances. */
	protected AccountBasedConnectorDescriptorBase(String name, EConnectorType connectorType, String url,
			String description) {
		// The account identifier is left null by this constructor.
		super(name, connectorType, url, description);
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            The descriptor name.
	 * @param connectorType
	 *            The type descriptor.
	 * @param url
	 *            The connector url.
	 * @param description
	 *            The connector description.
	 * @param accountIdentifier
	 *            The account's identifier within the server-level option registry.
	 */
	public AccountBasedConnectorDescriptorBase(String name, EConnectorType connectorType, String url,
			String description, AccountCredentials accountIdentifier) {
		super(name, connectorType, url, description);
		this.accountIdentifier = accountIdentifier;
	}

	/**
	 * Sets the {@link ServerOptionIndex}.
	 */
	@Override
	public void init(ServerOptionIndex serverOptionIndex) {
		// getAccountCredentials passes this index to the registry lookup, so it is null until init
		// has run.
		this.serverOptionIndex = serverOptionIndex;
	}

	/**
	 * Each step throws ConnectorValidationException, so the reachability test and the account
	 * check run only on a URL that resolved and is non-empty.
	 */
	@Override
	public void validate() throws ConnectorValidationException {

		AccountCredentialsOption credentialsOption = getAccountCredentials();

		String url = credentialsOption.url;
		// Stripping runs before the emptiness check, so a URL of just "/" is rejected as empty,
		// and "host/" is tested as "host".
		if (shouldStripTrailingSlashFromUrl()) {
			url = StringUtils.stripSuffix(url, "/");
		}

		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}

		// Reachability is tested before the credentials, so an unreachable server is reported as
		// such rather than as a failed login.
		testUrlReachable(url);

		validateAccountDetails(url, credentialsOption.username, credentialsOption.password);

	}

	/**
	 * Returns the account credentials. Throws if they do not exist.
	 */
	protected AccountCredentialsOption getAccountCredentials() throws ConnectorValidationException {
		AccountCredentialsOption credentialsOption;
		try {
			// A StorageException is wrapped so that callers only ever see
			// ConnectorValidationException.
			credentialsOption = ServerOptionRegistry.getInstance().getServerMultiOption("account.credentials",
					accountIdentifier.getAccountIdentifier(), AccountCredentialsOption.class, serverOptionIndex);
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}

		if (credentialsOption == null) {
			throw new ConnectorValidationException("No such account: " + accountIdentifier);
		}
		return credentialsOption;
	}

	/**
	 * Returns whether the URL should have a potential trailing slash (/) removed in
	 * {@link #validate()}.
	 */
	protected boolean shouldStripTrailingSlashFromUrl() {
		// Subclasses override this to return true when the server needs the slash removed.
		return false;
	}

	/**
	 * Validates connection using the specified user/password pair.
	 */
	protected abstract void validateAccountDetails(String url, String user, String password)
			throws ConnectorValidationException;

	/** Tests whether the given URL is reachable. */
	protected static void testUrlReachable(String presumedUrl) throws ConnectorValidationException {
		try {
			// MalformedURLException is an IOException, so a malformed URL is also reported as
			// "Could not connect".
			URL url = new URL(presumedUrl);
			URLConnection connection = url.openConnection();
			// connect() only opens the connection; no credentials are sent by this check.
			connection.connect();
		} catch (IOException ex) {
			throw new ConnectorValidationException("Could not connect to: " + presumedUrl, ex);
		}
	}

	/**
	 * Account-based connectors keep no project data of their own.
	 */
	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) {
		// not required
	}

}

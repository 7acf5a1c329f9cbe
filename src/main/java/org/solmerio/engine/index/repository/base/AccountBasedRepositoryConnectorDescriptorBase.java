package org.solmerio.engine.index.repository.base;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for repository connector descriptors that take username and password.
 */
public abstract class AccountBasedRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

	/** The identifier of the account credentials this repository is set up with. */
	@AConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/** Path suffix URL to append to URL */
	@AConfigExposed(name = "Path suffix", description = "The suffix to append to the base URL of the repository.")
	protected String pathSuffix;

	/** Constructor */
	protected AccountBasedRepositoryConnectorDescriptorBase(String identifier, String repositoryIdentifier,
			String description, AccountCredentials accountIdentifier, String urlSuffix) {
		super(identifier, repositoryIdentifier, description);
		this.accountIdentifier = accountIdentifier;

		// A missing suffix becomes "" so getConcatenatedUrl can treat null and empty the same way.
		if (urlSuffix == null) {
			urlSuffix = "";
		}
		this.pathSuffix = urlSuffix;
	}

	/** The URL of the repository. */
	protected String url = null;

	/** The user name that is used to access the repository. */
	protected String username = null;

	/** The password for the repository access */
	protected String password = null;

	/** {@inheritDoc} */
	@Override
	public void init(ServerOptionIndex optionProvider) throws ProjectConfigurationException {
		try {
			AccountCredentialsOption option = ServerOptionRegistry.getInstance().getServerMultiOption(
					"account.credentials", accountIdentifier.getAccountIdentifier(),
					AccountCredentialsOption.class, optionProvider);
			// A registered option with an empty URL means the account does not exist or is
			// incomplete, so that case is reported separately below.
			CCSMAssert.isNotNull(option, "Expected registered option: account.credentials");
			if (StringUtils.isEmpty(option.url)) {
				throw new ProjectConfigurationException("Repository account '"
						+ accountIdentifier.getAccountIdentifier() + "' does not exist or has empty URL");
			}
			// handlePathSuffix reads and then overwrites url, so url must be set before it runs.
			this.url = option.url;
			handlePathSuffix();
			this.username = option.username;
			this.password = option.password;
		} catch (StorageException e) {
			throw new ProjectConfigurationException(
					"Error initializing account based repository from account "
							+ accountIdentifier.getAccountIdentifier() + ": " + e.getMessage(),
					e);
		}
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// Only the account identifier goes into the trigger, never the username or password.
		trigger.addBlockParameter("auth.account-credentials",
				accountIdentifier.getAccountIdentifier());
		super.setCommonParameters(trigger);
	}

	/**
	 * Handle different behavior of {@link #pathSuffix path suffix} for different VCS. By default for most VCS we append
	 * the path suffix. For all VCS where this is not handled this way, subclasses override this.
	 */
	protected void handlePathSuffix() {
		url = getConcatenatedUrl();
	}

	/** Returns the concatenated {@link #url url} of repository and {@link #pathSuffix path suffix}. */
	protected String getConcatenatedUrl() {
		if (StringUtils.isEmpty(pathSuffix)) {
			return url;
		} else {
			return StringUtils.ensureEndsWith(url, "/") + StringUtils.stripPrefix(pathSuffix, "/");
		}
	}

	/** Validates the configuration */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}

		try {
			// Only http and https URLs are probed with a real connection. Other schemes pass once
			// the URL is non-empty.
			if (StringUtils.startsWithOneOf(url, "http://", "https://")) {
				URL testUrl = new URL(url);
				URLConnection connection = testUrl.openConnection();
				connection.connect();
			}
		} catch (IOException e) {
			// Any IOException from opening or connecting is turned into a validation failure that
			// keeps the cause.
			throw new ConnectorValidationException("Could not connect to " + url + ". Reason: " + e.getMessage(), e);
		}
	}

	/** Returns the path suffix. */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryUrl() {
		return url;
	}

	/** Set {@link #accountIdentifier}. Only for testing. */
	public void setAccountIdentifierForTesting(AccountCredentials accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}
}

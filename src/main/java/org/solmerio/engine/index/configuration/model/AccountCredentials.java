package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Immutable thin wrapper for an account identifier.
 */
public class AccountCredentials {

	/** Marker prefix for automatically generated accounts. */
	public static final String GENERATE_ACCOUNT_PREFIX = "##generate-account##";

	/** The account identifier. */
	private final String accountIdentifier;

	/** Constructor. */
	public AccountCredentials(String accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/** Returns the account identifier. */
	public String getAccountIdentifier() {
		return accountIdentifier;
	}

	/** Creates an auto-generate identifier based off the given URL. */
	public static String createAutoGenerateIdentifierWithUrl(String presumedUrl) {
		// The raw URL is appended to the prefix; createOptionsFromAutoGenerateIdentifier reverses
		// this.
		return GENERATE_ACCOUNT_PREFIX + presumedUrl;
	}

	/** Tries to extract account credential options from auto-generated identifier. */
	public static AccountCredentialsOption createOptionsFromAutoGenerateIdentifier(String identifier) {
		// Identifiers without the prefix yield null. With it, only the url is set, e.g. prefix +
		// "some-url" gives url "some-url".
		if (!identifier.startsWith(GENERATE_ACCOUNT_PREFIX)) {
			return null;
		}

		AccountCredentialsOption option = new AccountCredentialsOption();
		option.url = StringUtils.stripPrefix(identifier, GENERATE_ACCOUNT_PREFIX);
		return option;
	}

	/** Creates unique identifier for given URL. */
	public static String createUniqueIdentifierFromUrl(String presumedUrl, ServerOptionIndex serverOptionIndex)
			throws StorageException {

		// The counter is appended to the base name, not to the last candidate, e.g. a URL ending
		// in "/repo" tries "repo", then "repo1", then "repo2".
		String baseName = StringUtils.getLastPart(presumedUrl, '/');

		String name = baseName;
		int counter = 1;

		AccountCredentialsOption option = null;
		do {
			option = ServerOptionRegistry.getInstance().getServerMultiOption("account.credentials", name,
					AccountCredentialsOption.class, serverOptionIndex);

			// A name is free when its stored option has no url.
			if (StringUtils.isEmpty(option.url)) {
				return name;
			}

			name = baseName + counter++;
		} while (!StringUtils.isEmpty(option.url));

		return name;
	}

	@Override
	public int hashCode() {
		// Equality and hash both depend only on the identifier string.
		return accountIdentifier.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AccountCredentials
				&& ((AccountCredentials) obj).accountIdentifier.equals(accountIdentifier);
	}
}

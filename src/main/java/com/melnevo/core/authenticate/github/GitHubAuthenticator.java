package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.ToolAuthenticatorBase;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/**
 * Authenticator of users that log in through GitHub OAuth. Such users have no password, so a
 * password login is always rejected; they are signed in by the OAuth flow instead.
 */
public class GitHubAuthenticator extends ToolAuthenticatorBase {

	/** Identifier of the authenticator, as written into the users' authenticator string. */
	public static final String IDENTIFIER = "GitHubOAuth";

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		// This value ends up in stored authenticator strings, so changing it detaches users
		// already imported under the old value.
		return IDENTIFIER;
	}

	/** Rejects every password, as GitHub users authenticate through OAuth only. */
	@Override
	public boolean authenticate(User user, String password, String authentication, ServerOptionIndex optionIndex) {
		// Returns false for every input, including an empty password, so a password login never
		// succeeds for these users.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getServerNames(ServerOptionIndex optionIndex) throws StorageException {
		// The configured organization names act as this authenticator's server names.
		return GitHubUtils.getOrganizationNames(optionIndex);
	}
}

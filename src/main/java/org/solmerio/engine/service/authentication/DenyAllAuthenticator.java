package org.solmerio.engine.service.authentication;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;

/** Authenticator that rejects every password, i.e. users that may not log in (only use access keys). */
public class DenyAllAuthenticator extends AuthenticatorBase {

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return "DenyAll";
	}

	/** {@inheritDoc} */
	@Override
	public boolean authenticate(User user, String password, String authentication, ServerOptionIndex optionIndex) {
		// Every password fails, whatever the user, parameters or options, so these users can only
		// authenticate by means other than passwords.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean allowsLogin() {
		return false;
	}
}

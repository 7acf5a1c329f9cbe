package org.solmerio.engine.service.authentication;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;

/** Authenticator that accepts any password (e.g. for test and demo users). */
public class AcceptAllAuthenticator extends AuthenticatorBase {

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return "AcceptAll";
	}

	/** {@inheritDoc} */
	@Override
	public boolean authenticate(User user, String password, String authentication, ServerOptionIndex optionIndex) {
		// Every argument is ignored; any password, including null or empty, authenticates the
		// user.
		return true;
	}
}

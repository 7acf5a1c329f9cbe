/*
 * Supplies default IUserAuthenticator behaviour for subclasses to override: password changes are
 * refused, login is allowed, and the identifier serves as the only listed name and as the display
 * name.
 */
package org.solmerio.engine.service.authentication;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class for implementing new authenticators. */
public abstract class AuthenticatorBase implements IUserAuthenticator {

	/** {@inheritDoc} */
	@Override
	public boolean canChangePassword() {
		// With false, a password-change PUT in AuthenticationService returns failure.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String generateNewAuthenticator(String newPassword) {
		// authenticator may not change password
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getAllNames(ServerOptionIndex optionIndex) throws StorageException {
		List<String> names = new ArrayList<String>();
		names.add(getAuthenticatorIdentifier());
		return names;
	}

	/** {@inheritDoc} */
	@Override
	public String getDisplayName(String authentication) {
		return getAuthenticatorIdentifier();
	}

	/** {@inheritDoc} */
	@Override
	public boolean allowsLogin() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public String sanitizeAuthenticator(String authenticationParameters) {
		// Returned unchanged, so AuthenticationManager keeps any secret in these parameters unless
		// a subclass overrides this.
		return authenticationParameters;
	}

}

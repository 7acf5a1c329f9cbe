package org.solmerio.engine.service.authentication;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/**
 * Checks passwords of users. The authenticator string of a user has the form
 * &lt;identifier&gt;[:&lt;authentication parameters&gt;], where the identifier
 * selects the authenticator and the parameters are passed to it.
 */
public interface IUserAuthenticator {

	/** Returns the identifier under which the authenticator is registered. */
	String getAuthenticatorIdentifier();

	/**
	 * Returns whether the password is correct for the user.
	 *
	 * @param authentication
	 *            the authentication parameters of the user's authenticator
	 *            string (or the identifier if there are none)
	 */
	boolean authenticate(User user, String password, String authentication, ServerOptionIndex optionIndex)
			throws StorageException;

	/** Returns whether users of this authenticator may change their password. */
	boolean canChangePassword();

	/**
	 * Returns the complete authenticator string for the new password, or null
	 * if the password cannot be changed.
	 */
	String generateNewAuthenticator(String newPassword);

	/** Returns all authenticator strings selectable for users (e.g. one per configured server). */
	List<String> getAllNames(ServerOptionIndex optionIndex) throws StorageException;

	/** Returns the name to display for the given authenticator string. */
	String getDisplayName(String authentication);

	/** Returns whether users of this authenticator may log in at all. */
	boolean allowsLogin();

	/** Removes secrets (e.g. password hashes) from the authentication parameters. */
	String sanitizeAuthenticator(String authenticationParameters);
}

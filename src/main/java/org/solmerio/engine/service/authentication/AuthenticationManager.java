package org.solmerio.engine.service.authentication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Singleton containing methods and global variables used for various
 * authentication procedures.
 */
public class AuthenticationManager {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(AuthenticationManager.class);

	/** Instance. */
	private static AuthenticationManager instance;

	/** All registered authenticator classes. */
	private final Set<Class<? extends IUserAuthenticator>> authenticatorClasses = new HashSet<>();

	/** The maps of authenticators, indexed by identifier */
	private final HashMap<String, IUserAuthenticator> authenticators = new HashMap<>();

	/** Empty package-private constructor to avoid std constructor. */
	/* package */ AuthenticationManager() {
		// do nothing
	}

	/**
	 * Gets the instance and constructs it if necessary.
	 */
	public static synchronized AuthenticationManager getInstance() {
		// Lazy creation is guarded by the synchronized method, so concurrent first calls get the
		// same instance.
		if (instance == null) {
			instance = new AuthenticationManager();
		}

		return instance;
	}

	/** Removes the instance. */
	/* package */static synchronized void destroyInstance() {
		instance = null;
	}

	/**
	 * Return a set of names for the authenticators registered.
	 *
	 * @param index
	 *            the server option index
	 * @throws StorageException
	 *             if the server option index can not be accessed
	 */
	public Set<String> getAuthenticatorNames(ServerOptionIndex index) throws StorageException {
		setupAuthenticators();

		Set<String> authNames = new HashSet<>();
		for (IUserAuthenticator authenticator : authenticators.values()) {
			authNames.addAll(authenticator.getAllNames(index));
		}
		return authNames;
	}

	/** Retrieve the authenticator name from the full string. */
	public static String getAuthenticatorName(String authentication) {
		// Limit 2 keeps any further colons in the parameter part; a string without a colon yields
		// the whole string as the name.
		String[] authenticatorParts = authentication.split(":", 2);
		return authenticatorParts[0];
	}

	/** Retrieve the instance of the authenticator. */
	public IUserAuthenticator getAuthenticator(String name) {
		setupAuthenticators();

		if (authenticators.containsKey(name)) {
			return authenticators.get(name);
		}

		return null;
	}

	/**
	 * Registers the given authenticator class.
	 */
	public void registerAuthenticator(Class<? extends IUserAuthenticator> authenticatorClass) {
		// Registration is only allowed before setupAuthenticators has filled the map, because
		// later classes would never be instantiated.
		CCSMAssert.isTrue(authenticators.isEmpty(), "This method may not be called after using it for authentication.");
		authenticatorClasses.add(authenticatorClass);
	}

	/**
	 * Authenticates a user with the given authenticator and password. If
	 * authentication is successful return the user authenticated.
	 *
	 * @param username
	 *            the username provided by the user
	 * @param password
	 *            the password provided by the user
	 * @param userIndex
	 *            the user-index, i.e. current user storage
	 * @param optionIndex
	 *            the option-index, i.e. the current server options and
	 *            configuration
	 *
	 * @return the authenticated user or null on failure
	 */
	public synchronized User authenticate(String username, String password, UserIndex userIndex,
			ServerOptionIndex optionIndex) throws StorageException {
		setupAuthenticators();

		// A user must already exist in the index; authenticators never create users here.
		User user = userIndex.getValue(username);
		if (user == null) {
			LOGGER.warn("Login failed for user '" + username + "'. No user registered with this name.");
			return null;
		}

		if (authenticate(username, password, optionIndex, user)) {
			return user;
		}
		return null;
	}

	/** Uses the given authenticator string to authenticate a user. */
	private boolean authenticate(String username, String password, ServerOptionIndex optionIndex, User user)
			throws StorageException {
		String authenticatorString = user.getAuthenticator();
		String[] authenticatorParts = authenticatorString.split(":", 2);
		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);
		if (authenticator == null) {
			LOGGER.warn("Login failed for user '" + username + "'. Malformed authenticator string: '"
					+ user.getAuthenticator() + "'.");
			return false;
		}

		// Without a parameter part the authenticator receives its own identifier as the
		// authentication value.
		String authentication = authenticatorParts[0];
		if (authenticatorParts.length == 2) {
			authentication = authenticatorParts[1];
		}

		if (!authenticator.authenticate(user, password, authentication, optionIndex)) {
			LOGGER.warn("Login failed for user '" + username + "'. Authenticator rejected password.");
			return false;
		}

		return true;
	}

	/** Instantiates the authenticators from the class objects. */
	private synchronized void setupAuthenticators() {
		// Runs only once: a non-empty map means setup already happened. If every class fails to
		// instantiate, setup is retried on each call.
		if (!authenticators.isEmpty()) {
			return;
		}

		for (Class<? extends IUserAuthenticator> authenticatorClass : authenticatorClasses) {
			try {
				// Each class needs a public no-argument constructor; failures are logged and that
				// authenticator is skipped.
				IUserAuthenticator authenticator = authenticatorClass.getConstructor().newInstance();
				// Authenticators with the same identifier overwrite each other, the last one
				// instantiated wins.
				authenticators.put(authenticator.getAuthenticatorIdentifier(), authenticator);
			} catch (Exception e) {
				LOGGER.error("Could not implement authenticator from class " + authenticatorClass, e);
			}
		}
	}

	/** Checks if the authenticator belonging to a certain identifier can be used for login. */
	public boolean authenticatorAllowsLogin(String authenticatorName) {
		IUserAuthenticator authenticator = getAuthenticator(authenticatorName);
		return authenticator != null && authenticator.allowsLogin();
	}

	/**
	 * Take a full authenticator string for an user and remove all sensitive information
	 * from it, i.e. passwords.
	 */
	public String sanitizeAuthenticator(String authenticatorString) {
		String[] authenticatorParts = authenticatorString.split(":", 2);
		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);
		// Only the parameter part is passed to the authenticator; unknown authenticators or
		// strings without parameters reduce to the bare name.
		if (authenticator != null && authenticatorParts.length >= 2) {
			return authenticatorParts[0] + ":" + authenticator.sanitizeAuthenticator(authenticatorParts[1]);
		}
		return authenticatorParts[0];
	}

}

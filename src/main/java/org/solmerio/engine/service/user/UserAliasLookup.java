package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/**
 * This class is responsible for looking up if a given user-identifier has been specified as an alias
 * for another user and resolving this.
 */
public class UserAliasLookup {

	/**
	 * Stores all users with their normalized (lowercase) username as key.
	 */
	private final Map<String, User> allUsers;
	/**
	 * Maps the normalized alias names of all users to their associated user.
	 */
	private final Map<String, User> aliasLookup;

	/**
	 * Constructor of the UserAliasLookup.
	 */
	private UserAliasLookup(Map<String, User> allUsers, Map<String, User> aliasLookup) {

		this.allUsers = allUsers;
		this.aliasLookup = aliasLookup;
	}

	/**
	 * Resolves the given aliasOrUsername.<br/> If aliasOrUsername isn't a known username or a known
	 * alias-name, it will be treated as if it contains a domain. The domain will be cut of and
	 * aliasOrUsername will again compared against all usernames and alias names (includes part before
	 * \) and the returned object for the matching username or its alias name is returned.
	 *
	 * @return The associated user or <code>null</code> if the user is unknown.
	 */
	public User resolveAliasToUser(String aliasOrUsername) {

		// check if aliasOrUsername is a username or an alias
		String normalizedAlias = normalizeUsername(aliasOrUsername);
		// Exact usernames take precedence over aliases, so an alias equal to another user's name
		// never wins.
		if (allUsers.containsKey(normalizedAlias)) {
			return allUsers.get(normalizedAlias);
		}

		if (aliasLookup.containsKey(normalizedAlias)) {
			return aliasLookup.get(normalizedAlias);
		}

		// try to cut domain from aliasOrUsername

		int indexOfBackslash = aliasOrUsername.indexOf('\\');

		// Only the text after the first backslash is kept, so "A\\B\\c" is retried as "B\\c" and
		// then "c"; each retry drops one domain level.
		if (indexOfBackslash != -1) {
			aliasOrUsername = aliasOrUsername.substring(indexOfBackslash + 1);

			// try to resubstitute with cut aliasOrUsername
			return resolveAliasToUser(aliasOrUsername);
		}

		// Names without a backslash that match nothing resolve to null.
		return null;
	}

	/**
	 * Get the given aliasOrUsername substituted with the associated username.<br/> If
	 * aliasOrUsername isn't a known username or a known alias-name, it will be treated as if it
	 * contains a domain. The domain will be cut of and aliasOrUsername will again compared against
	 * all usernames and alias names (includes part before \) and the returned object for the matching
	 * username or its alias name is returned.
	 *
	 * @return The associated username (this includes replacing potentially differing letter casings)
	 *         or aliasOrUsername if resubstitution is not possible.
	 */
	public String resolveAlias(String aliasOrUsername) {

		User resolvedUser = resolveAliasToUser(aliasOrUsername);

		if (resolvedUser != null) {
			return resolvedUser.getUsername();
		}

		return aliasOrUsername;
	}

	/**
	 * Resolves the given alias or username to an associated full name.
	 *
	 * @return The full name of the resolved user or the given alias if it is unknown.
	 */
	public String resolveAliasToFullName(String alias) {

		String resolvedAlias = resolveAlias(alias);
		// Looked up again by the resolved username; unresolved input falls through to returning
		// the input unchanged.
		User resolvedUser = allUsers.get(normalizeUsername(resolvedAlias));
		String firstAndLastName = "";

		if (resolvedUser == null) {
			firstAndLastName = resolvedAlias;
		} else {
			firstAndLastName = resolvedUser.getFullName();
		}

		return firstAndLastName;
	}

	/**
	 * @param globalStorageSystem
	 *            The {@link SchemaAwareStorageSystem} which is used to load user data.
	 *
	 * @return A new instance of an UserAliasLookup loaded with all user data.
	 */
	public static UserAliasLookup createInstance(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {

		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class, null);
		List<User> users = userIndex.getAllEntries().extractSecondList();

		Map<String, User> aliasLookup = new HashMap<>();
		Map<String, User> allUsers = new HashMap<>();

		for (User user : users) {

			// Usernames differing only in case collide, and the last user read wins.
			allUsers.put(normalizeUsername(user.getUsername()), user);

			for (String userAlias : user.getAliases()) {
				// An alias shared by several users maps to whichever of them comes last.
				aliasLookup.put(normalizeUsername(userAlias), user);
			}
		}

		return new UserAliasLookup(allUsers, aliasLookup);
	}

	/**
	 * Normalizes the given username by transforming the username to all lowercase. This normalization
	 * prevents later errors due to case insensitive filesystems or other services.
	 */
	private static String normalizeUsername(String username) {
		// Uses the default locale, so the same input may normalize differently on systems with
		// other locales.
		return username.toLowerCase();
	}

}

package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index of users (key username, value user).
 */
@AIndex(name = UserIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP })
public class UserIndex extends SerializationBasedValueIndexBase<User>
		implements
			IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "users";

	/** Constructor. */
	public UserIndex(IStore store) {
		super(store);
	}

	/** Resolve all users in the given group. */
	public List<User> getUsers(UserGroup group) throws StorageException {
		return getValues(new ArrayList<String>(group.getUserNames()));
	}

	/** {@inheritDoc} */
	@Override
	public User getValue(String key) throws StorageException {
		// Keys are lowercased on every read, write and removal so lookups are case-insensitive.
		return super.getValue(key.toLowerCase());
	}

	/** {@inheritDoc} */
	@Override
	public List<User> getValues(List<String> keys) throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys));
	}

	/** {@inheritDoc} */
	@Override
	public List<User> getValues(List<String> keys,
			boolean forceExistence) throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys), forceExistence);
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String key, User user) {
		// Blocked so a key can never differ from the user's own username.
		CCSMAssert.fail(
				"This method may not be called! Use setValue(User) instead.");
	}

	/**
	 * Clears all internal caches associated to the given username.
	 */
	private static void clearCachesForUser(String username) {
		AuthenticationRequestHandler.invalidateSessionCacheForUser(username);
	}

	/** Add the given user to the index. The Index is 'login-case-insensitive' meaning all usernames
	 * are transformed to lowercase. This prevents later errors due to case insensitive filesystems
	 * or other services. */
	public void setValue(User user) throws StorageException {
		// Goes through setValues, so the key check, cache clearing and user limit also apply to
		// single writes.
		setValues(new PairList<String, User>(
				Collections.singletonMap(user.getUsername(), user)));
	}

	/** {@inheritDoc} */
	@Override
	public void removeValue(String key) throws StorageException {
		super.removeValue(key.toLowerCase());
	}

	/** {@inheritDoc} */
	@Override
	public void setValues(PairList<String, User> values)
			throws StorageException {

		PairList<String, User> lowerCaseCopy = new PairList<>();

		for (int i = 0; i < values.size(); ++i) {
			String key = values.getFirst(i);
			String username = values.getSecond(i).getUsername();
			// A key may differ from the username only in letter case.
			CCSMAssert.isTrue(key.equalsIgnoreCase(username),
					"Key and Username must match! (Key: " + key + " Username: "
							+ username + ")");

			lowerCaseCopy.add(key.toLowerCase(), values.getSecond(i));
			// Cached sessions are dropped for every user written, before the write itself and
			// before the limit check.
			clearCachesForUser(username);
		}

		// Counts the union of written users and currently enabled users, so rewriting an enabled
		// user is not counted twice; written users count even if their authenticator does not
		// allow login.
		Set<String> users = CollectionUtils.unionSet(
				lowerCaseCopy.extractFirstList(), getEnabledUsers());
		// Exceeding the limit throws before anything is stored, so the whole batch is rejected.
		performUserLimitCheck(users.size());

		super.setValues(lowerCaseCopy);
	}

	/** {@inheritDoc} */
	@Override
	public void removeValues(List<String> keys) throws StorageException {
		super.removeValues(StringUtils.lowercaseList(keys));
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, User> getEntriesStartingWith(String key)
			throws StorageException {

		return super.getEntriesStartingWith(key.toLowerCase());
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, User> getEntriesStartingWith(List<String> keys)
			throws StorageException {

		return super.getEntriesStartingWith(StringUtils.lowercaseList(keys));
	}

	/**
	 * Checks whether the current license allows setting a user to enabled due to the exceeded user
	 * limit.
	 * 
	 * @param userCount
	 *            The number of enabled users
	 * 
	 * @throws StorageException
	 *             If the limit is reached.
	 */
	private static void performUserLimitCheck(int userCount)
			throws StorageException {
		if (LicenseManager.getInstance().isUserLimitExceeded(userCount)) {
			throw new StorageException("User limit exceeded");
		}
	}

	/**
	 * @return Set of the lowercase usernames of all enabled users in this index, determined by the
	 *         enabled state of their corresponding authenticator.
	 */
	private Set<String> getEnabledUsers() throws StorageException {
		Set<String> enabledUsers = new HashSet<>();
		List<User> users = getAllEntries().extractSecondList();
		for (User user : users) {
			// A user counts as enabled only when their authenticator currently allows login.
			if (AuthenticationManager.getInstance()
					.authenticatorAllowsLogin(AuthenticationManager.getAuthenticatorName(user.getAuthenticator()))) {
				enabledUsers.add(user.getUsername().toLowerCase());
			}
		}
		return enabledUsers;
	}

	/**
	 * @return The count of users that are currently enabled in this index.
	 */
	public int getEnabledUserCount() throws StorageException {
		return getEnabledUsers().size();
	}
}

package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.Optional;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;

/** Utility code for handling Melnevo user management. */
public class UserUtils {

	/** The property that allows overwriting an existing admin user on startup. */
	private static final String FORCE_ADMIN_CREATION_PROPERTY = "com.melnevo.dev.force-create-admin";

	/** Whether an existing admin user should be overwritten on startup. */
	private static final boolean FORCE_ADMIN_CREATION = Boolean.getBoolean(FORCE_ADMIN_CREATION_PROPERTY);

	private static final String ADMINISTRATOR_GROUP_NAME = "Administrators";

	/** The name of the default user that should be used for initial setups. */
	public static final String DEFAULT_USER_NAME = "admin";

	/** The password of the default user that should be used for initial setups. */
	public static final String DEFAULT_USER_PASSWORD = "admin";

	/**
	 * Creates the "admin" user in the provided storage, but only if no users exist or
	 * {@value #FORCE_ADMIN_CREATION_PROPERTY} was set.
	 */
	public static void createDefaultUser(SchemaAwareStorageSystem storageSystem) throws StorageException {
		UserIndex userIndex = storageSystem.openGlobalIndex(UserIndex.class, null);
		UserGroupIndex groupIndex = storageSystem.openGlobalIndex(UserGroupIndex.class, null);
		// Returns only when users already exist and the force property is off; with it set, every
		// call rewrites the admin user with the default password and only the administrator group.
		if (!userIndex.getAllKeys().isEmpty() && !FORCE_ADMIN_CREATION) {
			return;
		}

		// Stored form is the authenticator identifier, a colon, then the hashed default password.
		String authenticator = new HashedStoredPasswordAuthenticator().getAuthenticatorIdentifier() + ":" +
				HashedStoredPasswordAuthenticator.hash(DEFAULT_USER_PASSWORD);
		User user = new User(DEFAULT_USER_NAME, "Default", "Administrator", "", authenticator);
		// An existing group is reused so its other members stay; it is created with the ADMIN role
		// only when absent.
		UserGroup adminGroup = groupIndex.getValue(ADMINISTRATOR_GROUP_NAME);
		if (adminGroup == null) {
			adminGroup = new UserGroup(ERole.ADMIN, ADMINISTRATOR_GROUP_NAME);
		}
		// Membership is recorded on both sides, and both the user and the group are written below.
		adminGroup.addUser(user);
		user.addGroup(adminGroup);
		userIndex.setValue(user);
		groupIndex.put(adminGroup);
	}

	/** Creates an access token for the admin user. */
	public static void createDefaultAdminToken(SchemaAwareStorageSystem storageSystem) throws StorageException {
		AccessKeyIndex accessKeyIndex = storageSystem.openGlobalIndex(AccessKeyIndex.class, null);
		accessKeyIndex.setValue(DEFAULT_USER_NAME, DEFAULT_USER_NAME);
	}

	/**
	 * Updates a stored user but ensures to not overwrite technical details (such as groups, gravatar hash and aliases)
	 * <p>
	 * The additionalDetailsField allows specifying an additional details entry that should be removed when updating
	 * the currently stored user.
	 * </p>
	 */
	public static void updateUserInIndex(UserIndex userIndex, User user,
										 Optional<String> additionalDetailsField) throws StorageException {
		// Without a stored user the given one is written unchanged.
		User existingUser = userIndex.getValue(user.getUsername());
		if (existingUser != null) {
			// Restore technical fields from the stored user
			user.setGravatarHash(existingUser.getGravatarHash());
			user.setGroupIds(existingUser.getGroupIds());
			user.setAliases(existingUser.getAliases());
			user.setUsesGravatar(existingUser.usesGravatar());
			// Stored details are merged over the new ones, so for equal keys the stored value
			// wins; the named field is removed first, so the new user's value for it, or its
			// absence, is kept.
			HashMap<String, String> details = existingUser.getAdditionalDetailsMap();
			additionalDetailsField.ifPresent(details::remove);
			user.getAdditionalDetailsMap().putAll(details);
		}
		userIndex.setValue(user);
	}
}

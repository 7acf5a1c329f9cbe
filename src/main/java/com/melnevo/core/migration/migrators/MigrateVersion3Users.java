package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * V3: The authenticators of users are identified by the authenticator class names, so the
 * authenticator strings "ldap:server" and "crowd:server" become "LDAPAuthenticator:server" and
 * "CrowdAuthenticator:server".
 */
public class MigrateVersion3Users extends SerializedValueMigratorBase {

	/** Pairs of old and new authenticator prefixes. */
	private static final String[][] RENAMINGS = { { "ldap:", "LDAPAuthenticator:" },
			{ "crowd:", "CrowdAuthenticator:" } };

	/** Constructor. */
	public MigrateVersion3Users() {
		// The argument's meaning is defined by SerializedValueMigratorBase.
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V3;
	}

	/** Rewrites the authenticator strings of all users. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		// If no User class was ever serialized into this pool, there are no users to migrate.
		SerializedClass userClass = entityPool.findClass("org.solmerio.engine.service.shared.data.User");
		if (userClass == null) {
			return;
		}
		for (SerializedObject user : SerializedEntityUtils.findInstancesOf(userClass, entityPool)) {
			// The field holds the id of a string entity in the pool, not the string itself.
			SerializedStringObject authenticator = entityPool.getEntity((Integer) user.getFieldValue("authenticator"),
					SerializedStringObject.class);
			// Users whose authenticator does not resolve to a string entity are left unchanged.
			if (authenticator == null) {
				continue;
			}
			// At most one renaming applies, because neither new prefix starts with an old one (the
			// match is case-sensitive).
			for (String[] renaming : RENAMINGS) {
				if (authenticator.getValue().startsWith(renaming[0])) {
					// For example, "ldap:server" becomes "LDAPAuthenticator:" + "server".
					authenticator.setValue(renaming[1] + authenticator.getValue().substring(renaming[0].length()));
				}
			}
		}
	}
}

package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V13: The notification rules (store renamed to findings-notification-rules) became findings notification rules in their own package.
 */
public class MigrateVersion13NotificationRules extends ClassPrefixRenamingMigratorBase {

	/** Constructor. */
	public MigrateVersion13NotificationRules() {
		// Two old/new pairs, one for the rules container class and one for the single rule class,
		// renamed in the same run.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V13, false,
				new String[] { "com.melnevo.index.notifications.NotificationRules", "com.melnevo.index.notifications.findings.FindingsNotificationRules" },
				new String[] { "com.melnevo.index.notifications.NotificationRule", "com.melnevo.index.notifications.findings.FindingsNotificationRule" });
	}
}

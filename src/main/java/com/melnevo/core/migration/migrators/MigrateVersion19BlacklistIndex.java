package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V19: The blacklist entries moved to the shared data package (FindingBlacklistInfo), so that clients can read them.
 */
public class MigrateVersion19BlacklistIndex extends ClassPrefixRenamingMigratorBase {

	/** Constructor. */
	public MigrateVersion19BlacklistIndex() {
		// One old/new pair of fully qualified class names, moving the entry class to another
		// package.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V19, false,
				new String[] { "com.melnevo.index.blacklisting.FindingBlacklistInfo", "org.solmerio.engine.service.shared.data.FindingBlacklistInfo" });
	}
}

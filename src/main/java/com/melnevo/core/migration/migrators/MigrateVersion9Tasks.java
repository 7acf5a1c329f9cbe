package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V9: The task status CLOSED was renamed to RESOLVED.
 */
public class MigrateVersion9Tasks extends EnumConstantRenamingMigratorBase {

	/** Constructor. */
	public MigrateVersion9Tasks() {
		// The arguments are the enum class name, the old constant name and the new constant name.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V9, "org.solmerio.engine.service.shared.data.ETaskStatus", "CLOSED", "RESOLVED");
	}
}

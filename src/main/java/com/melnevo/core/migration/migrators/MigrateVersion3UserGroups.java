package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V3: The role USER of user groups was renamed to DEVELOPER.
 */
public class MigrateVersion3UserGroups extends EnumConstantRenamingMigratorBase {

	/** Constructor. */
	public MigrateVersion3UserGroups() {
		// Only this enum's USER constants change; USER constants of other enums stay.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V3, "org.solmerio.engine.service.shared.data.ERole", "USER", "DEVELOPER");
	}
}

package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V16B: The authentication tool INTERNAL of user groups was renamed to MELNEVO.
 */
public class MigrateVersion16BUserGroups extends EnumConstantRenamingMigratorBase {

	/** Constructor. */
	public MigrateVersion16BUserGroups() {
		// Only this enum's INTERNAL constants change; INTERNAL constants of other enums stay.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V16B, "org.solmerio.engine.service.shared.data.EAuthenticationTool", "INTERNAL", "MELNEVO");
	}
}

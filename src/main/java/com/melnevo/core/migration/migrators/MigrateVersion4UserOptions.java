package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V4: The UI debugging option moved from package com.melnevo.ui.option to com.melnevo.ui.base.
 */
public class MigrateVersion4UserOptions extends ClassPrefixRenamingMigratorBase {

	/** Constructor. */
	public MigrateVersion4UserOptions() {
		// Each array pairs the old full class name with its new name.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V4, true,
				new String[] { "com.melnevo.ui.option.DebuggerEnabledOption", "com.melnevo.ui.base.DebuggerEnabledOption" });
	}
}

package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V2: The user option classes moved from package com.melnevo.ui.options to com.melnevo.ui.option.
 */
public class MigrateVersion2UserOptions extends ClassPrefixRenamingMigratorBase {

	/** Constructor. */
	public MigrateVersion2UserOptions() {
		// The trailing dot keeps the new prefix "option." from matching the old "options.", so
		// renamed classes are not renamed again.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V2, true,
				new String[] { "com.melnevo.ui.options.", "com.melnevo.ui.option." });
	}
}

package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V2: The mail server option classes moved from package com.melnevo.index.mail to com.melnevo.core.mail.
 */
public class MigrateVersion2ServerOptions extends ClassPrefixRenamingMigratorBase {

	/** Constructor. */
	public MigrateVersion2ServerOptions() {
		// One old/new package prefix pair, each ending with a dot so only whole package names
		// match.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V2, true,
				new String[] { "com.melnevo.index.mail.", "com.melnevo.core.mail." });
	}
}

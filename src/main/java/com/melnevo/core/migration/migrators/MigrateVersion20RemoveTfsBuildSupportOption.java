package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V20: The project option enabling the TFS build support was removed together with the feature, so its entries are deleted.
 */
public class MigrateVersion20RemoveTfsBuildSupportOption extends OptionRemovingMigratorBase {

	/** Constructor. */
	public MigrateVersion20RemoveTfsBuildSupportOption() {
		// The option name whose entries are removed from the store.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V20, "tfs.build.support");
	}
}

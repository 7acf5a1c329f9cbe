package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V25: The project option for the duration of a project was removed, so its entries are deleted.
 */
public class MigrateVersion25RemoveProjectDurationOption extends OptionRemovingMigratorBase {

	/** Constructor. */
	public MigrateVersion25RemoveProjectDurationOption() {
		// The option name whose entries are removed from the store.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V25, "project.duration");
	}
}

package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V7: Tasks and their enums moved from package com.melnevo.index.task to the shared data package, so that clients can read them.
 */
public class MigrateVersion7Tasks extends ClassPrefixRenamingMigratorBase {

	/** Constructor. */
	public MigrateVersion7Tasks() {
		// Each array pairs an old class name with its new one. The task class and its enum move
		// together.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V7, false,
				new String[] { "com.melnevo.index.task.Task", "org.solmerio.engine.service.shared.data.Task" },
				new String[] { "com.melnevo.index.task.ETask", "org.solmerio.engine.service.shared.data.ETask" });
	}
}

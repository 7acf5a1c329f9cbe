package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * V7: Tasks and their enums moved from package com.melnevo.index.task to the shared data package, so that clients can read them.
 */
public class MigrateVersion7Tasks extends SerializedValueMigratorBase {

	/** Pairs of old and new prefixes of qualified class names. */
	private static final String[][] RENAMINGS = {
			{ "com.melnevo.index.task.Task", "org.solmerio.engine.service.shared.data.Task" },
			{ "com.melnevo.index.task.ETask", "org.solmerio.engine.service.shared.data.ETask" },
	};

	/** Constructor. */
	public MigrateVersion7Tasks() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V7;
	}

	/** Renames every class whose name starts with an old prefix. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		for (SerializedClass serializedClass : entityPool.getEntities(SerializedClass.class)) {
			for (String[] renaming : RENAMINGS) {
				if (serializedClass.getName().startsWith(renaming[0])) {
					serializedClass.setName(renaming[1] + serializedClass.getName().substring(renaming[0].length()));
				}
			}
		}
	}
}

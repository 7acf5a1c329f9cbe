package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * V19: The blacklist entries moved to the shared data package (FindingBlacklistInfo), so that clients can read them.
 */
public class MigrateVersion19BlacklistIndex extends SerializedValueMigratorBase {

	/** Pairs of old and new prefixes of qualified class names. */
	private static final String[][] RENAMINGS = {
			{ "com.melnevo.index.blacklisting.FindingBlacklistInfo", "org.solmerio.engine.service.shared.data.FindingBlacklistInfo" },
	};

	/** Constructor. */
	public MigrateVersion19BlacklistIndex() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V19;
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

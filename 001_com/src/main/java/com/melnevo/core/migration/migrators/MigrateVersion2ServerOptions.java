package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * V2: The mail server option classes moved from package com.melnevo.index.mail to com.melnevo.core.mail.
 */
public class MigrateVersion2ServerOptions extends SerializedValueMigratorBase {

	/** Pairs of old and new prefixes of qualified class names. */
	private static final String[][] RENAMINGS = {
			{ "com.melnevo.index.mail.", "com.melnevo.core.mail." },
	};

	/** Constructor. */
	public MigrateVersion2ServerOptions() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V2;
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

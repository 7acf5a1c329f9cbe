package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * V10: The scanner refactoring moved the language enum (referenced by analysis profiles) to the check framework.
 */
public class MigrateVersion10ScannerRefactorings extends SerializedValueMigratorBase {

	/** Pairs of old and new prefixes of qualified class names. */
	private static final String[][] RENAMINGS = {
			{ "org.solmerio.lib.scanner.ELanguage", "eu.galriro.check.framework.scanner.ELanguage" },
	};

	/** Constructor. */
	public MigrateVersion10ScannerRefactorings() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V10;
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

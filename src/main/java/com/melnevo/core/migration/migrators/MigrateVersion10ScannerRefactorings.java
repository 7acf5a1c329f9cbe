package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V10: The scanner refactoring moved the language enum (referenced by analysis profiles) to the check framework.
 */
public class MigrateVersion10ScannerRefactorings extends ClassPrefixRenamingMigratorBase {

	/** Constructor. */
	public MigrateVersion10ScannerRefactorings() {
		// One old/new pair of fully qualified names, with the enum moving to another package.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V10, false,
				new String[] { "org.solmerio.lib.scanner.ELanguage", "eu.galriro.check.framework.scanner.ELanguage" });
	}
}

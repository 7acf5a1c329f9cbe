package com.melnevo.index.backup;

/**
 * Versions of the file path layout inside backup ZIP files, oldest first; the last constant is the
 * current version. Each version migrates entry names of the previous layout to its own.
 */
public enum EBackupZipFileVersion {

	/** The original layout, with global configuration folders without prefix. */
	FILE_VERSION_V1 {
		// V1 is the oldest layout, so there is no earlier layout to migrate from.
		@Override
		public String migrateEntryName(String entryName) {
			// Entry names pass through unchanged.
			return entryName;
		}
	},

	/**
	 * Global configuration folders are prefixed with "__", so they cannot clash with project
	 * folders; e.g. "analysis_profiles/a.tsanalysisprofile" becomes
	 * "__analysis_profiles/a.tsanalysisprofile".
	 */
	FILE_VERSION_V2 {
		@Override
		public String migrateEntryName(String entryName) {
			// Only the two global folders at the root of the archive are prefixed; entries of any
			// other folder, including project folders, are returned unchanged.
			if (entryName.startsWith("analysis_profiles/") || entryName.startsWith("threshold_configurations/")) {
				return "__" + entryName;
			}
			return entryName;
		}
	};

	/** The current version. */
	public static final EBackupZipFileVersion CURRENT_VERSION = values()[values().length - 1];

	/** Migrates an entry name of the previous version's layout to this version's layout. */
	public abstract String migrateEntryName(String entryName);
}

package org.solmerio.engine.index.migration;

/**
 * Versions of the storage system. The last constant is the current version.
 */
public enum EStorageSystemVersion {
	/** Alias for the base version. */
	VERSION_1_0_0,
	/**
	 * StorageMigrator compares and sorts these constants by ordinal, so they must stay in
	 * chronological order. New versions go only at the end, because the last constant is taken as
	 * the current version.
	 */
	STORAGE_SYSTEM_V2,
	STORAGE_SYSTEM_V3,
	STORAGE_SYSTEM_V4,
	STORAGE_SYSTEM_V5,
	STORAGE_SYSTEM_V6, 
	STORAGE_SYSTEM_V7, 
	STORAGE_SYSTEM_V8,
	STORAGE_SYSTEM_V9, 
	STORAGE_SYSTEM_V10, 
	STORAGE_SYSTEM_V11, 
	STORAGE_SYSTEM_V12,
	STORAGE_SYSTEM_V13, 
	STORAGE_SYSTEM_V14,
	STORAGE_SYSTEM_V15, 
	STORAGE_SYSTEM_V16,
	/**
	 * Only the position matters, not the name: this version is ordered after V16 and before V17.
	 */
	STORAGE_SYSTEM_V16B,
	STORAGE_SYSTEM_V17,
	STORAGE_SYSTEM_V18,
	STORAGE_SYSTEM_V19, 
	STORAGE_SYSTEM_V20,
	STORAGE_SYSTEM_V21, 
	STORAGE_SYSTEM_V22, 
	STORAGE_SYSTEM_V23,
	STORAGE_SYSTEM_V24,
	STORAGE_SYSTEM_V25,
	STORAGE_SYSTEM_V26,
	STORAGE_SYSTEM_V27,
	STORAGE_SYSTEM_V28,
	STORAGE_SYSTEM_V29,
	STORAGE_SYSTEM_V30,
	STORAGE_SYSTEM_V31,
	STORAGE_SYSTEM_V32,
	STORAGE_SYSTEM_V33,
	STORAGE_SYSTEM_V34,
	STORAGE_SYSTEM_V35,
	STORAGE_SYSTEM_V36,
	STORAGE_SYSTEM_V37,
	STORAGE_SYSTEM_V38,
	STORAGE_SYSTEM_V39;
	
	/** Stored version of the latest storage version */
	public static final EStorageSystemVersion CURRENT_VERSION = values()[values().length - 1];

}

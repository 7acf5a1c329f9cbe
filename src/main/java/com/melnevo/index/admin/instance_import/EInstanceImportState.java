package com.melnevo.index.admin.instance_import;

/** The states of importing the data of another instance, in the order they are passed. */
public enum EInstanceImportState {

	/** No credentials for a source instance are known. */
	UNCONFIGURED,

	/** Credentials for the source instance have been stored. */
	CREDENTIALS_PRESENT,

	/** The import of the global data is scheduled. */
	GLOBAL_IMPORT_SCHEDULED,

	/** The import of the global data is running. */
	GLOBAL_IMPORT_STARTED,

	/** The global data has been imported. */
	GLOBAL_IMPORT_FINISHED,

	/** The import of the selected projects is scheduled. */
	PROJECT_IMPORT_SCHEDULED,

	/** The import of the selected projects is running. */
	PROJECT_IMPORT_STARTED,

	/** The selected projects have been imported. */
	PROJECT_IMPORT_FINISHED
}

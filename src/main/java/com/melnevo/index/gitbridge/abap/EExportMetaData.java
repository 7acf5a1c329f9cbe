package com.melnevo.index.gitbridge.abap;

/** XML elements of the export meta data table (export_meta_data.xml) of an ABAP export. */
public enum EExportMetaData {

	/** A record. */
	item,

	/** The id of the export configuration. */
	EXPORT_CONFIG_ID,

	/** The SAP system id. */
	SYSID,

	/** The time zone of the SAP system. */
	TIMEZONE,

	/** Whether the export is a full export ("X"). */
	IS_FULL_EXPORT,

	/** The user who started the export. */
	USER,

	/** The commit message. */
	COMMIT_MESSAGE,

	/** The date of the start of the export period. */
	FROM_DATE,

	/** The time of the start of the export period. */
	FROM_TIME,

	/** The date of the end of the export period. */
	TO_DATE,

	/** The time of the end of the export period. */
	TO_TIME
}

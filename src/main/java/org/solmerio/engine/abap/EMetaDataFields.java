package org.solmerio.engine.abap;

/**
 * The fields of the meta data exported with ABAP sources (one record per object); the names are used as XML element
 * names and as keys of the values annotated at elements.
 */
public enum EMetaDataFields {

	/** A record. */
	item,

	/** Object name. */
	OBJNAME,

	/** Object type (see {@link EAbapObjectType}). */
	OBJTYPE,

	/** Path of the source file in the export. */
	PATH,

	/** Date of the last change. */
	UDAT,

	/** Time of the last change. */
	UTIME,

	/** User of the last change. */
	UNAM,

	/** Id of the transport request of the last change. */
	TR_ID,

	/** Text of the transport request of the last change. */
	TR_TEXT
}

package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

/**
 * Fields of the BW query directory table RSRREPDIR as they appear in a table dump; the constant
 * RSRREPDIR names the record elements.
 */
public enum EBwQueryFields {

	/** Name of the record elements. */
	RSRREPDIR,

	/** Technical name of the query. */
	COMPID,

	/** Object version ("A" for active). */
	OBJVERS,

	/** Id of the program generated for the query ("GP" followed by it names the program). */
	GENUNIID,

	/** The InfoProvider the query is defined on. */
	INFOCUBE
}

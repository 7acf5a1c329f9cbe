package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

/**
 * Fields of the BW transformation table RSTRAN as they appear in a table dump; the constant RSTRAN
 * names the record elements.
 */
public enum EBwTransformationFields {

	/** Name of the record elements. */
	RSTRAN,

	/** Id of the transformation. */
	TRANID,

	/** Object version ("A" for active). */
	OBJVERS,

	/** Type of the source object. */
	SOURCETYPE,

	/** Name of the source object. */
	SOURCENAME,

	/** Type of the target object. */
	TARGETTYPE,

	/** Name of the target object. */
	TARGETNAME,

	/** Id of the program generated for the transformation ("GP" followed by it names the program). */
	TRANPROG
}

package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

/**
 * Fields of the BW data transfer process table RSBKDTP as they appear in a table dump; the constant
 * RSBKDTP names the record elements.
 */
public enum EBwDtpFields {

	/** Name of the record elements. */
	RSBKDTP,

	/** Name of the data transfer process. */
	DTP,

	/** Object version ("A" for active). */
	OBJVERS,

	/** Name of the source object. */
	SRC,

	/** Name of the target object. */
	TGT
}

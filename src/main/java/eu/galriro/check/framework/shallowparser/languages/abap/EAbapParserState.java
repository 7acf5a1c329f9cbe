package eu.galriro.check.framework.shallowparser.languages.abap;

/** The states of the {@link AbapShallowParser}. */
public enum EAbapParserState {

	/** Outside of types and procedures (also within a report). */
	TOP_LEVEL,

	/** Within a class definition or implementation or an interface. */
	IN_TYPE,

	/** Within a procedure, event block or block statement. */
	IN_METHOD
}

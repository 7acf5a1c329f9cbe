package eu.galriro.check.framework.shallowparser.languages.cobol;

/** The ways in which a COBOL statement can end (used when completing rules of the {@link CobolShallowParser}). */
/* package */ enum EStatementEndType {

	/** Ends with its explicit end token, before a period or directly after its matched tokens. */
	SIMPLE,

	/** Ends after exactly one nested statement. */
	IMPERATIVE,

	/** Contains nested statements up to its explicit end token or a period. */
	SCOPE
}

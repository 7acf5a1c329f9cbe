package eu.galriro.check.framework.shallowparser.languages.cobol;

/** The states of the {@link CobolShallowParser}. */
public enum ECobolParserState {

	/** Outside of any program. */
	TOP_LEVEL,

	/** Within a program (its divisions, sections, paragraphs and sentences). */
	IN_DIVISION,

	/** Within the body of a statement (e.g. the branch of an IF). */
	IN_STATEMENT
}

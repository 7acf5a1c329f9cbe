package eu.galriro.check.framework.shallowparser.languages.ada;

/** The states of the {@link AdaShallowParser}. */
public enum EAdaParserState {

	/** At top level and within declarative parts (packages, subprogram heads, declare blocks). */
	IN_DECLARATIONS,

	/** Within sequences of statements. */
	IN_STATEMENTS
}

package eu.galriro.check.framework.shallowparser.languages.sqlscript;

/** The states of the {@link SqlScriptShallowParser}. */
public enum ESqlScriptParserState {

	/** Outside of procedures and functions. */
	TOP_LEVEL,

	/** Within a BEGIN ... END block. */
	IN_BLOCK
}

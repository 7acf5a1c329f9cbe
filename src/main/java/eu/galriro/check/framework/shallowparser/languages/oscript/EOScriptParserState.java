package eu.galriro.check.framework.shallowparser.languages.oscript;

/** The states of the {@link OScriptShallowParser}. */
public enum EOScriptParserState {

	/** Outside of objects, scripts and functions. */
	TOP_LEVEL,

	/** Within an object definition. */
	IN_OBJECT,

	/** Within a script. */
	IN_SCRIPT,

	/** Within a function or a statement body. */
	IN_FUNCTION
}

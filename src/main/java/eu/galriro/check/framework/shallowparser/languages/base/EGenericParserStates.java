package eu.galriro.check.framework.shallowparser.languages.base;

/** Parser states shared by the parsers of C-like languages. */
public enum EGenericParserStates {

	/** Outside of types and methods. */
	TOP_LEVEL,

	/** Within a type body. */
	IN_TYPE,

	/** Within the literals at the start of an enum body. */
	IN_ENUM,

	/** Within a method body (or block). */
	IN_METHOD,

	/** Within an expression (e.g. to find lambdas). */
	IN_EXPRESSION
}

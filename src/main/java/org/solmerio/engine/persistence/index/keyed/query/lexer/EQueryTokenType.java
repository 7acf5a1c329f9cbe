package org.solmerio.engine.persistence.index.keyed.query.lexer;

/**
 * An enumeration over all recognized token types of the query language.
 */
public enum EQueryTokenType {

	/** Not token type. */
	NOT,

	/** And token type. */
	AND,

	/** Or token type. */
	OR,

	/** Equality comparison token operator. */
	EQUALS,

	/** Smaller than comparison operator. */
	SMALLER_THAN,

	/** Greater than comparison operator. */
	GREATER_THAN,

	/** Smaller than or equals comparison operator. */
	SMALLER_THAN_OR_EQUAL,

	/** Greater than or equals comparison operator. */
	GREATER_THAN_OR_EQUAL,

	/** Like operator. */
	LIKE,

	/** In operator. */
	IN,

	/** Opening parenthesis (round brackets). */
	PAREN_OPEN,

	/** Closing parenthesis (round brackets). */
	PAREN_CLOSE,

	/** Opening brackets (angle brackets). */
	BRACKET_OPEN,

	/** Closing brackets (angle brackets). */
	BRACKET_CLOSE,

	/** Comma operator. */
	COMMA,

	/**
	 * Any literal, e.g. keys, values, anything. This is used if the role of tokens (other than operators) is not yet
	 * clear.
	 */
	LITERAL,

	/**
	 * A special operator that tries to match state times. This has to be replaced with a well-formed query during the
	 * parsing step.
	 */
	IN_STATE

}

package org.solmerio.engine.persistence.index.keyed.query.lexer;

/**
 * A token of a query: its type, its text and its position in the query.
 */
public class QueryToken {

	/** The type. */
	private final EQueryTokenType type;

	/** The text (without quotes for quoted literals). */
	private final String text;

	/** The position of the token's first character in the query. */
	private final int position;

	/** Constructor. */
	public QueryToken(EQueryTokenType type, String text, int position) {
		this.type = type;
		this.text = text;
		// The position indexes the query string, and the autocompleter uses it as the replacement
		// start. For quoted literals the text can be shorter than the span it came from.
		this.position = position;
	}

	/** Returns the type. */
	public EQueryTokenType getType() {
		return type;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the position. */
	public int getPosition() {
		return position;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + "(" + text + ")@" + position;
	}
}

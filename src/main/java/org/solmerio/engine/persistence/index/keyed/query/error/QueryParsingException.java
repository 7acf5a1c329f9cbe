package org.solmerio.engine.persistence.index.keyed.query.error;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * A query could not be parsed.
 */
public class QueryParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public QueryParsingException(String message) {
		super(message);
	}

	/** Constructor with cause. */
	public QueryParsingException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor for an error at the token. */
	public QueryParsingException(String message, QueryToken token) {
		// Only the position is appended; type and text belong in the message.
		super(message + " (at position " + token.getPosition() + ")");
	}

	/** Constructor for an error in the tokens. */
	public QueryParsingException(String message, List<QueryToken> tokens) {
		// An empty list means the input ran out and is reported as end of query. Otherwise the
		// first token's position is used.
		super(message + (tokens.isEmpty() ? " (at end of query)" : " (at position " + tokens.get(0).getPosition() + ")"));
	}
}

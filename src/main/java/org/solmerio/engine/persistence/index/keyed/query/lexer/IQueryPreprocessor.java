package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;

/**
 * Rewrites the tokens of a query before parsing.
 */
public interface IQueryPreprocessor {

	/** Returns the rewritten tokens. */
	List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException;

	/** Returns the preprocessor keeping the tokens unchanged. */
	static IQueryPreprocessor empty() {
		// Returns the same list instance, so parsing then works on the lexer's list itself.
		return tokens -> tokens;
	}
}

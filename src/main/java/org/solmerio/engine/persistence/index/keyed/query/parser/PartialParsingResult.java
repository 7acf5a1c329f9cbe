package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.tree.IQuery;

/**
 * A query parsed from the start of a token list, and the tokens after it.
 */
public class PartialParsingResult {

	/** The query parsed. */
	private final IQuery query;

	/** The tokens not yet parsed. */
	private final List<QueryToken> remainingTokens;

	/** Constructor. */
	public PartialParsingResult(IQuery query, List<QueryToken> remainingTokens) {
		this.query = query;
		// The parser passes subList views, so the remaining tokens share storage with the list
		// they were cut from.
		this.remainingTokens = remainingTokens;
	}

	/** Returns the query parsed. */
	public IQuery getQuery() {
		return query;
	}

	/** Returns the tokens not yet parsed. */
	public List<QueryToken> getRemainingTokens() {
		return remainingTokens;
	}
}

package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.List;

/**
 * Suggestions for completing a query: the position in the query where the completed token starts, and the texts
 * that may replace the query from there.
 */
public class AutocompletionResult {

	/** Position in the query where the completed token starts. */
	private final int completionStart;

	/** The suggested texts. */
	private final List<String> suggestions;

	/** Constructor. */
	public AutocompletionResult(int completionStart, List<String> suggestions) {
		this.completionStart = completionStart;
		// The list is kept as passed; the autocompleter passes either an empty list or a fresh
		// list it does not change afterwards.
		this.suggestions = suggestions;
	}
}

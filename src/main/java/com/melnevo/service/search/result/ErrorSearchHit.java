package com.melnevo.service.search.result;

/** A hit reporting that the search failed, e.g. because the query could not be parsed. */
public class ErrorSearchHit extends SearchHitBase {

	/** The message. */
	private final String message;

	/** The cause. */
	private final Exception cause;

	/** Constructor. */
	public ErrorSearchHit(String message, Exception cause, double score) {
		super(score);
		this.message = message;
		this.cause = cause;
	}

	/** {@inheritDoc} */
	@Override
	public SearchResult createSearchResult() {
		// The error result has no link target or project; the cause's message is its only matching
		// line.
		SearchResult result = new SearchResult(message, null, null);
		result.addMatchingLine(cause.getMessage());
		return result;
	}
}

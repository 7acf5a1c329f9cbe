package com.melnevo.service.search.result;

import org.solmerio.engine.persistence.store.StorageException;

/** A hit of a search, ordered by descending score. The displayed result is only created for shown hits. */
public abstract class SearchHitBase implements Comparable<SearchHitBase> {

	/** The score of the hit (higher is better). */
	private final double score;

	/** Constructor. */
	protected SearchHitBase(double score) {
		this.score = score;
	}

	/** Creates the result displayed for this hit. */
	public abstract SearchResult createSearchResult() throws StorageException;

	/** {@inheritDoc}. Better scores come first. */
	@Override
	public int compareTo(SearchHitBase other) {
		// Arguments are swapped so higher scores sort first; Double.compare treats NaN as largest,
		// so hits with a NaN score sort before all others.
		return Double.compare(other.score, score);
	}
}

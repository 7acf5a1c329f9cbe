package com.melnevo.index.reviews.crucible;

/** Predefined Crucible review filters usable in the review filter REST resource. */
public enum EReviewFilterOption {

	/** All reviews. */
	ALL_REVIEWS("allReviews");

	/** The name of the filter in the Crucible REST API. */
	private final String filterName;

	/** Constructor. */
	EReviewFilterOption(String filterName) {
		this.filterName = filterName;
	}

	/** Returns the filter name as used in the REST path. */
	@Override
	public String toString() {
		// Retrofit fills the {filter} path segment from toString, so this must return the exact
		// Crucible filter name.
		return filterName;
	}
}

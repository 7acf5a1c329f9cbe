package org.solmerio.engine.index.shared;

/** Defines the order by which time series are sorted. */
public enum ESortingOrder {

	/** Sort chronologically */
	TIME,

	/** Sort by number of associated commits */
	NUMBER_OF_COMMITS,

	/** Sorting alphabetically */
	ALPHABETICALLY;
}

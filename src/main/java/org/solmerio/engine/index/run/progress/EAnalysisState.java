package org.solmerio.engine.index.run.progress;

/**
 * The analysis state of a branch. The ordinal is persisted, so the order of the constants must not change.
 */
public enum EAnalysisState {

	/** The first analysis of the current state of the branch. */
	INITIAL_ANALYSIS,

	/** The analysis of the older history of the branch. */
	HISTORY_ANALYSIS,

	/** The analysis of new commits as they come in. */
	LIVE_ANALYSIS
}

package com.melnevo.index.tracking.algorithm;

import java.util.Collection;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;

/** Algorithm that matches the findings of one revision to those of a previous revision. */
public interface ITrackingAlgorithm {

	/**
	 * Matches old findings (of the parent revision) to new findings and returns
	 * the matched (old, new) pairs.
	 */
	PairList<TrackedFinding, TrackedFinding> performTracking(Collection<TrackedFinding> oldFindings,
			Collection<TrackedFinding> newFindings, long newTimestamp) throws SolmeRioException;

	/**
	 * Like {@link #performTracking(Collection, Collection, long)}, but the old
	 * findings stem from the merged parent with the given index.
	 */
	PairList<TrackedFinding, TrackedFinding> performMergeTracking(Collection<TrackedFinding> oldFindings,
			Collection<TrackedFinding> newFindings, long newTimestamp, int branchIndex) throws SolmeRioException;
}

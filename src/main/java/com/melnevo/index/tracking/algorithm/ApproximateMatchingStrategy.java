/*
 * Pairs each old finding with the new finding that has the same normalized message and the nearest
 * start unit in its element's peer. Matched findings are removed from both sets, so strategies
 * that run later see only what is left.
 */
package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Last resort: matches each old finding to the nearest (by start unit) new
 * finding with the same message in the corresponding element.
 */
public class ApproximateMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	/** Constructor. */
	public ApproximateMatchingStrategy(Map<String, TrackedElement> oldElements,
			Map<String, TrackedElement> newElements, ILogger logger) {
		super(oldElements, newElements, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected void performMatching(Set<TrackedFindingWithContext> oldFindingContext,
			Set<TrackedFindingWithContext> newFindingContext, PairList<TrackedFinding, TrackedFinding> trackingResult) {
		// The set is copied into a list so it can be sorted; old findings near the top of the
		// element claim their nearest new finding first.
		List<TrackedFindingWithContext> oldFindings = new ArrayList<>(oldFindingContext);
		oldFindings.sort((first, second) -> Integer.compare(first.getContentStartUnitIndex(),
				second.getContentStartUnitIndex()));
		for (TrackedFindingWithContext oldFinding : oldFindings) {
			// This is null when the old element has no peer.
			String peerPath = getNewPeerPath(oldFinding);
			TrackedFindingWithContext best = null;
			// Candidates must have the peer's path and an equal normalized message. The strict
			// less-than keeps the first candidate found on a tie. For example, an old finding at
			// unit 10 with candidates at units 8 and 13 has distances 2 and 3, so the one at unit
			// 8 is chosen.
			for (TrackedFindingWithContext newFinding : newFindingContext) {
				if (Objects.equals(peerPath, newFinding.getUniformPath())
						&& oldFinding.getNormalizedMessage().equals(newFinding.getNormalizedMessage())
						&& (best == null || distance(oldFinding, newFinding) < distance(oldFinding, best))) {
					best = newFinding;
				}
			}
			if (best != null) {
				// Removing here does not disturb either loop, because the outer loop walks the
				// copied list and the inner loop has already finished.
				oldFindingContext.remove(oldFinding);
				newFindingContext.remove(best);
				trackingResult.add(oldFinding.getFinding(), best.getFinding());
			}
		}
	}

	/** Returns the distance of the start units of both findings. */
	private static int distance(TrackedFindingWithContext oldFinding, TrackedFindingWithContext newFinding) {
		return Math.abs(oldFinding.getContentStartUnitIndex() - newFinding.getContentStartUnitIndex());
	}
}

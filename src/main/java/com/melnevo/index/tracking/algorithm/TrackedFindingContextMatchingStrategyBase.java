package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class of strategies matching findings with context. Each strategy
 * removes the findings it matched from the given sets, so later strategies only
 * see the remaining findings.
 */
public abstract class TrackedFindingContextMatchingStrategyBase {

	/** The elements of the old revision by uniform path. */
	protected final Map<String, TrackedElement> oldElements;

	/** The logger. */
	protected final ILogger logger;

	/** Constructor. */
	protected TrackedFindingContextMatchingStrategyBase(Map<String, TrackedElement> oldElements,
			Map<String, TrackedElement> newElements, ILogger logger) {
		this.oldElements = oldElements;
		this.logger = logger;
	}

	/** Matches old to new findings, adds the pairs to the result and removes them from the sets. */
	protected abstract void performMatching(Set<TrackedFindingWithContext> oldFindingContext,
			Set<TrackedFindingWithContext> newFindingContext, PairList<TrackedFinding, TrackedFinding> trackingResult);

	/**
	 * Matches findings with equal keys (null keys never match). Each new finding
	 * is matched at most once.
	 */
	protected static void matchByKey(Set<TrackedFindingWithContext> oldFindingContext,
			Set<TrackedFindingWithContext> newFindingContext, PairList<TrackedFinding, TrackedFinding> trackingResult,
			Function<TrackedFindingWithContext, String> oldKey, Function<TrackedFindingWithContext, String> newKey) {
		// Indexes the new findings by key, so each old finding needs only one lookup.
		Map<String, TrackedFindingWithContext> newByKey = new HashMap<>();
		for (TrackedFindingWithContext newFinding : newFindingContext) {
			String key = newKey.apply(newFinding);
			if (key != null) {
				// If several new findings share a key, only the first one iterated is indexed. The
				// others stay unmatched by this strategy, and the set's iteration order decides
				// which one wins.
				newByKey.putIfAbsent(key, newFinding);
			}
		}
		// Iterates over a copy because matched old findings are removed from the set inside the
		// loop.
		for (TrackedFindingWithContext oldFinding : new ArrayList<>(oldFindingContext)) {
			String key = oldKey.apply(oldFinding);
			// remove instead of get, so a new finding pairs with at most one old finding. A later
			// old finding with the same key then finds nothing.
			TrackedFindingWithContext newFinding = key == null ? null : newByKey.remove(key);
			if (newFinding != null) {
				oldFindingContext.remove(oldFinding);
				newFindingContext.remove(newFinding);
				trackingResult.add(oldFinding.getFinding(), newFinding.getFinding());
			}
		}
	}

	/** Returns the uniform path of the new peer of the old finding's element (null if there is none). */
	protected static String getNewPeerPath(TrackedFindingWithContext oldFinding) {
		// The peer is null when the old element has no corresponding element in the new revision.
		TrackedElement peer = oldFinding.getElement().getPeerElement();
		if (peer == null) {
			return null;
		}
		return peer.getUniformPath();
	}
}

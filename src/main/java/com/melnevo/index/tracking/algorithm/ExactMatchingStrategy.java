package com.melnevo.index.tracking.algorithm;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Matches findings with the same message and exactly the same content, even if
 * the content moved to another element (e.g. code moved between files).
 */
public class ExactMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	/** Constructor. */
	public ExactMatchingStrategy(Map<String, TrackedElement> oldElements, Map<String, TrackedElement> newElements,
			ILogger logger) {
		super(oldElements, newElements, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected void performMatching(Set<TrackedFindingWithContext> oldFindingContext,
			Set<TrackedFindingWithContext> newFindingContext, PairList<TrackedFinding, TrackedFinding> trackingResult) {
		// Old and new findings use the same key function, so no peer element is needed, and
		// findings whose code moved to another file still pair up.
		matchByKey(oldFindingContext, newFindingContext, trackingResult, ExactMatchingStrategy::key,
				ExactMatchingStrategy::key);
	}

	/** Returns the key of message and content. */
	private static String key(TrackedFindingWithContext finding) {
		// The newline keeps message and content apart in the key; equal messages with equal unit
		// texts in equal order give equal keys.
		return finding.getNormalizedMessage() + "\n" + finding.getContent();
	}
}

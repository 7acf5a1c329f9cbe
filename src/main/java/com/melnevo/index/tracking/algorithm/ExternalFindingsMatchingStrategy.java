package com.melnevo.index.tracking.algorithm;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Matches findings in corresponding elements with the same message whose first
 * unit has the same content. External tools often report regions of varying
 * length for the same problem, so only the start line is compared.
 */
public class ExternalFindingsMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	/** Constructor. */
	public ExternalFindingsMatchingStrategy(Map<String, TrackedElement> oldElements,
			Map<String, TrackedElement> newElements, ILogger logger) {
		super(oldElements, newElements, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected void performMatching(Set<TrackedFindingWithContext> oldFindingContext,
			Set<TrackedFindingWithContext> newFindingContext, PairList<TrackedFinding, TrackedFinding> trackingResult) {
		// Old keys use the path of the peer element and new keys their own path, so only findings
		// in corresponding files can match.
		matchByKey(oldFindingContext, newFindingContext, trackingResult, oldFinding -> {
			String peerPath = getNewPeerPath(oldFinding);
			if (peerPath == null) {
				// An old element without a peer gets a null key, which matchByKey never matches.
				return null;
			}
			return key(peerPath, oldFinding);
		}, newFinding -> key(newFinding.getUniformPath(), newFinding));
	}

	/** Returns the key of path, message and first unit. */
	private static String key(String uniformPath, TrackedFindingWithContext finding) {
		// Only the first covered unit enters the key, so regions with different end lines still
		// match.
		return uniformPath + "\n" + finding.getNormalizedMessage() + "\n" + finding.getContent().get(0);
	}
}

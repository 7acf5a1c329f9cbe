package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.algo.Diff.Delta;
import org.solmerio.lib.commons.cache4j.BasicCache;
import org.solmerio.lib.commons.cache4j.ICache;
import org.solmerio.lib.commons.cache4j.backend.ECachingStrategy;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.factory.IParameterizedFactory;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.StringUtils;

/** Matches findings using the shown context and a diff. */
public class DiffBasedMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	/**
	 * The maximum number of different start and end position combinations to try
	 * when generating the old keys for matching findings between the old and new
	 * state of a file.
	 */
	private static final int MAX_POSITION_COMBINATIONS = 20;

	/**
	 * Special instance used to cache paths that result in too large deltas to be
	 * fully calculated.
	 */
	private static final Pair<String, Delta<TrackedUnit>> NO_DIFF = new Pair<>(null, null);

	/**
	 * Caches, per old uniform path, the path of the corresponding new element
	 * and the {@link Diff} delta between them.
	 */
	private final ICache<String, Pair<String, Delta<TrackedUnit>>, NeverThrownRuntimeException> diffCache = new BasicCache<>(
			"diffCache", new DeltaCalculator(), ECachingStrategy.UNLIMITED.getBackend(0));

	/** Constructor. */
	public DiffBasedMatchingStrategy(Map<String, TrackedElement> oldElements, Map<String, TrackedElement> newElements,
			ILogger logger) {
		super(oldElements, newElements, logger);
	}

	@Override
	protected void performMatching(Set<TrackedFindingWithContext> oldFindingContext,
			Set<TrackedFindingWithContext> newFindingContext, PairList<TrackedFinding, TrackedFinding> trackingResult) {
		Map<String, TrackedFindingWithContext> newFindingByPosition = new HashMap<>();

		// Generate Uids for all new findings and store them with their findings
		// in a map. This allows for lookup by Uid at constant time.
		for (TrackedFindingWithContext newFinding : newFindingContext) {
			// Keys are unique per start, length, message and path, so a later new finding with the
			// same key replaces an earlier one and only the last can be matched.
			newFindingByPosition.put(determineNewKey(newFinding), newFinding);
		}

		// Calculate all matching Uids for the old findings and try to find a
		// new finding for them.
		for (TrackedFindingWithContext oldFinding : new ArrayList<>(oldFindingContext)) {
			Set<String> oldKeys = determineOldKeys(oldFinding);
			for (String oldKey : oldKeys) {
				// Removing the entry makes each new finding match at most one old finding, even
				// when several old findings produce the same key.
				TrackedFindingWithContext newFinding = newFindingByPosition.remove(oldKey);
				if (newFinding == null) {
					continue;
				}

				// A match is recorded only once per old finding; the break stops trying further
				// keys after the first hit.
				oldFindingContext.remove(oldFinding);
				newFindingContext.remove(newFinding);
				trackingResult.add(oldFinding.getFinding(), newFinding.getFinding());
				break;
			}
		}
	}

	/**
	 * Determines a key for a {@link TrackedFindingWithContext}. This key is
	 * identified by the starting Unit index, the content length, the normalized
	 * message as well as the path.
	 */
	private static String determineNewKey(TrackedFindingWithContext newFinding) {
		return newFinding.getContentStartUnitIndex() + ":" + newFinding.getContentLength() + ":"
				+ newFinding.getNormalizedMessage() + ":" + newFinding.getUniformPath();
	}

	/**
	 * Uses a set of Diffs for all changed paths to calculate one or more keys
	 * under which this finding might be found in the new paths instead. Returns
	 * an empty set if no keys can be determined.
	 */
	private Set<String> determineOldKeys(TrackedFindingWithContext oldFinding) {
		Pair<String, Delta<TrackedUnit>> newPathAndDiff = diffCache.obtain(oldFinding.getUniformPath());

		// NO_DIFF marks a path whose delta reached the size limit; a null pair means the old
		// element has no peer. Either way the finding cannot be located.
		if (newPathAndDiff == null || NO_DIFF.equals(newPathAndDiff)) {
			return CollectionUtils.emptySet();
		}

		Delta<TrackedUnit> diff = newPathAndDiff.getSecond();

		// The end index is inclusive
		int oldStartIndex = oldFinding.getContentStartUnitIndex();
		// With start 5 and length 3 the inclusive end is 7.
		int oldEndIndex = oldStartIndex + oldFinding.getContentLength() - 1;

		Pair<Region, Region> newRegion = determineNewStartAndEndRegions(diff, oldStartIndex, oldEndIndex);

		// Null means the diff removed the whole finding or shrank it so the start could lie after
		// the end.
		if (newRegion == null) {
			return CollectionUtils.emptySet();
		}

		return buildOldKeys(oldFinding, newPathAndDiff, newRegion);
	}

	/** Generates the keys under which the finding might be found in the new map. */
	private static Set<String> buildOldKeys(TrackedFindingWithContext oldFinding,
			Pair<String, Delta<TrackedUnit>> newPathAndDiff, Pair<Region, Region> newRegion) {
		// The start and end regions are inclusive
		Region newStartRegion = newRegion.getFirst();
		Region newEndRegion = newRegion.getSecond();

		// A start region of 3 positions and an end region of 4 gives 12 candidate pairs.
		int numCombinations = newStartRegion.getLength() * newEndRegion.getLength();

		Set<String> result = new HashSet<>();
		// Above 20 combinations only region boundaries are tried, so the key count stays at most
		// four per finding.
		boolean tooManyCombinations = numCombinations > MAX_POSITION_COMBINATIONS;
		for (int newStartPosition = newStartRegion.getStart(); newStartPosition <= newStartRegion
				.getEnd(); newStartPosition += determinePositionDelta(tooManyCombinations, newStartRegion)) {
			for (int newEndPosition = newEndRegion.getStart(); newEndPosition <= newEndRegion
					.getEnd(); newEndPosition += determinePositionDelta(tooManyCombinations, newEndRegion)) {
				// Combinations that would give a negative length are skipped.
				if (newStartPosition > newEndPosition) {
					continue;
				}
				int length = newEndPosition - newStartPosition + 1;
				// This key layout must stay identical to determineNewKey, or no old key can ever
				// hit a new finding.
				result.add(newStartPosition + ":" + length + ":" + oldFinding.getNormalizedMessage() + ":"
						+ newPathAndDiff.getFirst());
			}
		}
		return result;
	}

	/**
	 * Returns the amount by which every new position must be increased. 1 if
	 * there aren't too many position combinations. Otherwise the length of the
	 * relevant region minus one (at least 1), so that only the boundaries of the
	 * region are tried.
	 */
	private static int determinePositionDelta(boolean tooManyCombinations, Region region) {
		if (tooManyCombinations) {
			// For a region of length 5 the step is 4, visiting only start and end; length 1 or 2
			// still steps by 1 so the loop terminates.
			return Math.max(1, region.getLength() - 1);
		}
		return 1;
	}

	/**
	 * Given indices of start and end of a finding, calculates the new indices /
	 * region where according to the given diff the finding should now be
	 * located.
	 *
	 * @return the start region and end region of the finding location
	 */
	/* package */ static Pair<Region, Region> determineNewStartAndEndRegions(Delta<?> diff,
			int oldStartIndex, int oldEndIndex) {
		int minNewStartIndex = oldStartIndex;
		int maxNewStartIndex = oldStartIndex;
		int minNewEndIndex = oldEndIndex;
		int maxNewEndIndex = oldEndIndex;

		// Positions are walked in delta order and each step shifts the running bounds, so the
		// ordering of the delta matters.
		for (int i = 0; i < diff.getSize(); i++) {
			int position = diff.getPosition(i);
			if (position < 0) {
				// This is a Deletion Position. It is not included in the new
				// file and thus we have to adjust the old index.
				int correctedPosition = -position - 1;
				// Compared against the old bounds, because deletion positions are old-file
				// indices.
				if (correctedPosition < oldStartIndex) {
					minNewStartIndex--;
					maxNewStartIndex--;
					minNewEndIndex--;
					maxNewEndIndex--;
				} else if (correctedPosition <= oldEndIndex) {
					minNewEndIndex--;
					maxNewEndIndex--;
				}
			} else {
				// This is an Addition Position. It is included in the new file
				// but not in the old file.
				int correctedPosition = position - 1;
				// There a couple of special cases that must be handled
				// Addition before start: Add 1 to everything
				if (correctedPosition < minNewStartIndex) {
					minNewStartIndex++;
					maxNewStartIndex++;
					minNewEndIndex++;
					maxNewEndIndex++;
				} else if (correctedPosition <= maxNewStartIndex) {
					// Addition inside of the beginning: Add 1 to max and
					// everything beyond
					maxNewStartIndex++;
					minNewEndIndex++;
					maxNewEndIndex++;
				} else if (correctedPosition <= minNewEndIndex) {
					// Addition inside of range beyond beginning: Add 1 to min
					// and max end
					minNewEndIndex++;
					maxNewEndIndex++;
				} else if (correctedPosition <= maxNewEndIndex + 1) {
					// Addition at the very end: Add 1 to max end
					maxNewEndIndex++;
				}
			}
		}

		// Start and end ranges overlap badly enough that no valid region remains.
		if (maxNewStartIndex > minNewEndIndex) {
			return null;
		}

		return new Pair<>(new Region(minNewStartIndex, maxNewStartIndex), new Region(minNewEndIndex, maxNewEndIndex));
	}

	/**
	 * Invoked by the cache to calculate the Diffs between paths that have
	 * changes.
	 */
	private final class DeltaCalculator implements
			IParameterizedFactory<Pair<String, Delta<TrackedUnit>>, String, NeverThrownRuntimeException> {

		/**
		 * The initial maximum diff size to use. If this threshold is hit by
		 * {@link #MAX_DIFF_SIZE_HIT_LIMIT} elements, the threshold is lowered.
		 */
		private static final int INITIAL_MAX_DIFF_SIZE = 10000;

		/**
		 * The factor by which to reduce the maximum diff size when at least 20
		 * elements hit the maximum, until the {@link #LOWEST_MAX_DIFF_SIZE} is
		 * reached.
		 */
		private static final int MAX_DIFF_REDUCTION_FACTOR = 10;

		/**
		 * The lower bound on the maximum diff size. Beyond this point, we don't
		 * reduce the maximum diff size any further.
		 */
		private static final int LOWEST_MAX_DIFF_SIZE = 100;

		/**
		 * The number of elements that must hit the threshold before the
		 * threshold is reduced by a factor of
		 * {@link #MAX_DIFF_REDUCTION_FACTOR}.
		 */
		private static final int MAX_DIFF_SIZE_HIT_LIMIT = 20;

		/**
		 * The maximum diff size for one file. When this maximum is hit, we abort
		 * the calculation and say that we don't know the diff.
		 */
		private int maxDiffSize = INITIAL_MAX_DIFF_SIZE;

		/**
		 * The paths that hit the maximum diff size. When we reach
		 * {@link #MAX_DIFF_SIZE_HIT_LIMIT} path hits, we reduce the threshold.
		 */
		private Set<String> maxDiffHitPaths = new HashSet<>();

		/** {@inheritDoc} */
		@Override
		public Pair<String, Delta<TrackedUnit>> create(String oldUniformPath) {
			TrackedElement oldElement = oldElements.get(oldUniformPath);
			TrackedElement newElement = oldElement.getPeerElement();

			// The null result is cached, so later lookups for this path also return no keys.
			if (newElement == null) {
				// The old element was deleted and has no peer here
				return null;
			}

			Delta<TrackedUnit> delta = Diff.computeDelta(oldElement.getUnits(), newElement.getUnits(), maxDiffSize);

			// Reaching the limit means the diff was cut off and cannot be trusted for positions.
			if (delta.getSize() >= maxDiffSize) {
				handleMaxDiffSizeHit(newElement);
				return NO_DIFF;
			}

			return new Pair<>(newElement.getUniformPath(), delta);
		}

		/**
		 * Signals that the delta calculation hit the maximum threshold. If 20
		 * elements hit the maximum, we reduce it.
		 */
		private void handleMaxDiffSizeHit(TrackedElement element) {
			// Once at or below 100, further hits are ignored and the limit stays fixed.
			if (maxDiffSize <= LOWEST_MAX_DIFF_SIZE) {
				return;
			}

			maxDiffHitPaths.add(element.getUniformPath());

			// After 20 distinct paths hit the limit it drops tenfold, from 10000 to 1000, then to
			// 100; the set is cleared to count afresh. Already cached results keep the old limit.
			if (maxDiffHitPaths.size() >= MAX_DIFF_SIZE_HIT_LIMIT) {
				logger.error("Maximal diff size of " + maxDiffSize + " hit too often during tracking. "
						+ "Reducing maximal diff size. Culprits (which might include generated code) are: "
						+ StringUtils.concat(maxDiffHitPaths, ", "));
				maxDiffSize = maxDiffSize / MAX_DIFF_REDUCTION_FACTOR;
				maxDiffHitPaths.clear();
			}
		}
	}
}

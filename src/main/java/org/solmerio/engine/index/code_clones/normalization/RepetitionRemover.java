package org.solmerio.engine.index.code_clones.normalization;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.code_clones.core.Unit;
import org.solmerio.engine.code_clones.detection.SentinelUnit;
import org.solmerio.lib.commons.region.RegionSet;

/**
 * Removes repetitive statements in the unit stream to avoid slowdown due to
 * trivial duplication.
 */
public class RepetitionRemover {

	/** The minimal length of a repetition to detect. */
	private static final RepetitionDetector REPETITION_DETECTOR = new RepetitionDetector(2, 20);

	/** Remove parts of the token stream that have repetitions. */
	public static List<Unit> removeRepetitions(List<Unit> units) {
		// Only runs of at least 20 units with period 2 are removed.
		RegionSet removedRegions = REPETITION_DETECTOR.detectRepetitions(units);
		if (removedRegions == null || removedRegions.isEmpty()) {
			// The same list instance is returned when nothing is removed.
			return units;
		}

		RegionSet compact = removedRegions.createCompact();
		return applyRemovals(units, compact);
	}

	/** Create a list of units with removals applied. */
	private static List<Unit> applyRemovals(List<Unit> units, RegionSet removed) {
		List<Unit> result = new ArrayList<>();
		boolean inRemoval = false;
		for (int i = 0; i < units.size(); i++) {

			// The remaining units of a removed run are dropped, and the first unit after the run
			// is kept.
			if (inRemoval) {
				if (!removed.contains(i)) {
					inRemoval = false;
					result.add(units.get(i));
				}
				continue;
			}

			if (removed.contains(i)) {
				inRemoval = true;
				// Each maximal run of removed indices collapses into one SentinelUnit built from
				// its first unit. Removing 3..24 from 30 units leaves 9 units.
				result.add(new SentinelUnit(units.get(i)));
			} else {
				result.add(units.get(i));
			}
		}

		return result;
	}

}

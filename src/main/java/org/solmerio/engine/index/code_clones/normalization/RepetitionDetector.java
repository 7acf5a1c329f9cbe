package org.solmerio.engine.index.code_clones.normalization;

import java.util.List;

import org.solmerio.engine.code_clones.core.Unit;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

/**
 * A simple repetition detector that can be configured to detect consecutive
 * repetitions with given step size.
 */
public class RepetitionDetector {

	/**
	 * Period of the repetition: each unit is compared with the unit this many positions earlier.
	 */
	private final int repetitionStep;
	/**
	 * Minimal number of units a run must cover to be reported.
	 */
	private final int minimalRegionSize;

	/**
	 * Constructor. Initialize a new repetition detector with a given
	 * repetition step (how far to search repetions and a minimal region size
	 * (minimal number of units a repetition has to have to count as repetition).
	 */
	public RepetitionDetector(int repetitionStep, int minimalRegionSize) {
		this.repetitionStep = repetitionStep;
		this.minimalRegionSize = minimalRegionSize;

		// This keeps the quick-check index startIndex + minimalRegionSize - 1 - repetitionStep at
		// or after startIndex.
		CCSMAssert.isTrue(repetitionStep < minimalRegionSize,
				"Expecting repetition step to be smaller then region size.");
	}

	/**
	 * Detect sequences of consecutive repetitions. The repetitions are
	 * returned as region set. A return value of null means no repetitions
	 * could be found.
	 */
	public RegionSet detectRepetitions(List<Unit> units) {

		RegionSet result = null;
		// Lists shorter than minimalRegionSize never enter the loop and yield null.
		for (int startIndex = 0; startIndex <= units.size() - minimalRegionSize; startIndex++) {

			// We check whether a pattern is begins by making a quick check:
			Unit lastUnit = units.get(startIndex + minimalRegionSize - 1);
			// With step 2 and size 7 at start 0, units 6 and 4 are compared.
			Unit lastUnitComparison = units.get(startIndex + minimalRegionSize - 1 - repetitionStep);

			// A mismatch rules out every start whose window contains that pair. With step 2 and
			// size 7, the start moves by 4 plus the loop increment, from 0 to 5.
			if (!lastUnit.equals(lastUnitComparison)) {
				// shift beginning of pattern
				startIndex += minimalRegionSize - 1 - repetitionStep;
				continue;
			}

			// Compute the maximal size of the pattern:
			int length = scanForPattern(units, startIndex);

			// adjust length to avoid patterns XAXAXAXAAA
			int adjustedLength = adjustLength(units, startIndex, length);

			// detected pattern is only added if it is big enough
			if (adjustedLength >= minimalRegionSize) {
				if (result == null) {
					result = new RegionSet();
				}
				// Region ends are inclusive, so a run of 8 units starting at 3 becomes [3, 10].
				result.add(new Region(startIndex, startIndex + adjustedLength - 1));
			}

			// continue after the detected pattern
			startIndex += length - repetitionStep;
		}
		// null rather than an empty set when no run was found.
		return result;
	}

	/** Adjust length to avoid patterns XAXAXAXAAA */
	private int adjustLength(List<Unit> units, int startIndex, int length) {
		// Truncation only applies when the first two units differ (an alternating pattern). Length
		// 9 with step 2 becomes 8, so a trailing partial period is cut off. A run of one repeated
		// unit keeps any length.
		if (length >= minimalRegionSize && !units.get(startIndex).equals(units.get(startIndex + 1))) {
			return length - (length % repetitionStep);
		}
		return length;
	}

	/**
	 * Scan new pattern pattern that matches a repetition pattern. Returns the
	 * number of units the pattern matches.
	 */
	private int scanForPattern(List<Unit> units, int startIndex) {
		// The first repetitionStep units have nothing to compare against, so the result is at
		// least repetitionStep.
		for (int i = startIndex + repetitionStep; i < units.size(); i++) {
			if (!units.get(i).equals(units.get(i - repetitionStep))) {
				return i - startIndex;
			}
		}

		// The pattern runs to the end of the list.
		return units.size() - startIndex;
	}

}

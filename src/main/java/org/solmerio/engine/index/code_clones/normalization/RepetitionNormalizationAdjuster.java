package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.code_clones.core.Unit;
import org.solmerio.lib.commons.region.RegionSet;

/**
 * Adjusts normalized units by switching to conservative ones in case of
 * outstanding repetitions.
 */
public class RepetitionNormalizationAdjuster {

	/** Repetition detector for size 2. Chosen to fill the minmum clone length. */
	private static final RepetitionDetector SIZE2_DETECTOR = new RepetitionDetector(2, 7);

	/** Repetition detector for size 3. Chosen to exceed minmum clone length. */
	private static final RepetitionDetector SIZE3_DETECTOR = new RepetitionDetector(3, 9);

	/**
	 * If a repetition is too smal, go fall back to a conservative normalized
	 * unit.
	 */
	public static void normalizeRepetitionsConservative(List<Unit> units, List<Unit> conservativeUnits,
			List<ShallowEntity> parseTree) {
		// Both passes only swap units to their conservative counterparts and never back, so their
		// order does not change the result.
		normalizeByRepetitiveStatements(units, conservativeUnits);
		// Without a parse tree, only the detection of repeated statements runs.
		if (parseTree != null) {
			normalizeByRepetitveGetters(units, conservativeUnits, parseTree);
		}
	}

	/** If a repetition is too smal, go fall back to a conservative normalized unit. */
	private static void normalizeByRepetitiveStatements(List<Unit> units, List<Unit> conservativeUnits) {
		// Regions hold unit indices, so units and conservativeUnits must be the same length and
		// aligned by index.
		RegionSet plainRepetitions = detectRepetitions(units);
		if (plainRepetitions == null || plainRepetitions.isEmpty()) {
			return;
		}

		for (int i = 0; i < units.size(); i++) {
			if (plainRepetitions.contains(i)) {
				units.set(i, conservativeUnits.get(i));
			}
		}
	}

	/** Detect repetitions of substantial size. */
	private static RegionSet detectRepetitions(List<Unit> units) {
		// Both detectors satisfy the constructor rule: step 2 is below 7, and step 3 is below 9.
		RegionSet sizeTwoRepetitions = SIZE2_DETECTOR.detectRepetitions(units);
		RegionSet sizeThreeRepetitions = SIZE3_DETECTOR.detectRepetitions(units);

		// Either result may be null. The merge adds into the size-2 set, which the detector has
		// just created.
		if (sizeTwoRepetitions == null) {
			return sizeThreeRepetitions;
		}

		if (sizeThreeRepetitions != null) {
			sizeTwoRepetitions.addAll(sizeThreeRepetitions);
		}

		return sizeTwoRepetitions;
	}

	/** If a getter-repetition is too smal, go fall back to a conservative normalized unit. */
	private static void normalizeByRepetitveGetters(List<Unit> units, List<Unit> conservativeUnits,
			List<ShallowEntity> parseTree) {
		// These regions are compared against unit offsets, not unit indices. A unit touching a
		// region at its start or its end is switched.
		RegionSet entityRepetitions = SimpleGetterSequenceDetector.findRegions(parseTree);
		if (entityRepetitions == null || entityRepetitions.isEmpty()) {
			return;
		}

		for (int i = 0; i < units.size(); i++) {
			Unit currentUnit = units.get(i);
			if (entityRepetitions.contains(currentUnit.getFilteredStartOffset())
					|| entityRepetitions.contains(currentUnit.getFilteredEndOffset())) {
				units.set(i, conservativeUnits.get(i));
			}
		}
	}
}

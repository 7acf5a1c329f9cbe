package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for {@link TrackedUnit}s. */
public class TrackedUnitUtils {

	/** Splits the text of the element into units, one per line (unit i is line i + 1). */
	public static List<TrackedUnit> splitElementIntoUnits(TokenElementInfo elementInfo) {
		List<TrackedUnit> units = new ArrayList<>();
		// One unit per line in order. TrackedFindingWithContext relies on this when it subtracts 1
		// from a line number.
		for (String line : StringUtils.splitLinesAsList(elementInfo.getText())) {
			units.add(new TrackedUnit(line));
		}
		return units;
	}
}

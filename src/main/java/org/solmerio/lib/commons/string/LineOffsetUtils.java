package org.solmerio.lib.commons.string;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Conversions between offset-based and line-based regions. */
public final class LineOffsetUtils {

	/** No instances. */
	private LineOffsetUtils() {
		// utility class
	}

	/** Converts the offset region to the region of the lines containing its start and end. */
	public static LineBasedRegion convertToLineRegion(OffsetBasedRegion region, LineOffsetConverter converter) {
		// Both offsets are converted the same way. An end offset that equals the start of a line
		// therefore maps to that line.
		return new LineBasedRegion(converter.getLine(region.getStart()), converter.getLine(region.getEnd()));
	}
}

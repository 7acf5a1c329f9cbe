/*
 * Builds a line coverage record for one element by mapping each method id to its offset region and
 * marking every line that region spans as partially covered.
 */
package com.melnevo.index.testgap;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Line coverage util methods.
 */
public class TestGapLineCoverageUtils {

	/**
	 * Creates line coverage information for the given element, marking all lines
	 * of the given methods as partially covered.
	 */
	public static LineCoverageInfo createLineCoverageInfo(TokenElementInfo element, long timestamp,
			Function<String, OffsetBasedRegion> regionMapper, List<String> methodIds) {
		// The mapper's offsets are turned into line numbers using this element's own text, so the
		// mapper must return offsets into that same text.
		LineOffsetConverter converter = new LineOffsetConverter(element.getText());
		LineCoverageInfo info = new LineCoverageInfo(timestamp, true);

		for (String methodId : methodIds) {
			OffsetBasedRegion offsetBasedRegion = regionMapper.apply(methodId);
			int startLine = converter.getLine(offsetBasedRegion.getStart());
			int endLine = converter.getLine(offsetBasedRegion.getEnd());

			// Both end lines are inclusive, so a region on one line marks just that line; an empty
			// methodIds list returns an info with no lines added.
			for (int line = startLine; line <= endLine; line++) {
				info.addLineCoverage(line, ELineCoverage.PARTIALLY_COVERED);
			}
		}
		return info;
	}

}

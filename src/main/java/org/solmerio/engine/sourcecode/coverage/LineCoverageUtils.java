package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;

/** Utility methods for line coverage. */
public class LineCoverageUtils {

	/**
	 * Returns a new info whose lines are mapped by the adjuster to the new text.
	 * Coverage of lines that were changed is dropped. No info (null) gives null.
	 *
	 * @throws SolmeRioException
	 *             if the info refers to lines that do not exist in the old text
	 */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverageInfo, LocationAdjuster adjuster)
			throws SolmeRioException {
		if (coverageInfo == null) {
			return null;
		}
		LineCoverageInfo result = new LineCoverageInfo(coverageInfo.getTimestamp(), coverageInfo.isMethodAccurate());
		for (int line : coverageInfo.getAllCoverableLines()) {
			if (line < 1 || line > adjuster.getOldLineCount()) {
				throw new SolmeRioException("Coverage refers to line " + line + ", but the text has only "
						+ adjuster.getOldLineCount() + " lines");
			}
			int adjustedLine = adjuster.adjustLine(line);
			// Non-positive results are dropped; if two old lines map to the same new line, the
			// higher coverage wins.
			if (adjustedLine > 0) {
				result.addLineCoverage(adjustedLine, coverageInfo.getLineCoverage(line));
			}
		}
		return result;
	}
}

package com.melnevo.index.testcoverage;

import java.util.List;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Adjusts the number of coverable branches of C/C++ files whose coverable volume is filtered: only branches the
 * coverage tool considers coverable count, i.e. present branches with at least one coverable line and implicit
 * branches whose decision line is coverable. Branches in code excluded from coverage measurement are dropped.
 */
public class BMWBranchCoverageAdjuster {

	/** Returns the number of branches that contain coverable lines. */
	public static int calculateAdjustedCoverableBranchCount(List<CodeBranch> branches, LineCoverageInfo lineCoverage,
			ILogger logger) {
		// An empty branch list gives 0.
		int coverable = 0;
		for (CodeBranch branch : branches) {
			if (isCoverable(branch, lineCoverage)) {
				coverable++;
			}
		}
		// Logging is the only effect when branches are dropped; the count alone is returned.
		if (coverable < branches.size()) {
			logger.debug((branches.size() - coverable) + " branches without coverable lines excluded");
		}
		return coverable;
	}

	/** Returns whether the branch contains a coverable line. */
	private static boolean isCoverable(CodeBranch branch, LineCoverageInfo lineCoverage) {
		if (!branch.isPresent()) {
			// A branch that is not present has no lines of its own, so its decision line, the
			// entity's start line, decides.
			return lineCoverage.getLineCoverage(branch.getEntity().getStartLine()) != null;
		}
		// The range is inclusive, and one line with coverage info is enough. A null result means
		// the line is not coverable.
		for (int line = branch.getStartLine(); line <= branch.getEndLine(); line++) {
			if (lineCoverage.getLineCoverage(line) != null) {
				return true;
			}
		}
		return false;
	}
}

package com.melnevo.index.testcoverage;

import java.util.List;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Derives which code branches were taken from line coverage.
 * <ul>
 * <li>A present branch counts as covered if one of its lines (except the line of the decision itself, for
 * multi-line branches of a decision) is covered.</li>
 * <li>An implicit branch (e.g. the missing 'else' of an 'if', or the exit of a loop) counts as covered if the
 * decision line was executed and either the decision line is only partially covered (the coverage tool saw not all
 * of its branches), or the opposite branch was not executed, or the decision is a loop (which is left eventually
 * once it is entered).</li>
 * </ul>
 */
public class LineCoverageToBranchCoverageConverter {

	/** The line coverage. */
	private final LineCoverageInfo lineCoverage;

	/** The branches of the file. */
	private final List<CodeBranch> branches;

	/** The logger. */
	private final ILogger logger;

	/** Constructor. */
	public LineCoverageToBranchCoverageConverter(LineCoverageInfo lineCoverage, List<CodeBranch> branches,
			ILogger logger) {
		this.lineCoverage = lineCoverage;
		this.branches = branches;
		this.logger = logger;
	}

	/** Returns the number of branches that were taken according to the line coverage. */
	public int calculateNumberOfCoveredBranches() {
		int covered = 0;
		for (CodeBranch branch : branches) {
			if (isCovered(branch)) {
				covered++;
			}
		}
		logger.debug(covered + " of " + branches.size() + " branches covered");
		return covered;
	}

	/** Returns whether the branch was taken. */
	private boolean isCovered(CodeBranch branch) {
		if (branch.isPresent()) {
			return isBodyCovered(branch);
		}
		// For an implicit branch the decision line is the start line of the branch's entity. If
		// that line never ran, the implicit path cannot have run either.
		int decisionLine = branch.getEntity().getStartLine();
		ELineCoverage decisionCoverage = lineCoverage.getLineCoverage(decisionLine);
		if (!isCovered(decisionCoverage)) {
			return false;
		}
		CodeBranch counterBranch = branch.getCounterBranch();
		// Any one of these is enough. A partial decision line means some outcome went unseen, and
		// without a counter branch there is nothing else to take. An unexecuted counter body means
		// this path ran, and a loop is always left.
		return decisionCoverage == ELineCoverage.PARTIALLY_COVERED || counterBranch == null
				|| !isBodyCovered(counterBranch) || isLoop(branch);
	}

	/** Returns whether a line of the branch body is covered. */
	private boolean isBodyCovered(CodeBranch branch) {
		int start = branch.getStartLine();
		if (branch.getDecision() != null && start == branch.getEntity().getStartLine()
				&& branch.getEndLine() > start) {
			start++;
		}
		for (int line = start; line <= branch.getEndLine(); line++) {
			if (isCovered(lineCoverage.getLineCoverage(line))) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the decision of the branch is a loop. */
	private static boolean isLoop(CodeBranch branch) {
		// A null subtype becomes "null", which matches no loop word. "do" must be the whole
		// subtype, while the other words may appear anywhere in it.
		String subtype = String.valueOf(branch.getEntity().getSubtype()).toLowerCase();
		return subtype.contains("while") || subtype.contains("for") || subtype.contains("loop")
				|| subtype.equals("do");
	}

	/** Returns whether the coverage counts as executed. */
	private static boolean isCovered(ELineCoverage coverage) {
		// Any other value, including null, counts as not executed.
		return coverage == ELineCoverage.FULLY_COVERED || coverage == ELineCoverage.PARTIALLY_COVERED;
	}
}

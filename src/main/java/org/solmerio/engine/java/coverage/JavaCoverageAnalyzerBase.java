package org.solmerio.engine.java.coverage;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableStatementUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base class for Java coverage analyses, providing the adjustment of byte code line coverage to the source. */
public abstract class JavaCoverageAnalyzerBase {

	/**
	 * Adjusts coverage measured on byte code to the statements of the source:
	 * byte code of a statement spanning several lines is often attributed to a
	 * later line only, so the first line of each coverable statement gets the
	 * best coverage found on any of its lines (for block statements: the lines of
	 * the head).
	 */
	public static void adjustCoverageToEntities(LineCoverageInfo coverageInfo, List<ShallowEntity> entities) {
		// Without entities nothing is adjusted, and the coverage stays as measured.
		if (entities == null) {
			return;
		}
		for (ShallowEntity statement : CoverableStatementUtils.filterNonCoverableStatements(
				ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.STATEMENT))) {
			int endLine = statement.getEndLine();
			if (statement.hasChildren() && !statement.ownStartTokens().isEmpty()) {
				// only the head (e.g. the condition) of block statements
				endLine = CollectionUtils.getLast(statement.ownStartTokens()).getLineNumber() + 1;
			}
			ELineCoverage best = null;
			for (int line = statement.getStartLine(); line <= endLine; line++) {
				ELineCoverage coverage = coverageInfo.getLineCoverage(line);
				// The enum's compareTo decides what counts as best. Lines without coverage info
				// are skipped.
				if (coverage != null && (best == null || coverage.compareTo(best) > 0)) {
					best = coverage;
				}
			}
			if (best != null) {
				// Only the start line is overwritten, and the other lines keep their own coverage.
				// Statements with no coverage on any scanned line stay untouched.
				coverageInfo.addLineCoverage(statement.getStartLine(), best);
			}
		}
	}
}

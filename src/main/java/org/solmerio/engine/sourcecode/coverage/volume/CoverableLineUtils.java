package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/** Determines coverable lines from shallow entities. */
public class CoverableLineUtils {

	/**
	 * Returns the (1-based) coverable lines of the entities: the start line of
	 * each entity and of each coverable statement nested in it. For ABAP and
	 * COBOL, where statements are executed as a whole, all lines of a statement
	 * are coverable.
	 */
	public static Set<Integer> determineLinesFromEntities(ELanguage language, Collection<ShallowEntity> entities) {
		// The TreeSet sorts the lines and drops duplicates, since an entity and its nested
		// statements can start on the same line.
		Set<Integer> lines = new TreeSet<>();
		for (ShallowEntity entity : entities) {
			addLines(language, entity, lines);
			// Nested statements are filtered by CoverableStatementUtils before their lines are
			// added, so statements it removes add no lines.
			for (ShallowEntity nested : CoverableStatementUtils
					.filterNonCoverableStatements(
					ShallowEntityTraversalUtils.listEntitiesOfType(entity.getChildren(), EShallowEntityType.STATEMENT))) {
				addLines(language, nested, lines);
			}
		}
		return lines;
	}

	/** Adds the coverable lines of a single entity. */
	private static void addLines(ELanguage language, ShallowEntity entity, Set<Integer> lines) {
		// By default only the start line counts. Only ABAP and COBOL entities without children
		// span to their end line; entities with children get their inner lines from the nested
		// statements.
		int endLine = entity.getStartLine();
		if ((language == ELanguage.ABAP || language == ELanguage.COBOL) && !entity.hasChildren()) {
			endLine = entity.getEndLine();
		}
		for (int line = entity.getStartLine(); line <= endLine; line++) {
			lines.add(line);
		}
	}
}

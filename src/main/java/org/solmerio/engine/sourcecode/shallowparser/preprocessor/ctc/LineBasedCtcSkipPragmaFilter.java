package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.Set;

/** Collects the lines of all entities in ctc skip regions. */
public class LineBasedCtcSkipPragmaFilter extends CtcSkipPragmaFilterBase {

	/** The lines in skip regions. */
	private final Set<Integer> linesInCtcSkip = new HashSet<>();

	/** Adds the lines of the entity. */
	@Override
	protected void visitShallowEntityInCtcSkip(ShallowEntity shallowEntity) {
		// Adds every line from start to end inclusive. Overlapping entities add each line once
		// because this is a set.
		for (int line = shallowEntity.getStartLine(); line <= shallowEntity.getEndLine(); line++) {
			linesInCtcSkip.add(line);
		}
	}

	/** Returns the (1-based) lines in skip regions. */
	public Set<Integer> getLinesInCtcSkip() {
		// This returns the live set, not a copy.
		return linesInCtcSkip;
	}
}

package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.function.Predicate;

/**
 * Predicate which tracks ctc skip pragma regions and visits every shallow
 * entity within such a region.
 */
public class CtcSkipPragmaFilterBase implements Predicate< ShallowEntity > {

	private static final String PRAGMA_CTC_SKIP_BEGIN = "#pragma ctc skip";
	private static final String PRAGMA_CTC_SKIP_END = "#pragma ctc endskip";

	private int activeCtcSkips = 0;

	/**
	 * Updates the ctc skip state for the given shallow entity and visits it if
	 * it lies within a skipped region.
	 *
	 * @return always false.
	 */
	@Override
	public boolean test(ShallowEntity shallowEntity) {

		if (shallowEntity.getSubtype().trim().toLowerCase().equals(PRAGMA_CTC_SKIP_BEGIN)) {
			activeCtcSkips++;
		}
		if (activeCtcSkips > 0) {
			visitShallowEntityInCtcSkip(shallowEntity);
		}
		if (shallowEntity.getSubtype().trim().toLowerCase().equals(PRAGMA_CTC_SKIP_END)) {
			activeCtcSkips--;
		}

		// Always returning false means nothing is selected by this predicate; it works only
		// through its visits.
		return false;
	}

	/** Called for each entity within a ctc skip region; to be overridden by subclasses. */
	protected void visitShallowEntityInCtcSkip(ShallowEntity shallowEntity) {
	}

}

package org.solmerio.engine.code_clones.index.report;

import org.solmerio.engine.code_clones.core.CloneClass;

/** Receives the clone classes found by the clone index. */
public interface ICloneClassReporter {

	/**
	 * Returns whether a clone class of the given size should be created and reported at all (allows skipping
	 * expensive work for unwanted classes).
	 */
	boolean shouldReport(int normalizedLength, int numberOfClones);

	/** Reports a clone class. */
	void report(CloneClass cloneClass);
}

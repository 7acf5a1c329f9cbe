package org.solmerio.engine.code_clones.index.report;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.code_clones.core.CloneClass;

/** Reporter that collects all clone classes. */
public class CollectingCloneClassReporter implements ICloneClassReporter {

	/** The collected clone classes. */
	private final List<CloneClass> cloneClasses = new ArrayList<>();

	/** Reports every clone class. */
	@Override
	public boolean shouldReport(int normalizedLength, int numberOfClones) {
		// This always returns true, so every clone class that is built gets reported.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void report(CloneClass cloneClass) {
		cloneClasses.add(cloneClass);
	}

	/** Returns the collected clone classes. */
	public List<CloneClass> getCloneClasses() {
		// This returns the live list, so classes reported later also appear in it.
		return cloneClasses;
	}
}

package org.solmerio.engine.code_clones.core;

import java.util.ArrayList;
import java.util.List;

/** A set of clones that are copies of each other (with respect to the normalization). */
public class CloneClass {

	/** Length of the clones in normalized units. */
	private final int normalizedLength;

	/** The clones. */
	private final List<Clone> clones = new ArrayList<>();

	/** Constructor. */
	public CloneClass(int normalizedLength) {
		// The length is not checked against the clones that are added.
		this.normalizedLength = normalizedLength;
	}

	/** Adds a clone. */
	public void add(Clone clone) {
		clones.add(clone);
	}

	/** Returns the clones. */
	public List<Clone> getClones() {
		// The live list is returned, in the order the clones were added.
		return clones;
	}

	/** Returns the length of the clones in normalized units. */
	public int getNormalizedLength() {
		return normalizedLength;
	}
}

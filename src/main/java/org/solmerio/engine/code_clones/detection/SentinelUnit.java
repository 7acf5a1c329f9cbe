package org.solmerio.engine.code_clones.detection;

import org.solmerio.engine.code_clones.core.Unit;

/**
 * Stands in for removed units (e.g. repetitive code). A sentinel equals no other unit, so no clone spans it.
 */
public class SentinelUnit extends Unit {

	/** Version. */
	private static final long serialVersionUID = 1;

	/** Constructor for the sentinel replacing units starting at the given one. */
	public SentinelUnit(Unit unit) {
		super(unit.getFilteredStartOffset(), unit.getFilteredEndOffset(), unit.getElementUniformPath(),
				"\u0000sentinel:" + unit.getElementUniformPath() + ":" + unit.getIndexInElement(),
				unit.getIndexInElement());
	}

	/** A sentinel is equal only to itself. */
	@Override
	public boolean equals(Object other) {
		return this == other;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}

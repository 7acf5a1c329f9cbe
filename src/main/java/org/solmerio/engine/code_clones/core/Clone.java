package org.solmerio.engine.code_clones.core;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** One instance of a clone class: a region of an element, measured in units. */
public class Clone {

	/** Uniform path of the element. */
	private final String uniformPath;

	/** The region of the clone. */
	private final TextRegionLocation location;

	/** Index (in the element) of the first unit. */
	private final int startUnitIndexInElement;

	/** Number of units covered. */
	private final int lengthInUnits;

	/** The units covered (null until set). */
	private List<Unit> units;

	/** Constructor. */
	public Clone(String uniformPath, TextRegionLocation location, int startUnitIndexInElement, int lengthInUnits) {
		// The units stay null until setUnits is called; toString then omits the unit count.
		this.uniformPath = uniformPath;
		this.location = location;
		this.startUnitIndexInElement = startUnitIndexInElement;
		this.lengthInUnits = lengthInUnits;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the clone. */
	public TextRegionLocation getLocation() {
		return location;
	}

	/** Returns the index of the first unit in the element. */
	public int getStartUnitIndexInElement() {
		return startUnitIndexInElement;
	}

	/** Returns the number of units covered. */
	public int getLengthInUnits() {
		return lengthInUnits;
	}

	/** Sets the units covered by the clone (see CloneUtils#setUnits). */
	public void setUnits(List<Unit> units) {
		// There is no check here; CloneUtils.setUnits asserts that the units come from this
		// clone's element.
		this.units = units;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// For path "x", start 5 and length 10 without units, this gives "x[5+10]".
		return uniformPath + "[" + startUnitIndexInElement + "+" + lengthInUnits + "]"
				+ (units == null ? "" : units.size() + " units");
	}
}

package com.melnevo.index.tracking.algorithm;

/**
 * One unit (a line with normalized white space) of the content of a tracked
 * element. Units are compared by their text, so they can be diffed.
 */
public class TrackedUnit {

	/** The normalized text. */
	private final String text;

	/** Constructor. */
	public TrackedUnit(String text) {
		// Trims and collapses runs of white space, so " a \t b " and "a b" are equal units.
		this.text = text.trim().replaceAll("\\s+", " ");
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// equals and hashCode both use the normalized text, so units work as hash keys.
		return other instanceof TrackedUnit && ((TrackedUnit) other).text.equals(text);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return text.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return text;
	}
}

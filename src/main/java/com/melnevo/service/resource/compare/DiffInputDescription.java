package com.melnevo.service.resource.compare;

/** The two sides of a diff to show, e.g. a file before and after the commit that introduced a finding. */
public class DiffInputDescription {

	/** The left (old) side. */
	private final DiffInputLocation left;

	/** The right (new) side. */
	private final DiffInputLocation right;

	/** Constructor. */
	public DiffInputDescription(DiffInputLocation left, DiffInputLocation right) {
		this.left = left;
		// Both sides are stored as given, and neither is checked for null.
		this.right = right;
	}
}

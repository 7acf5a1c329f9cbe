package com.melnevo.index.dataflow.nullpointer;

import com.melnevo.index.dataflow.ILattice;

/**
 * Lattice of the nullness of a variable. A variable that is null on one path and
 * set on another is {@link ENullness#SOMETIMES_NULL}.
 */
public class NullPointerLattice implements ILattice<NullPointerLattice.ENullness> {

	/** The singleton instance. */
	public static final NullPointerLattice INSTANCE = new NullPointerLattice();

	/** Nullness of a variable. */
	public enum ENullness {

		/** No value known yet (bottom). */
		UNKNOWN,

		/** Definitely not null. */
		NON_NULL,

		/** Unknown value, e.g. the result of a call. */
		MAYBE_NULL,

		/** Definitely null. */
		NULL,

		/** Null on at least one path (top). */
		SOMETIMES_NULL
	}

	/** Use {@link #INSTANCE}. */
	private NullPointerLattice() {
	}

	/** {@inheritDoc} */
	@Override
	public ENullness getBottom() {
		return ENullness.UNKNOWN;
	}

	/** {@inheritDoc} */
	@Override
	public ENullness leastUpperBound(ENullness value1, ENullness value2) {
		// UNKNOWN and null act as identity, so joining with bottom returns the other value
		// unchanged.
		if (value1 == value2 || value2 == null || value2 == ENullness.UNKNOWN) {
			return value1;
		}
		if (value1 == null || value1 == ENullness.UNKNOWN) {
			return value2;
		}
		// Any path that may be null lifts the join to top, e.g. NULL joined with NON_NULL or
		// MAYBE_NULL gives SOMETIMES_NULL.
		if (value1 == ENullness.NULL || value2 == ENullness.NULL || value1 == ENullness.SOMETIMES_NULL
				|| value2 == ENullness.SOMETIMES_NULL) {
			return ENullness.SOMETIMES_NULL;
		}
		// NON_NULL joined with MAYBE_NULL
		return ENullness.MAYBE_NULL;
	}
}

package com.melnevo.index.dataflow;

/**
 * Lattice used to detect infeasible paths: a variable that is known to be null on
 * a path and is then assumed to be non-null (or vice versa) gets the value
 * {@link EFeasibility#INFEASIBLE_VALUE}, which terminates the path.
 */
public class PathFeasibilityLattice implements ILattice<PathFeasibilityLattice.EFeasibility> {

	/** The singleton instance. */
	public static final PathFeasibilityLattice INSTANCE = new PathFeasibilityLattice();

	/** The feasibility values of a variable. */
	public enum EFeasibility {

		/** Nothing is known (bottom). */
		UNKNOWN,

		/** The variable is null. */
		NULL,

		/** The variable is not null. */
		NON_NULL,

		/** Contradicting facts (top): the path cannot be executed. */
		INFEASIBLE_VALUE
	}

	/** Use {@link #INSTANCE}. */
	private PathFeasibilityLattice() {
	}

	/** {@inheritDoc} */
	@Override
	public EFeasibility getBottom() {
		return EFeasibility.UNKNOWN;
	}

	/** {@inheritDoc} */
	@Override
	public EFeasibility leastUpperBound(EFeasibility value1, EFeasibility value2) {
		// UNKNOWN acts as identity and equal values stay unchanged.
		if (value1 == value2 || value2 == EFeasibility.UNKNOWN) {
			return value1;
		}
		if (value1 == EFeasibility.UNKNOWN) {
			return value2;
		}
		// Differing known values contradict, e.g. NULL joined with NON_NULL gives
		// INFEASIBLE_VALUE; INFEASIBLE_VALUE joined with anything stays INFEASIBLE_VALUE.
		return EFeasibility.INFEASIBLE_VALUE;
	}
}

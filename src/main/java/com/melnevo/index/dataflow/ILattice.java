package com.melnevo.index.dataflow;

/**
 * A (join semi-)lattice over the values tracked by a dataflow analysis.
 *
 * @param <ValueT>
 *            the lattice elements
 */
public interface ILattice<ValueT> {

	/** Returns the least element, i.e. the value of a variable without information. */
	ValueT getBottom();

	/** Returns the least upper bound (join) of the two values. */
	ValueT leastUpperBound(ValueT value1, ValueT value2);
}

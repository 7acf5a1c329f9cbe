package com.melnevo.index.dataflow;

/**
 * A totally ordered lattice with three elements bottom &lt; middle &lt; top. The
 * least upper bound is the larger of both values.
 */
public class TernaryLattice<ValueT> implements ILattice<ValueT> {

	/** The least element. */
	private final ValueT bottom;

	/** The middle element. */
	private final ValueT middle;

	/** The greatest element. */
	private final ValueT top;

	/** Constructor. */
	public TernaryLattice(ValueT bottom, ValueT middle, ValueT top) {
		this.bottom = bottom;
		this.middle = middle;
		this.top = top;
	}

	/** {@inheritDoc} */
	@Override
	public ValueT getBottom() {
		return bottom;
	}

	/** {@inheritDoc} */
	@Override
	public ValueT leastUpperBound(ValueT value1, ValueT value2) {
		// Top absorbs everything, e.g. leastUpperBound(middle, top) is top.
		if (top.equals(value1) || top.equals(value2)) {
			return top;
		}
		// top and middle are the receivers of equals, so they must not be null; the arguments may
		// be.
		if (middle.equals(value1) || middle.equals(value2)) {
			return middle;
		}
		// Also the result for values equal to none of the three elements.
		return bottom;
	}
}

package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair of two values that cannot be changed through this type. Equality and hash code are based on both values.
 */
public class ImmutablePair<S, T> implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The first value. */
	protected S first;

	/** The second value. */
	protected T second;

	/** Constructor. */
	public ImmutablePair(S first, T second) {
		// The fields are protected and non-final so that Pair can replace them.
		this.first = first;
		this.second = second;
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ImmutablePair)) {
			return false;
		}
		ImmutablePair<?, ?> pair = (ImmutablePair<?, ?>) other;
		// instanceof is used rather than a class check, so a Pair equals an ImmutablePair holding
		// equal values.
		return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Null values hash as 0, so (null,null) gives 0.
		return 31 * Objects.hashCode(first) + Objects.hashCode(second);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}
}

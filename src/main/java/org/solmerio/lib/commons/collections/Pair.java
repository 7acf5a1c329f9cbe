package org.solmerio.lib.commons.collections;

/**
 * A pair of two values that can both be replaced.
 */
public class Pair<S, T> extends ImmutablePair<S, T> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public Pair(S first, T second) {
		super(first, second);
	}

	/** Copy constructor. */
	public Pair(ImmutablePair<? extends S, ? extends T> other) {
		// Reads the protected fields of other directly.
		super(other.first, other.second);
	}

	/** Creates a pair, inferring the types from the arguments. */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}

	/** Sets the first value. */
	public void setFirst(S first) {
		// Changing a value changes equals and hashCode, so a pair must not be changed while it is
		// a key in a hash collection.
		this.first = first;
	}

	/** Sets the second value. */
	public void setSecond(T second) {
		this.second = second;
	}
}

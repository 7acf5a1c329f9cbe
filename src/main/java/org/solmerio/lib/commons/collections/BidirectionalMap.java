package org.solmerio.lib.commons.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A one-to-one mapping between first and second values that can be queried in both directions. Putting a pair
 * removes any earlier pair with the same first or the same second value.
 */
public class BidirectionalMap<S, T> {

	/** Maps first to second values. */
	private final Map<S, T> firstToSecond = new HashMap<>();

	/** Maps second to first values. */
	private final Map<T, S> secondToFirst = new HashMap<>();

	/** Adds the pair, replacing any pairs with the same first or second value. */
	public void put(S first, T second) {
		// containsKey is used instead of checking the removed value, because null values may be
		// stored. With (a,1) and (b,2), put(a,2) drops both pairs and leaves only (a,2).
		if (firstToSecond.containsKey(first)) {
			secondToFirst.remove(firstToSecond.remove(first));
		}
		if (secondToFirst.containsKey(second)) {
			firstToSecond.remove(secondToFirst.remove(second));
		}
		firstToSecond.put(first, second);
		secondToFirst.put(second, first);
	}

	/** Returns the first value for the second value or null. */
	public S getFirst(T second) {
		// Null means either that the value is unmapped or that it is mapped to null;
		// containsSecond tells the two apart.
		return secondToFirst.get(second);
	}

	/** Returns the second value for the first value or null. */
	public T getSecond(S first) {
		return firstToSecond.get(first);
	}

	/** Returns whether the first value is mapped. */
	public boolean containsFirst(S first) {
		return firstToSecond.containsKey(first);
	}

	/** Returns whether the second value is mapped. */
	public boolean containsSecond(T second) {
		return secondToFirst.containsKey(second);
	}

	/** Returns all first values. */
	public UnmodifiableSet<S> getFirstSet() {
		return CollectionUtils.asUnmodifiable(firstToSecond.keySet());
	}
}

package org.solmerio.lib.commons.predicate;

import java.util.ArrayList;
import java.util.List;

/** Static helper methods for {@link IPredicate}s. */
public final class PredicateUtils {

	/** No instances. */
	private PredicateUtils() {
		// utility class
	}

	/** Returns a predicate that accepts every element. */
	public static <T> IPredicate<T> createAllContainingPredicate() {
		// The element is never examined, so null is accepted too.
		return element -> true;
	}

	/** Returns the elements accepted by the predicate, in iteration order. */
	public static <T> List<T> obtainContained(Iterable<T> elements, IPredicate<? super T> predicate) {
		// A new list on every call; empty input gives an empty list.
		List<T> result = new ArrayList<>();
		for (T element : elements) {
			if (predicate.isContained(element)) {
				result.add(element);
			}
		}
		return result;
	}
}

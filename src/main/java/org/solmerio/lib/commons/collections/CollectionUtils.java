package org.solmerio.lib.commons.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Static helpers for creating, combining, filtering, mapping and sorting collections. Unless stated otherwise, the
 * methods return new collections and leave their arguments unchanged.
 */
public class CollectionUtils {

	/** Function that may throw a checked exception. */
	@FunctionalInterface
	public interface FunctionWithException<S, T, X extends Exception> {

		/** Applies the function to the given value. */
		T apply(S value) throws X;
	}

	/** Consumer that may throw a checked exception. */
	@FunctionalInterface
	public interface ConsumerWithException<T, X extends Exception> {

		/** Consumes the given value. */
		void accept(T value) throws X;
	}

	/** The shared empty unmodifiable list. */
	private static final UnmodifiableList<?> EMPTY_LIST = new UnmodifiableList<>(Collections.emptyList());

	/** The shared empty unmodifiable set. */
	private static final UnmodifiableSet<?> EMPTY_SET = new UnmodifiableSet<>(Collections.emptySet());

	/** The shared empty unmodifiable map. */
	private static final UnmodifiableMap<?, ?> EMPTY_MAP = new UnmodifiableMap<>(Collections.emptyMap());

	/** Returns an empty unmodifiable list. */
	@SuppressWarnings("unchecked")
	public static <T> UnmodifiableList<T> emptyList() {
		// The shared instance wraps Collections.emptyList and holds no elements, so one instance
		// can serve every element type.
		return (UnmodifiableList<T>) EMPTY_LIST;
	}

	/** Returns an empty unmodifiable set. */
	@SuppressWarnings("unchecked")
	public static <T> UnmodifiableSet<T> emptySet() {
		return (UnmodifiableSet<T>) EMPTY_SET;
	}

	/** Returns an empty unmodifiable map. */
	@SuppressWarnings("unchecked")
	public static <K, V> UnmodifiableMap<K, V> emptyMap() {
		return (UnmodifiableMap<K, V>) EMPTY_MAP;
	}

	/** Returns the given list or an empty list if it is null. */
	public static <T> List<T> emptyIfNull(List<T> list) {
		if (list == null) {
			// The result is a shared instance, so callers must not add to it.
			return emptyList();
		}
		return list;
	}

	/** Returns whether the collection is null or has no elements. */
	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** Returns an unmodifiable view of the given collection. */
	public static <T> UnmodifiableCollection<T> asUnmodifiable(Collection<? extends T> collection) {
		return new UnmodifiableCollection<>(collection);
	}

	/** Returns an unmodifiable view of the given list. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<? extends T> list) {
		return new UnmodifiableList<>(list);
	}

	/** Returns an unmodifiable view of the given set. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<? extends T> set) {
		return new UnmodifiableSet<>(set);
	}

	/** Returns an unmodifiable view of the given map. */
	public static <K, V> UnmodifiableMap<K, V> asUnmodifiable(Map<? extends K, ? extends V> map) {
		return new UnmodifiableMap<>(map);
	}

	/** Returns a sorted copy of the collection as an unmodifiable list. */
	public static <T extends Comparable<? super T>> UnmodifiableList<T> asSortedUnmodifiableList(
			Collection<? extends T> collection) {
		return new UnmodifiableList<>(sort(collection));
	}

	/** Creates a hash set containing the given elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		// Duplicates collapse into one element.
		return new HashSet<>(Arrays.asList(elements));
	}

	/** Puts all given pairs as key/value entries into the map and returns the map. */
	@SafeVarargs
	public static <K, V, M extends Map<K, V>> M asMap(M map, Pair<? extends K, ? extends V>... entries) {
		for (Pair<? extends K, ? extends V> entry : entries) {
			// Later pairs with an equal key overwrite earlier ones.
			map.put(entry.getFirst(), entry.getSecond());
		}
		return map;
	}

	/** Returns a new list with the elements of the collection in their natural order. */
	public static <T extends Comparable<? super T>> List<T> sort(Collection<? extends T> collection) {
		List<T> result = new ArrayList<>(collection);
		// Elements must be mutually comparable, and null elements throw. Collections.sort is
		// stable, so equal elements keep their relative order.
		Collections.sort(result);
		return result;
	}

	/** Returns a new list with the elements of the collection sorted by the comparator. */
	public static <T> List<T> sort(Collection<? extends T> collection, Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(collection);
		result.sort(comparator);
		return result;
	}

	/** Sorts the pair list in place by the natural order of the first elements. */
	public static <S extends Comparable<? super S>, T> void sortByFirst(PairList<S, T> list) {
		sortByFirst(list, Comparator.naturalOrder());
	}

	/** Sorts the pair list in place by the first elements using the comparator (stable). */
	public static <S, T> void sortByFirst(PairList<S, T> list, Comparator<? super S> comparator) {
		// PairList.sort is stable, so pairs with equal first values keep their order.
		list.sort((a, b) -> comparator.compare(a.getFirst(), b.getFirst()));
	}

	/** Returns a new list with the elements of the given list in reverse order. */
	public static <T> List<T> reverse(List<? extends T> list) {
		List<T> result = new ArrayList<>(list);
		Collections.reverse(result);
		return result;
	}

	/** Removes elements from the end of the list (in place) so that it has at most the given size. */
	public static void truncateEnd(List<?> list, int maxSize) {
		if (list.size() > maxSize) {
			// Clearing the subList view removes the tail from the list itself. For example, size 5
			// with maxSize 3 removes indices 3 and 4. A negative maxSize throws.
			list.subList(maxSize, list.size()).clear();
		}
	}

	/** Applies the mapper to each element and returns the results in iteration order. */
	public static <S, T> List<T> map(Collection<? extends S> collection, Function<? super S, ? extends T> mapper) {
		List<T> result = new ArrayList<>(collection.size());
		for (S element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Like {@link #map(Collection, Function)}, but with a mapper that may throw a checked exception. */
	public static <S, T, X extends Exception> List<T> mapWithException(Collection<? extends S> collection,
			FunctionWithException<? super S, ? extends T, ? extends X> mapper) throws X {
		List<T> result = new ArrayList<>(collection.size());
		for (S element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new list with the elements accepted by the filter, in iteration order. */
	public static <T> List<T> filter(Collection<? extends T> collection, Predicate<? super T> filter) {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Maps the elements accepted by the filter and returns the results in iteration order. */
	public static <S, T> List<T> filterAndMap(Collection<? extends S> collection, Predicate<? super S> filter,
			Function<? super S, ? extends T> mapper) {
		List<T> result = new ArrayList<>();
		for (S element : collection) {
			if (filter.test(element)) {
				result.add(mapper.apply(element));
			}
		}
		return result;
	}

	/** Returns a new list with all non-null elements of the collection. */
	public static <T> List<T> filterNullEntries(Collection<? extends T> collection) {
		return filter(collection, element -> element != null);
	}

	/** Returns whether any element of the collection is accepted by the predicate. */
	public static <T> boolean anyMatch(Collection<? extends T> collection, Predicate<? super T> predicate) {
		return collection.stream().anyMatch(predicate);
	}

	/** Returns a set with the string representation of each element. */
	public static HashSet<String> toStringSet(Collection<?> collection) {
		HashSet<String> result = new HashSet<>();
		for (Object element : collection) {
			// String.valueOf turns null into "null", so null and the string "null" give one entry.
			// Elements with equal strings collapse.
			result.add(String.valueOf(element));
		}
		return result;
	}

	/** Returns an array of the given element type containing the elements of the collection. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> collection, Class<T> type) {
		// The array is sized exactly, so toArray fills and returns it. The runtime component type
		// comes from type.
		return collection.toArray((T[]) Array.newInstance(type, collection.size()));
	}

	/** Returns a new array with the elements of the first array followed by those of the second. */
	public static <T> T[] concatenateArrays(T[] first, T[] second) {
		// The result keeps the runtime component type of first. Elements of second that do not fit
		// throw ArrayStoreException.
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** Returns the last element of the list. */
	public static <T> T getLast(List<T> list) {
		// An empty list throws IndexOutOfBoundsException.
		return list.get(list.size() - 1);
	}

	/** Returns all but the first element of the list (as a view). */
	public static <T> List<T> getRest(List<T> list) {
		// An empty list throws. Changes to the view write through to the list.
		return list.subList(1, list.size());
	}

	/** Returns an arbitrary element (the first one in iteration order) or null if there is none. */
	public static <T> T getAny(Iterable<T> iterable) {
		Iterator<T> iterator = iterable.iterator();
		if (iterator.hasNext()) {
			return iterator.next();
		}
		return null;
	}

	/** Returns the set of all elements contained in any of the collections. */
	@SafeVarargs
	public static <T> HashSet<T> unionSet(Collection<? extends T>... collections) {
		return unionSetAll(Arrays.asList(collections));
	}

	/** Returns the set of all elements contained in any of the collections. */
	public static <T> HashSet<T> unionSetAll(Collection<? extends Collection<? extends T>> collections) {
		HashSet<T> result = new HashSet<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns the set of elements contained in all of the collections. */
	@SafeVarargs
	public static <T> HashSet<T> intersectionSet(Collection<? extends T>... collections) {
		HashSet<T> result = new HashSet<>();
		// With no collections the result is empty.
		if (collections.length == 0) {
			return result;
		}
		// The set starts as the first collection and is then narrowed. For example, {1,2,3},
		// {2,3}, {3,4} gives {3}.
		result.addAll(collections[0]);
		for (int i = 1; i < collections.length; i++) {
			result.retainAll(collections[i]);
		}
		return result;
	}

	/** Returns the set of elements of the first collection contained in none of the others. */
	public static <T> HashSet<T> differenceSet(Collection<? extends T> collection, Collection<?>... others) {
		HashSet<T> result = new HashSet<>(collection);
		for (Collection<?> other : others) {
			result.removeAll(other);
		}
		return result;
	}

	/** Returns the set of elements of the first collection that are not in the second one. */
	public static <T> Set<T> subtract(Collection<? extends T> collection, Collection<?> toRemove) {
		// This is differenceSet with a single other collection.
		return differenceSet(collection, toRemove);
	}
}

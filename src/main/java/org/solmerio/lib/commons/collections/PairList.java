package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A list of pairs that stores the first and the second values in two parallel lists, so that no pair objects are
 * needed for storage. Iteration and streaming yield (newly created) {@link Pair}s.
 */
public class PairList<S, T> implements Iterable<Pair<S, T>>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The first values. */
	private final ArrayList<S> firstElements;

	/** The second values. */
	private final ArrayList<T> secondElements;

	/** Constructor. */
	public PairList() {
		this(16);
	}

	/** Constructor with an initial capacity. */
	public PairList(int initialCapacity) {
		// Both lists always have equal length; every mutator updates both at the same index.
		firstElements = new ArrayList<>(initialCapacity);
		secondElements = new ArrayList<>(initialCapacity);
	}

	/** Copy constructor. */
	public PairList(PairList<? extends S, ? extends T> other) {
		firstElements = new ArrayList<>(other.firstElements);
		secondElements = new ArrayList<>(other.secondElements);
	}

	/** Constructor creating one pair per map entry (in the map's iteration order). */
	public PairList(Map<? extends S, ? extends T> map) {
		this(map.size());
		map.forEach(this::add);
	}

	/** Returns a new, empty pair list. */
	public static <S, T> PairList<S, T> emptyPairList() {
		// A new instance is returned each time, so callers may add to it.
		return new PairList<>(0);
	}

	/** Creates a pair list from two lists of equal length, pairing the elements at equal indices. */
	public static <S, T> PairList<S, T> zip(List<? extends S> firstValues, List<? extends T> secondValues) {
		// The check comes before any element is added, so the two lists never get different
		// lengths.
		if (firstValues.size() != secondValues.size()) {
			throw new IllegalArgumentException(
					"Lists must have equal size, but have " + firstValues.size() + " and " + secondValues.size());
		}
		PairList<S, T> result = new PairList<>(firstValues.size());
		result.firstElements.addAll(firstValues);
		result.secondElements.addAll(secondValues);
		return result;
	}

	/** Returns a collector that collects pairs into a pair list. */
	public static <S, T> Collector<ImmutablePair<S, T>, ?, PairList<S, T>> toPairList() {
		// The combiner appends b to a, keeping encounter order.
		return Collector.of(PairList::new, (list, pair) -> list.add(pair.getFirst(), pair.getSecond()), (a, b) -> {
			a.addAll(b);
			return a;
		});
	}

	/** Adds a pair. */
	public void add(S first, T second) {
		firstElements.add(first);
		secondElements.add(second);
	}

	/** Adds the pair if the optional holds one. */
	public void addIfPresent(Optional<? extends ImmutablePair<? extends S, ? extends T>> pair) {
		pair.ifPresent(p -> add(p.getFirst(), p.getSecond()));
	}

	/** Adds all pairs of the other list. */
	public void addAll(PairList<? extends S, ? extends T> other) {
		firstElements.addAll(other.firstElements);
		secondElements.addAll(other.secondElements);
	}

	/** Removes all pairs. */
	public void clear() {
		firstElements.clear();
		secondElements.clear();
	}

	/** Returns the number of pairs. */
	public int size() {
		return firstElements.size();
	}

	/** Returns whether the list has no pairs. */
	public boolean isEmpty() {
		return firstElements.isEmpty();
	}

	/** Returns the first value at the given index. */
	public S getFirst(int i) {
		return firstElements.get(i);
	}

	/** Returns the second value at the given index. */
	public T getSecond(int i) {
		return secondElements.get(i);
	}

	/** Returns a copy of all first values. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns a copy of all second values. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondElements);
	}

	/** Sorts the pairs in place using the comparator (stable). */
	public void sort(Comparator<? super Pair<S, T>> comparator) {
		// Stream.sorted is stable for this ordered stream. The pairs are collected before clear
		// because the stream reads the lists lazily.
		List<Pair<S, T>> pairs = stream().sorted(comparator).collect(Collectors.toList());
		clear();
		pairs.forEach(pair -> add(pair.getFirst(), pair.getSecond()));
	}

	/** Returns a new pair list with the pairs in reverse order. */
	public PairList<S, T> reverse() {
		// Reversing both lists keeps the pairs aligned.
		PairList<S, T> result = new PairList<>(this);
		Collections.reverse(result.firstElements);
		Collections.reverse(result.secondElements);
		return result;
	}

	/** Returns a map from the first to the second values; for duplicate first values the last pair wins. */
	public Map<S, T> toMap() {
		Map<S, T> result = new LinkedHashMap<>();
		// The LinkedHashMap keeps each first value at the position of its first occurrence, with
		// the value of its last pair. For example, (a,1),(b,2),(a,3) gives {a=3, b=2}.
		forEach(result::put);
		return result;
	}

	/** Calls the action for each pair in order. */
	public void forEach(BiConsumer<? super S, ? super T> action) {
		for (int i = 0; i < size(); i++) {
			action.accept(firstElements.get(i), secondElements.get(i));
		}
	}

	/** Returns a stream of the pairs. */
	public Stream<Pair<S, T>> stream() {
		// Each pair is created anew, so changing it does not change this list.
		return IntStream.range(0, size()).mapToObj(i -> new Pair<>(firstElements.get(i), secondElements.get(i)));
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Pair<S, T>> iterator() {
		// The iterator comes from a stream, so it does not support remove.
		return stream().iterator();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PairList)) {
			return false;
		}
		PairList<?, ?> list = (PairList<?, ?>) other;
		// Order matters: the same pairs in a different order are unequal.
		return firstElements.equals(list.firstElements) && secondElements.equals(list.secondElements);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * firstElements.hashCode() + secondElements.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("[");
		// "[" has length 1, so a comma goes before every pair but the first, e.g. "[(a,1),(b,2)]".
		forEach((first, second) -> result.append(result.length() > 1 ? "," : "").append(new Pair<>(first, second)));
		return result.append("]").toString();
	}
}

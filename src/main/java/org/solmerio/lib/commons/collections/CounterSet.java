package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Counts (integer values) per key. Keys that were never incremented have the value 0 and are not listed. */
public class CounterSet<E> implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The values per key. */
	private final Map<E, Integer> values = new HashMap<>();

	/** The sum of all values. */
	private int total;

	/** Increments the value of the key by one. */
	public void inc(E key) {
		inc(key, 1);
	}

	/** Increments the value of the key by the given (possibly negative) amount; the key is listed afterwards. */
	public void inc(E key, int amount) {
		// A key stays listed even when its value returns to 0, e.g. after inc(k, 2) then inc(k,
		// -2). total follows every change, so it stays the sum of all values.
		values.merge(key, amount, Integer::sum);
		total += amount;
	}

	/** Increments the value of each key by the given amount (keys contained several times count several times). */
	public void incAll(Collection<? extends E> keys, int amount) {
		for (E key : keys) {
			inc(key, amount);
		}
	}

	/** Returns the value of the key (0 if the key is not listed). */
	public int getValue(E key) {
		return values.getOrDefault(key, 0);
	}

	/** Removes the key (and its value from the total). */
	public void remove(E key) {
		// Only a listed key's value is subtracted; an unknown key changes nothing.
		Integer value = values.remove(key);
		if (value != null) {
			total -= value;
		}
	}

	/** Returns the sum of all values. */
	public int getTotal() {
		return total;
	}

	/** Returns all listed keys. */
	public UnmodifiableSet<E> getKeys() {
		return CollectionUtils.asUnmodifiable(values.keySet());
	}

	/** Returns the listed keys ordered by descending value. */
	public List<E> getKeysByValueDescending() {
		// Keys with equal values come in HashMap order, which is unspecified.
		return values.entrySet().stream().sorted(Map.Entry.<E, Integer> comparingByValue().reversed())
				.map(Map.Entry::getKey).collect(Collectors.toList());
	}

	/** Returns a copy of the values per key. */
	public Map<E, Integer> toMap() {
		return new HashMap<>(values);
	}
}

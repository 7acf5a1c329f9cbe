package org.solmerio.lib.commons.collections;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/** A hash set that compares its elements by identity (==) instead of {@link Object#equals(Object)}. */
public class IdentityHashSet<E> extends AbstractSet<E> implements Cloneable {

	/** The backing identity set. */
	private final Set<E> elements = Collections.newSetFromMap(new IdentityHashMap<>());

	/** {@inheritDoc} */
	@Override
	public boolean add(E element) {
		// Distinct but equal objects, such as two equal strings, are both kept. Null is accepted
		// by the IdentityHashMap backing.
		return elements.add(element);
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object o) {
		return elements.contains(o);
	}

	/** {@inheritDoc} */
	@Override
	public boolean remove(Object o) {
		return elements.remove(o);
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		elements.clear();
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return elements.size();
	}

	/** Returns a shallow copy of this set. */
	@Override
	public IdentityHashSet<E> clone() {
		// The element references are copied, not the elements. super.clone is not used, so the
		// copy gets its own backing map.
		IdentityHashSet<E> copy = new IdentityHashSet<>();
		copy.addAll(elements);
		return copy;
	}
}

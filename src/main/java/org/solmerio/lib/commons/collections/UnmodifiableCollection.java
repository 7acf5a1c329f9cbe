package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Read-only view of a collection. The type itself documents that callers must not modify it; all mutating
 * operations throw {@link UnsupportedOperationException}.
 */
public class UnmodifiableCollection<E> implements Collection<E>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The read-only view of the wrapped collection that all calls are delegated to. */
	protected final Collection<E> collection;

	/** Constructor. Lists and sets keep their list/set semantics (e.g. for equality). */
	public UnmodifiableCollection(Collection<? extends E> collection) {
		// Lists are checked before sets, so a collection that is both keeps list semantics. The
		// JDK wrappers are views, so later changes to the source show through.
		if (collection instanceof List) {
			this.collection = Collections.unmodifiableList((List<? extends E>) collection);
		} else if (collection instanceof Set) {
			this.collection = Collections.unmodifiableSet((Set<? extends E>) collection);
		} else {
			// The JDK wrapper for plain collections keeps identity equals and hashCode, so such a
			// view only equals itself.
			this.collection = Collections.unmodifiableCollection(collection);
		}
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return collection.size();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return collection.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object o) {
		return collection.contains(o);
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		// The iterator comes from the JDK wrapper, so its remove also throws.
		return collection.iterator();
	}

	/** {@inheritDoc} */
	@Override
	public Object[] toArray() {
		return collection.toArray();
	}

	/** {@inheritDoc} */
	@Override
	public <T> T[] toArray(T[] a) {
		return collection.toArray(a);
	}

	/** {@inheritDoc} */
	@Override
	public boolean add(E e) {
		// Every mutator reaches the JDK unmodifiable wrapper, which throws before touching the
		// source.
		return collection.add(e);
	}

	/** {@inheritDoc} */
	@Override
	public boolean remove(Object o) {
		return collection.remove(o);
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsAll(Collection<?> c) {
		return collection.containsAll(c);
	}

	/** {@inheritDoc} */
	@Override
	public boolean addAll(Collection<? extends E> c) {
		return collection.addAll(c);
	}

	/** {@inheritDoc} */
	@Override
	public boolean removeAll(Collection<?> c) {
		return collection.removeAll(c);
	}

	/** {@inheritDoc} */
	@Override
	public boolean retainAll(Collection<?> c) {
		return collection.retainAll(c);
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		collection.clear();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Delegation gives list or set equality, so a view equals any list or set with the same
		// elements.
		return other == this || collection.equals(other);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return collection.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return collection.toString();
	}
}

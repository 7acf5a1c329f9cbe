/*
 * Wraps a list so that index-based reads reach it while every change throws
 * UnsupportedOperationException. The superclass constructor turns any List into a
 * Collections.unmodifiableList view, which the private accessor casts back so that list-specific
 * calls can delegate to it.
 */
package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/** Read-only view of a list; all mutating operations throw {@link UnsupportedOperationException}. */
public class UnmodifiableList<E> extends UnmodifiableCollection<E> implements List<E> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnmodifiableList(List<? extends E> list) {
		super(list);
	}

	/** Returns the wrapped read-only list. */
	private List<E> list() {
		// The cast holds because this class's constructor only accepts lists, and for a List the
		// superclass stores an unmodifiableList.
		return (List<E>) collection;
	}

	/** {@inheritDoc} */
	@Override
	public E get(int index) {
		return list().get(index);
	}

	/** {@inheritDoc} */
	@Override
	public int indexOf(Object o) {
		return list().indexOf(o);
	}

	/** {@inheritDoc} */
	@Override
	public int lastIndexOf(Object o) {
		return list().lastIndexOf(o);
	}

	/** {@inheritDoc} */
	@Override
	public ListIterator<E> listIterator() {
		return list().listIterator();
	}

	/** {@inheritDoc} */
	@Override
	public ListIterator<E> listIterator(int index) {
		return list().listIterator(index);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<E> subList(int fromIndex, int toIndex) {
		// The sublist is wrapped again so that the result keeps this read-only type.
		return new UnmodifiableList<>(list().subList(fromIndex, toIndex));
	}

	/** {@inheritDoc} */
	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		// This, set, add and remove forward to the read-only view, which throws instead of
		// changing the list.
		return list().addAll(index, c);
	}

	/** {@inheritDoc} */
	@Override
	public E set(int index, E element) {
		return list().set(index, element);
	}

	/** {@inheritDoc} */
	@Override
	public void add(int index, E element) {
		list().add(index, element);
	}

	/** {@inheritDoc} */
	@Override
	public E remove(int index) {
		return list().remove(index);
	}
}

package org.solmerio.lib.commons.predicate;

/** Decides whether an element is contained in (accepted by) a set. */
@FunctionalInterface
public interface IPredicate<T> {

	/** Returns whether the element is accepted. */
	boolean isContained(T element);
}

package org.solmerio.lib.commons.equals;

/** Custom equality of two objects, used instead of {@link Object#equals(Object)}. */
public interface IEquator<T> {

	/** Returns whether both objects are considered equal. */
	boolean equals(T object1, T object2);
}

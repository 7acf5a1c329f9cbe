package org.solmerio.lib.commons.reflect;

/** A type described by a Java class; two instances are equal if they describe the same class. */
public class ClassType {

	/** The described class. */
	private final Class<?> type;

	/** Constructor. */
	public ClassType(Class<?> type) {
		this.type = type;
	}

	/** Returns the described class. */
	public Class<?> getBaseClass() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Compares Class objects: equal names from different class loaders are not equal. A null
		// type throws here and in hashCode.
		return other instanceof ClassType && ((ClassType) other).type.equals(type);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return type.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type.getName();
	}
}

package org.solmerio.engine.commons.findings.location;

import java.io.Serializable;

/** Location of a finding that denotes a whole element. */
public class ElementLocation implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The location string (e.g. file system path) of the element. */
	private final String location;

	/** The uniform path of the element. */
	private final String uniformPath;

	/** Constructor. */
	public ElementLocation(String location, String uniformPath) {
		this.location = location;
		this.uniformPath = uniformPath;
	}

	/** Returns the location string of the element. */
	public String getLocation() {
		return location;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns a human readable representation of this location. */
	public String toLocationString() {
		// Only the uniform path is used here. Subclasses append their own parts, and equals and
		// hashCode are built on this string.
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toLocationString();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		// getClass is compared, so a subclass instance never equals a plain ElementLocation with
		// the same paths. toString covers the subclass parts; the location string is compared
		// separately.
		return toString().equals(other.toString()) && location.equals(((ElementLocation) other).location);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// This is consistent with equals: locations differing only in their location string are
		// unequal but share a hash.
		return toString().hashCode();
	}
}

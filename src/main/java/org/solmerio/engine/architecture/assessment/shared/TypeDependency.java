package org.solmerio.engine.architecture.assessment.shared;

import java.util.Objects;

/** A dependency from one type (or file) to another. */
public class TypeDependency {

	/** The depending type. */
	private final String source;

	/** The type depended on. */
	private final String target;

	/** Constructor. */
	public TypeDependency(String source, String target) {
		this.source = source;
		this.target = target;
	}

	/** Returns the depending type. */
	public String getSource() {
		return source;
	}

	/** Returns the type depended on. */
	public String getTarget() {
		return target;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Equal source and target names mean equal dependencies, so duplicates collapse in sets
		// such as the tolerated dependencies.
		return other instanceof TypeDependency && source.equals(((TypeDependency) other).source)
				&& target.equals(((TypeDependency) other).target);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, keeping the hash consistent with it.
		return Objects.hash(source, target);
	}
}

package org.solmerio.engine.architecture.scope;

/**
 * A constraint of an architecture: types matching the source pattern must not depend on types matching the target
 * pattern, whatever the policies between their components say.
 */
public class Constraint {

	/** Regex of the depending types. */
	private final String sourcePattern;

	/** Regex of the types depended on. */
	private final String targetPattern;

	/** Constructor. */
	public Constraint(String sourcePattern, String targetPattern) {
		this.sourcePattern = sourcePattern;
		this.targetPattern = targetPattern;
	}

	/** Returns the regex of the depending types. */
	public String getSourcePattern() {
		return sourcePattern;
	}

	/** Returns the regex of the types depended on. */
	public String getTargetPattern() {
		return targetPattern;
	}

	/** Returns whether the dependency from source to target violates the constraint. */
	public boolean isViolatedBy(String source, String target) {
		// Both whole names must match their patterns; a source match alone is no violation.
		return source.matches(sourcePattern) && target.matches(targetPattern);
	}
}

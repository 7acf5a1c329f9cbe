package org.solmerio.engine.commons.architecture;

/** Result of assessing a dependency (or policy) against the architecture. */
public enum EAssessmentType {

	/** The dependency is allowed by the architecture. */
	VALID,

	/** The dependency violates the architecture. */
	INVALID,

	/** The dependency violates the architecture but is tolerated. */
	TOLERATED,

	/** The policy is not needed, as no dependency uses it. */
	UNNECESSARY;
}

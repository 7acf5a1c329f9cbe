package org.solmerio.engine.commons.architecture;

/** Determines which findings an architecture assessment creates. */
public enum EFindingCreationType {

	/** Findings for policy violations and for orphans (types matched by no component). */
	VIOLATIONS_ORPHANS,

	/** Findings for policy violations only. */
	VIOLATIONS,

	/** No findings. */
	NONE;
}

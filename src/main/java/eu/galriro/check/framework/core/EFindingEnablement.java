package eu.galriro.check.framework.core;

/** How the findings of a check (or a finding type) are reported. */
public enum EFindingEnablement {

	/** Findings are not reported. */
	OFF,

	/** Findings are reported as warnings. */
	YELLOW,

	/** Findings are reported as errors. */
	RED
}

package org.solmerio.lib.commons.assessment;

/** The colors of a traffic light assessment, from worst to best, plus unknown. */
public enum ETrafficLightColor {

	/** Bad. */
	RED,

	/** Problematic. */
	YELLOW,

	/** Good. */
	GREEN,

	/** Not assessed. */
	UNKNOWN;
}

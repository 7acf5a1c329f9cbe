package org.solmerio.lib.commons.assessment;

/** A traffic-light assessment: the frequency of each color. */
public class Assessment {

	/** Constructor for an empty assessment. */
	public Assessment() {
	}

	/** Constructor for an assessment with one entry of the given color. */
	public Assessment(ETrafficLightColor color) {
	}
}

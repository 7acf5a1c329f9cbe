package com.melnevo.index.notifications;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** The kind of threshold a notification rule checks. */
public enum ENotificationThresholdType {

	/** A plain value threshold of a numeric metric. */
	VALUE(ETrafficLightColor.UNKNOWN),

	/** The yellow threshold of an assessment metric. */
	YELLOW(ETrafficLightColor.YELLOW),

	/** The red threshold of an assessment metric. */
	RED(ETrafficLightColor.RED);

	/** The color of the assessment share that is compared with the threshold. */
	private final ETrafficLightColor color;

	/** Constructor. */
	ENotificationThresholdType(ETrafficLightColor color) {
		this.color = color;
	}

	/** Returns the color of the assessment share that is compared with the threshold. */
	public ETrafficLightColor getColor() {
		// For VALUE this is UNKNOWN, since a plain metric value has no assessment share to compare
		// with.
		return color;
	}
}

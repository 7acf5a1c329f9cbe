package org.solmerio.engine.html_presentation.color;

import java.awt.Color;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Maps assessment colors to display colors. */
public class AssessmentColorizer {

	/** Returns the display color for the traffic light color. */
	public static Color determineColor(ETrafficLightColor color) {
		// The hex value must be in a form Color.decode accepts, such as "#RRGGBB".
		return Color.decode(color.getHexValue());
	}
}

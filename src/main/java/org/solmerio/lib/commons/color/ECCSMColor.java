package org.solmerio.lib.commons.color;

import java.awt.Color;

/** Named colors of the user interface. */
public enum ECCSMColor {

	/** Red. */
	RED(new Color(0xCC, 0x00, 0x00));

	/** The color. */
	private final Color color;

	/** Constructor. */
	ECCSMColor(Color color) {
		this.color = color;
	}

	/** Returns the color. */
	public Color getColor() {
		// Color is immutable, so one instance serves all callers.
		return color;
	}
}

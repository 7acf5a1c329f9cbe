package org.solmerio.lib.commons.assessment;

/**
 * The colors of a traffic light assessment, ordered by dominance: a color
 * dominates all colors declared after it.
 */
public enum ETrafficLightColor {

	/** Bad. */
	RED("#CC0000"),

	/** Problematic. */
	YELLOW("#FFCC00"),

	/** Good. */
	GREEN("#33AA33"),

	/** Not assessed. */
	UNKNOWN("#BBBBBB");

	/** The HTML color value. */
	private final String hexValue;

	/** Constructor. */
	ETrafficLightColor(String hexValue) {
		this.hexValue = hexValue;
	}

	/** Returns the HTML color value, e.g. "#CC0000". */
	public String getHexValue() {
		return hexValue;
	}

	/**
	 * Returns the dominant of this and the other color (RED over YELLOW over
	 * GREEN over UNKNOWN); the result does not depend on the order.
	 */
	public ETrafficLightColor getDominantColor(ETrafficLightColor other) {
		// Dominance follows declaration order: the lower ordinal wins, so reordering the constants
		// changes the result. Equal colors return this. A null other throws.
		if (other.ordinal() < ordinal()) {
			return other;
		}
		return this;
	}
}

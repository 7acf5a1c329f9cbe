package org.solmerio.lib.commons.color;

import java.awt.Color;

/** Static helper methods for colors. */
public final class ColorUtils {

	/** No instances. */
	private ColorUtils() {
		// utility class
	}

	/** Returns the HTML notation of the color, e.g. "#FF8000" (alpha is ignored). */
	public static String toHtmlString(Color color) {
		// Components range from 0 to 255, so each takes exactly two hex digits; Color(255, 128, 0)
		// gives "#FF8000".
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Mixes both colors: a factor of 0 gives the first color, 1 the second,
	 * values in between interpolate linearly.
	 */
	public static Color blend(double factor, Color color1, Color color2) {
		return new Color(mix(factor, color1.getRed(), color2.getRed()),
				mix(factor, color1.getGreen(), color2.getGreen()), mix(factor, color1.getBlue(), color2.getBlue()),
				mix(factor, color1.getAlpha(), color2.getAlpha()));
	}

	/** Interpolates one color component. */
	private static int mix(double factor, int component1, int component2) {
		// Factor 0.5 between 0 and 255 gives 127.5, which rounds to 128. A factor outside 0..1 can
		// leave 0..255, and the Color constructor then throws.
		return (int) Math.round(component1 + factor * (component2 - component1));
	}
}

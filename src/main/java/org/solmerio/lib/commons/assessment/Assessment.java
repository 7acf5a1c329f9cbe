package org.solmerio.lib.commons.assessment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A traffic-light assessment: how many entries have which color. */
public class Assessment implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The frequency of each color, indexed by ordinal. */
	private final int[] frequencies = new int[ETrafficLightColor.values().length];

	/** Constructor for an empty assessment. */
	public Assessment() {
		// empty
	}

	/** Constructor for an assessment with one entry of the given color. */
	public Assessment(ETrafficLightColor color) {
		// One entry of the color, the same as add(color, 1).
		add(color, 1);
	}

	/** Adds the given number of entries of the color. */
	public void add(ETrafficLightColor color, int frequency) {
		// The index is the color's ordinal, so the array size must equal the number of enum
		// values. The array is sized at construction.
		frequencies[color.ordinal()] += frequency;
	}

	/** Returns the number of entries of the color. */
	public int getColorFrequency(ETrafficLightColor color) {
		return frequencies[color.ordinal()];
	}

	/** Returns the total number of entries. */
	public int getSize() {
		int size = 0;
		for (int frequency : frequencies) {
			size += frequency;
		}
		return size;
	}

	/**
	 * Returns the most dominant color that occurs (see
	 * {@link ETrafficLightColor#getDominantColor(ETrafficLightColor)}), or
	 * UNKNOWN for an empty assessment.
	 */
	public ETrafficLightColor getDominantColor() {
		// The first color in declaration order with a non-zero count wins. This is only correct if
		// the colors are declared from most to least dominant.
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) > 0) {
				return color;
			}
		}
		return ETrafficLightColor.UNKNOWN;
	}

	/**
	 * Returns the color with the most entries (the more dominant one on ties),
	 * or UNKNOWN for an empty assessment.
	 */
	public ETrafficLightColor getMostFrequentColor() {
		ETrafficLightColor result = ETrafficLightColor.UNKNOWN;
		int maxFrequency = 0;
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			// The strict '>' keeps the earlier declared color on ties. With all counts zero, the
			// result stays UNKNOWN.
			if (getColorFrequency(color) > maxFrequency) {
				result = color;
				maxFrequency = getColorFrequency(color);
			}
		}
		return result;
	}

	/**
	 * Returns the shares of the occurring colors, e.g. "RED: 20%, GREEN: 80%",
	 * or "-" for an empty assessment.
	 */
	public String toFormattedColorDistributionString() {
		int size = getSize();
		List<String> parts = new ArrayList<>();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			int frequency = getColorFrequency(color);
			if (frequency > 0) {
				// Each share is rounded on its own, so the shares need not sum to 100: one entry
				// of each of three colors gives 33% each.
				parts.add(color.name() + ": " + Math.round(100.0 * frequency / size) + "%");
			}
		}
		// With no entries no share is computed, so the division by a zero size never happens.
		if (parts.isEmpty()) {
			return "-";
		}
		return String.join(", ", parts);
	}
}

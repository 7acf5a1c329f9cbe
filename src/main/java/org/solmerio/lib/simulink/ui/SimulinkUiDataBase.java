package org.solmerio.lib.simulink.ui;

import java.util.regex.Pattern;

/**
 * Base class of the data sent to the UI for rendering Simulink models. The fields are serialized as they are.
 */
public abstract class SimulinkUiDataBase {

	/** Separators in Simulink/Stateflow coordinate arrays such as "[10, 20, 50, 40]". */
	private static final Pattern COORDINATE_SEPARATOR = Pattern.compile("[\\[\\],;\\s]+");

	/** The ID of the element. */
	protected final String id;

	/** The name of the element (may be null). */
	protected final String name;

	/** Constructor. */
	protected SimulinkUiDataBase(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Parses a coordinate array such as "[10, 20, 50, 40]"; returns null for null or malformed values. */
	protected static double[] parseCoordinates(String value) {
		if (value == null) {
			return null;
		}
		// "[10, 20, 50, 40]" becomes "10 20 50 40".
		String trimmed = COORDINATE_SEPARATOR.matcher(value).replaceAll(" ").trim();
		// Values holding only separators, such as "[]", give null.
		if (trimmed.isEmpty()) {
			return null;
		}
		String[] parts = trimmed.split(" ");
		double[] result = new double[parts.length];
		try {
			// The number of values is not checked, so callers get whatever count the file holds.
			for (int i = 0; i < parts.length; i++) {
				result[i] = Double.parseDouble(parts[i]);
			}
		} catch (NumberFormatException e) {
			// A single bad number discards the whole array rather than returning a partial one.
			return null;
		}
		return result;
	}
}

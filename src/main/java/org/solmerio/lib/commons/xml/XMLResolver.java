package org.solmerio.lib.commons.xml;

import java.util.EnumMap;
import java.util.Map;

/**
 * Maps the constants of an enumeration to XML names. The XML name of a constant is the constant's name, so
 * enumerations list the names exactly as they appear in the XML.
 *
 * @param <T>
 *            the enumeration
 */
public class XMLResolver<T extends Enum<T>> {

	/** The XML names by constant. */
	private final Map<T, String> names;

	/** Constructor. */
	public XMLResolver(Class<T> enumClass) {
		names = new EnumMap<>(enumClass);
		for (T constant : enumClass.getEnumConstants()) {
			// name() is used, not toString(), so a constant that overrides toString still maps to
			// its declared name.
			names.put(constant, constant.name());
		}
	}

	/** Returns the XML name of the constant. */
	public String resolveName(T constant) {
		return names.get(constant);
	}
}

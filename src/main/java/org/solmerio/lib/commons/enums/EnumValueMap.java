package org.solmerio.lib.commons.enums;

import java.util.HashMap;
import java.util.Map;

/** Fast lookup of enum constants by name that yields <code>null</code> for unknown names. */
public class EnumValueMap<E extends Enum<E>> {

	/** The constants by name. */
	private final Map<String, E> values = new HashMap<>();

	/** Constructor. */
	public EnumValueMap(Class<E> enumType) {
		for (E constant : enumType.getEnumConstants()) {
			// Names are unique within an enum, so no entry is ever overwritten.
			values.put(constant.name(), constant);
		}
	}

	/** Returns the constant with exactly the given name, or <code>null</code>. */
	public E valueOf(String name) {
		// Unknown names and null both give null.
		return values.get(name);
	}
}

package org.solmerio.lib.commons.enums;

/** Static helper methods for enums. */
public final class EnumUtils {

	/** No instances. */
	private EnumUtils() {
		// utility class
	}

	/** Returns the constant with exactly the given name, or <code>null</code> if there is none. */
	public static <T extends Enum<T>> T valueOf(Class<T> enumType, String name) {
		// Linear scan. A null name matches no constant, so it yields null, whereas Enum.valueOf
		// would throw.
		for (T constant : enumType.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the constant with the given name ignoring case, or <code>null</code> if there is none. */
	public static <T extends Enum<T>> T valueOfIgnoreCase(Class<T> enumType, String name) {
		// If two constants differ only in case, the first declared one wins.
		for (T constant : enumType.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}
}

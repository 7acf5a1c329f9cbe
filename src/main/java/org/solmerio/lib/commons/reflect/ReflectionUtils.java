package org.solmerio.lib.commons.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Static helper methods for reflection. */
public final class ReflectionUtils {

	/** No instances. */
	private ReflectionUtils() {
		// utility class
	}

	/** Returns all fields declared in the class and its superclasses (any visibility). */
	public static List<Field> getAllFields(Class<?> type) {
		List<Field> result = new ArrayList<>();
		// Walks superclasses only, not interfaces. Subclass fields come first, which getField
		// relies on.
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			result.addAll(Arrays.asList(current.getDeclaredFields()));
		}
		return result;
	}

	/**
	 * Returns the field of the given name declared in the class or its
	 * superclasses (the most specific one), or <code>null</code> if there is none.
	 */
	public static Field getField(Class<?> type, String name) {
		for (Field field : getAllFields(type)) {
			// The first match is the most specific, because fields of subclasses precede those of
			// their superclasses.
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Converts the string to a value of the target type. Supported are
	 * strings, primitives and their wrappers, enums (by name) and classes with
	 * a public constructor taking one string (e.g. {@link java.io.File}).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object convertString(String value, Class<?> targetType) throws ReflectiveOperationException {
		if (targetType == String.class) {
			return value;
		}
		if (targetType == int.class || targetType == Integer.class) {
			// Unparsable numbers throw NumberFormatException, which is unchecked and not a
			// ReflectiveOperationException.
			return Integer.valueOf(value);
		}
		if (targetType == long.class || targetType == Long.class) {
			return Long.valueOf(value);
		}
		if (targetType == double.class || targetType == Double.class) {
			return Double.valueOf(value);
		}
		if (targetType == float.class || targetType == Float.class) {
			return Float.valueOf(value);
		}
		if (targetType == short.class || targetType == Short.class) {
			return Short.valueOf(value);
		}
		if (targetType == byte.class || targetType == Byte.class) {
			return Byte.valueOf(value);
		}
		if (targetType == boolean.class || targetType == Boolean.class) {
			// Never fails: any text other than "true", ignoring case, gives false.
			return Boolean.valueOf(value);
		}
		if (targetType == char.class || targetType == Character.class) {
			if (value.length() != 1) {
				throw new IllegalArgumentException("Not a single character: " + value);
			}
			return value.charAt(0);
		}
		if (targetType.isEnum()) {
			// Case-sensitive; an unknown name throws IllegalArgumentException.
			return Enum.valueOf((Class<? extends Enum>) targetType, value);
		}
		// Without a public String constructor this throws NoSuchMethodException. Exceptions thrown
		// by the constructor come wrapped in InvocationTargetException.
		return targetType.getConstructor(String.class).newInstance(value);
	}
}

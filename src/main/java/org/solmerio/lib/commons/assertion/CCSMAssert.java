package org.solmerio.lib.commons.assertion;

import java.util.Optional;

/**
 * Assertions that are always active (independent of the JVM's -ea flag). A
 * failed check throws an {@link AssertionError}.
 */
public final class CCSMAssert {

	/** No instances. */
	private CCSMAssert() {
		// utility class
	}

	/** Always fails with the given message. */
	public static void fail(String message) throws AssertionError {
		// AssertionError is an Error, so catch blocks for Exception do not catch it.
		throw new AssertionError(message);
	}

	/** Fails if the condition is false. */
	public static void isTrue(boolean condition, String message) throws AssertionError {
		if (!condition) {
			fail(message);
		}
	}

	/** Fails if the condition is true. */
	public static void isFalse(boolean condition, String message) throws AssertionError {
		isTrue(!condition, message);
	}

	/** Fails if the object is <code>null</code>. */
	public static void isNotNull(Object object) throws AssertionError {
		isNotNull(object, "Reference must not be null");
	}

	/** Fails with the given message if the object is <code>null</code>. */
	public static void isNotNull(Object object, String message) throws AssertionError {
		isTrue(object != null, message);
	}

	/** Fails if the object is not an instance of the given type (null fails, too). */
	public static void isInstanceOf(Object object, Class<?> type) throws AssertionError {
		// isInstance is false for null, so a null object fails with "got null".
		isTrue(type.isInstance(object), "Expected an instance of " + type.getName() + " but got "
				+ (object == null ? "null" : object.getClass().getName()));
	}

	/** Fails if the optional is empty. */
	public static void isPresent(Optional<?> optional, String message) throws AssertionError {
		isTrue(optional.isPresent(), message);
	}

	/** Casts the object to the given type, failing if it is not an instance of it. */
	public static <T> T checkedCast(Object object, Class<T> type) throws AssertionError {
		isInstanceOf(object, type);
		// The cast cannot fail after the check above.
		return type.cast(object);
	}
}

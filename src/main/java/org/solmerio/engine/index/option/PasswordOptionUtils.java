package org.solmerio.engine.index.option;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Masks the fields annotated with {@link APasswordOption} before options are
 * sent to clients, and restores them when a client sends the mask back.
 */
public class PasswordOptionUtils {

	/** The value sent to clients instead of a password. */
	private static final String PASSWORD_MASK = "********";

	/** Replaces all non-empty passwords of the option (may be null) by the mask. */
	public static void maskPasswords(IOption option) {
		for (Field field : getPasswordFields(option)) {
			// Empty passwords stay empty, so a client can tell a set password from an unset one.
			if (!StringUtils.isEmpty((String) get(field, option))) {
				set(field, option, PASSWORD_MASK);
			}
		}
	}

	/**
	 * Replaces masked passwords in the option by the ones of the existing option
	 * (may be null, then the passwords are cleared).
	 */
	public static void unmaskPasswords(IOption option, IOption existingOption) {
		for (Field field : getPasswordFields(option)) {
			// Only the exact mask is replaced. Any other value is taken as a newly entered
			// password.
			if (PASSWORD_MASK.equals(get(field, option))) {
				String existing = null;
				// The old value is read only if the existing option has the field's declaring
				// class. Otherwise the password becomes null.
				if (existingOption != null && field.getDeclaringClass().isInstance(existingOption)) {
					existing = (String) get(field, existingOption);
				}
				set(field, option, existing);
			}
		}
	}

	/** Returns the public instance string fields annotated as passwords. */
	private static List<Field> getPasswordFields(IOption option) {
		List<Field> result = new ArrayList<>();
		// A null option yields no fields, so both maskPasswords and unmaskPasswords do nothing on
		// null.
		if (option == null) {
			return result;
		}
		for (Field field : option.getClass().getFields()) {
			if (field.isAnnotationPresent(APasswordOption.class) && field.getType() == String.class
					&& !Modifier.isStatic(field.getModifiers())) {
				result.add(field);
			}
		}
		return result;
	}

	/** Reads a public field. */
	private static Object get(Field field, Object object) {
		try {
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new AssertionError("Public field not accessible: " + field, e);
		}
	}

	/** Writes a public field. */
	private static void set(Field field, Object object, Object value) {
		try {
			field.set(object, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError("Public field not writable: " + field, e);
		}
	}
}

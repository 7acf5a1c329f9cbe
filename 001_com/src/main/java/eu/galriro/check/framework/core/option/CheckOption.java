package eu.galriro.check.framework.core.option;

import eu.galriro.check.framework.core.CheckImplementationBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.apache.commons.lang3.ClassUtils;

/** An option of a check, i.e. a field annotated with {@link ACheckOption}. */
public class CheckOption<T> {

	/** The annotated field. */
	private final Field field;

	/** The annotation of the field. */
	private final ACheckOption annotation;

	/** Type of the value (primitive field types are boxed). */
	private final Class<T> type;

	/** The value of the field in a freshly created check. */
	private final T defaultValue;

	/** Constructor. */
	@SuppressWarnings("unchecked")
	private CheckOption(Field field, CheckImplementationBase check) throws IllegalAccessException {
		this.field = field;
		this.annotation = field.getAnnotation(ACheckOption.class);
		this.type = (Class<T>) ClassUtils.primitiveToWrapper(field.getType());
		field.setAccessible(true);
		this.defaultValue = type.cast(field.get(check));
	}

	/** Returns the options declared by the check's class and its superclasses, with their defaults. */
	public static List<CheckOption<?>> getOptions(CheckImplementationBase check) throws IllegalAccessException {
		List<CheckOption<?>> options = new ArrayList<>();
		for (Class<?> type = check.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(ACheckOption.class)) {
					options.add(new CheckOption<>(field, check));
				}
			}
		}
		return options;
	}

	/** Returns the name of the option. */
	public String getName() {
		return annotation.name();
	}

	/** Returns the description of the option. */
	public String getDescription() {
		return annotation.description();
	}

	/** Returns whether the value is edited in a multi-line editor. */
	public boolean isMultilineText() {
		return annotation.multilineText();
	}

	/** Returns the (boxed) type of the option value. */
	public Class<T> getType() {
		return type;
	}

	/** Returns the default value. */
	public T getDefaultValue() {
		return defaultValue;
	}

	/** Sets the option on the given check to the given value (must not be null). */
	public void setValue(CheckImplementationBase check, T value) throws IllegalAccessException {
		CCSMAssert.isNotNull(value);
		CCSMAssert.isTrue(field.getDeclaringClass().isInstance(check), "Option " + getName() + " not of this check");
		field.set(check, type.cast(value));
	}
}

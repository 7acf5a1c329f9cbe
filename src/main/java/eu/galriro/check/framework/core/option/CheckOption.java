package eu.galriro.check.framework.core.option;

import eu.galriro.check.framework.core.CheckImplementationBase;

import java.lang.reflect.Field;

import org.apache.commons.lang3.ClassUtils;

/** An option of a check, i.e. a field annotated with {@link ACheckOption}. */
public class CheckOption<T> {

	/** The annotation of the field. */
	private final ACheckOption annotation;

	/** Type of the value (primitive field types are boxed). */
	private final Class<T> type;

	/** The value of the field in a freshly created check. */
	private final T defaultValue;

	/** Constructor. */
	@SuppressWarnings("unchecked")
	private CheckOption(Field field, CheckImplementationBase check) throws IllegalAccessException {
		this.annotation = field.getAnnotation(ACheckOption.class);
		// Field.get boxes primitive values, and int.class.cast(Integer) would throw, so the boxed
		// type is kept.
		this.type = (Class<T>) ClassUtils.primitiveToWrapper(field.getType());
		// Option fields may be private.
		field.setAccessible(true);
		// The default is read from the given instance, so it must be freshly constructed for the
		// field initializer to still hold.
		this.defaultValue = type.cast(field.get(check));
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
}

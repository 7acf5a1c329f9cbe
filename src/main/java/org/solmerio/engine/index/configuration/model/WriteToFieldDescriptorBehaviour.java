package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * {@link IConfigOptionDescriptorBehaviour} implementation that reads from and
 * writes to a field.
 */
public class WriteToFieldDescriptorBehaviour implements IConfigOptionDescriptorBehaviour {

	/** Callback for retrieving the object containing the reflected field */
	public static interface IObjectInstanceRetriever {
		/** Returns a non-null instance containing the reflected field. */
		public Object getObjectInstance();
	}

	/** Reflected field */
	private final Field field;

	/** Retriever for the object, which may change */
	private final IObjectInstanceRetriever instanceRetriever;

	/**
	 * Constructor.
	 * 
	 * @param field
	 *            The reflected field.
	 * @param instanceRetriever
	 *            The retriever for the object that contains the reflected field.
	 *            Note that every call to that object must not return null for the
	 *            result of {@link IObjectInstanceRetriever#getObjectInstance()}.
	 */
	public WriteToFieldDescriptorBehaviour(Field field, IObjectInstanceRetriever instanceRetriever) {
		// Both arguments are asserted non-null here so that failures show at construction time
		// instead of on the first read or write.
		CCSMAssert.isNotNull(field);
		CCSMAssert.isNotNull(instanceRetriever);

		// Only String and primitive fields are checked, because only those types make finality a
		// sign of an inlined constant; other final types pass unchecked.
		if (field.getType() == String.class || field.getType().isPrimitive()) {
			// Accidental inlining of constants.
			// We should check for enums or objects here as well, but there is no way to check
			// if e.g. a field of type Map is an inlined constant or not. 
			CCSMAssert.isFalse(Modifier.isFinal(field.getModifiers()),
					"The auto-exposed field '" + field.getName() + "' of class " + field.getDeclaringClass().getName()
							+ " is final and has a primitive type or type String. "
							+ "Setting a value in the UI will probably have no effect since its default value has been inlined "
							+ "by the compiler. Please remove the final qualifier and set the field to public.");
		}

		this.field = field;
		this.instanceRetriever = instanceRetriever;
	}

	/** {@inheritDoc} */
	@Override
	public Object obtainDefaultValue() {
		try {
			// Whatever the field holds on the current instance is taken as the default, so this
			// reflects any earlier storeValue on that instance.
			return field.get(instanceRetriever.getObjectInstance());
		} catch (IllegalArgumentException | IllegalAccessException e) {
			// An inaccessible field or a wrong instance type is treated as a programming error and
			// not as a configuration error.
			throw new AssertionError("Could not retrieve default value: " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void storeValue(Object value) {
		try {
			// The target object is fetched again on each call because the retriever may return a
			// different instance over time.
			field.set(instanceRetriever.getObjectInstance(), value);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			CCSMAssert.fail("Could not set value: " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getTypeName() {
		Class<?> type = field.getType();
		// All enum types report the same name, "Enum", so callers cannot tell enum types apart by
		// this value.
		if (Enum.class.isAssignableFrom(type)) {
			return "Enum";
		}

		return type.getSimpleName();
	}

}

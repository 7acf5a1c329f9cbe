package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Descriptor for an option of an enum type. The value is the name of a constant. */
public class EnumOptionDescriptor extends ConfigOptionDescriptorBase {

	/** The enum constants. */
	private final transient Enum<?>[] constants;

	/** The names of the constants (shown in the UI). */
	private final List<String> values = new ArrayList<>();

	/** Constructor. */
	public EnumOptionDescriptor(AConfigExposed annotation, Field field) {
		super(annotation, field);
		// getEnumConstants lists the constants in declaration order, so the allowed values in the
		// error message keep that order.
		constants = (Enum<?>[]) field.getType().getEnumConstants();
		for (Enum<?> constant : constants) {
			values.add(constant.name());
		}
	}

	/** Returns the constant with the given name (case is ignored). */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		for (Enum<?> constant : constants) {
			// The input is trimmed and compared ignoring case, so " red " selects RED.
			if (constant.name().equalsIgnoreCase(optionValue.trim())) {
				return constant;
			}
		}
		// Reached only if no constant name matches.
		throw new ProjectConfigurationException(
				"Invalid value for option " + getName() + ": " + optionValue + ". Allowed values: " + values);
	}
}

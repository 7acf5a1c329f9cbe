/*
 * Handles a boolean config option. One constructor reads its settings from the field annotation,
 * and the other takes a pluggable behaviour. parseValue converts the raw text through the public
 * static parseBoolean.
 */
package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * descriptor for a boolean option.
 */
public class BooleanOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Constructor. */
	public BooleanOptionDescriptor(AConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Constructor. */
	public BooleanOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour) {
		// Passes false for multilineText, since a boolean never needs a multi-line text field.
		super(name, description, false, behaviour);
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return parseBoolean(optionValue, getName());
	}

	/** Parses a boolean value. */
	public static boolean parseBoolean(String value, String nameForErrorReporting)
			throws ProjectConfigurationException {
		// Matching ignores case, so "TRUE" and "False" are both accepted.
		if (value.equalsIgnoreCase("true")) {
			return true;
		} else if (value.equalsIgnoreCase("false")) {
			return false;
		}
		// Any other text, such as "yes" or "1", ends here and is reported with the option name.
		throw new ProjectConfigurationException("Invalid value for boolean " + nameForErrorReporting + ": " + value);
	}

}

/*
 * Describes a plain string option, for an annotated field or a behaviour-backed option, whose
 * value is passed through unchanged.
 */
package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Descriptor for a string option. */
public class StringOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Constructor. */
	public StringOptionDescriptor(AConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Constructor. */
	public StringOptionDescriptor(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		// Returns the text as given, without the trim that the number and enum descriptors apply,
		// so surrounding whitespace and empty strings are kept.
		return optionValue;
	}
}

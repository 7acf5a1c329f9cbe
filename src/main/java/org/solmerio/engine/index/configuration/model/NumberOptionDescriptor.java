package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Descriptor for a numeric option, parsed with the given parser. */
public class NumberOptionDescriptor<T extends Number> extends ConfigOptionDescriptorBase {

	/** Parses the string representation of a number. */
	@FunctionalInterface
	public interface INumberParser<T extends Number> {

		/** Parses the value. */
		T parse(String value) throws NumberFormatException;
	}

	/** The parser. */
	private final transient INumberParser<T> parser;

	/** Constructor. */
	public NumberOptionDescriptor(AConfigExposed annotation, Field field, INumberParser<T> parser) {
		super(annotation, field);
		this.parser = parser;
	}

	/** Constructor. */
	public NumberOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour,
			INumberParser<T> parser) {
		// Numbers are never edited as multi-line text.
		super(name, description, false, behaviour);
		this.parser = parser;
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			// Trimmed first, because parsers such as Integer::parseInt reject surrounding blanks.
			return parser.parse(optionValue.trim());
		} catch (NumberFormatException e) {
			// Only NumberFormatException is converted, with the cause kept. Other runtime
			// exceptions from the parser pass through.
			throw new ProjectConfigurationException("Invalid number for option " + getName() + ": " + optionValue, e);
		}
	}
}

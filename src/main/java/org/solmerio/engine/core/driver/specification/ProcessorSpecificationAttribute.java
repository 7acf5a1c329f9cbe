package org.solmerio.engine.core.driver.specification;

/**
 * An attribute of a processor parameter: its name, type and default value.
 */
public class ProcessorSpecificationAttribute {

	/** The name. */
	private final String name;

	/** The type of the values. */
	private final Class<?> type;

	/** The default value, or null if the attribute is required. */
	private final String defaultValue;

	/** Constructor. */
	ProcessorSpecificationAttribute(String name, Class<?> type, String defaultValue) {
		// Created only within this package by ProcessorSpecification. The default stays in text
		// form; null marks a required attribute.
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the type of the values. */
	public Class<?> getType() {
		return type;
	}

	/** Returns the default value, or null if the attribute is required. */
	public String getDefaultValue() {
		return defaultValue;
	}
}

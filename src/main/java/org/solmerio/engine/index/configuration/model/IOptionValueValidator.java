package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** Validates the value of a configuration option. Implementations need a no-argument constructor. */
public interface IOptionValueValidator {

	/** Throws an exception if the value is invalid. */
	void validate(String value) throws ProjectConfigurationException;
}

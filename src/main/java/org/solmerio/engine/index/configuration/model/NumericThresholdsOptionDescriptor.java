package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Descriptor for {@link NumericThresholds}. The serialization is a JSON string
 * containing the yellow and red threshold.
 */
public class NumericThresholdsOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Constructor. */
	public NumericThresholdsOptionDescriptor(AConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Constructor. */
	public NumericThresholdsOptionDescriptor(String name, String description,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, false, behaviour);
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			// Any deserialization failure reported as a SolmeRioException is rewrapped below with
			// the option name.
			NumericThresholds thresholds = JsonUtils.deserializeFromJSON(optionValue, NumericThresholds.class);
			// Equal thresholds are rejected as well, so yellow must be strictly below red. For
			// example, 5 and 5 fails, while 5 and 6 passes.
			if (thresholds.getYellowThreshold() >= thresholds.getRedThreshold()) {
				throw new ProjectConfigurationException(
						"Error: lower threshold is higher than or equal to upper threshold for option " + getName());
			}
			return thresholds;
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(
					"Could not parse thresholds for option " + getName() + ": " + e.getMessage(), e);
		}
	}

}

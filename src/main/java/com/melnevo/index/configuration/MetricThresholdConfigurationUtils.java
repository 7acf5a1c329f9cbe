package com.melnevo.index.configuration;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/** Creates and validates metric threshold configurations. */
public class MetricThresholdConfigurationUtils {

	/**
	 * Reads a metric threshold configuration from versioned XML (migrating older versions),
	 * optionally validates it and stores it in the index under its name, replacing a configuration
	 * of the same name.
	 */
	public static MetricThresholdConfiguration createMetricThresholdConfiguration(byte[] data,
			MetricThresholdConfigurationIndex index, SpecificationLoader specificationLoader, boolean validate)
			throws ServiceException {
		// Older XML versions are migrated to the current version here. Errors from reading are
		// outside the try and propagate unwrapped.
		MetricThresholdConfiguration configuration = MelnevoVersionContainer.fromXml(data,
				MetricThresholdConfiguration.class, EMetricThresholdConfigurationVersion.CURRENT_VERSION,
				"metric threshold configuration");
		try {
			if (validate) {
				validateMetricThresholdConfiguration(configuration, specificationLoader, index);
			}
			// Stored under its name even when validate is false, replacing any configuration of
			// that name.
			index.setValue(configuration.getName(), configuration);
		} catch (StorageException | MetricThresholdConfigurationException e) {
			// Storage and validation errors both surface as an internal service error carrying the
			// cause's message.
			throw new InternalServiceException(
					"Could not create metric threshold configuration: " + e.getMessage(), e);
		}
		return configuration;
	}

	/**
	 * Validates the configuration: its base configurations are loaded from the index, the data is
	 * adjusted and checked (including cycles in the base hierarchy), and the thresholds are checked
	 * against a dummy project.
	 */
	public static void validateMetricThresholdConfiguration(MetricThresholdConfiguration configuration,
			SpecificationLoader specificationLoader, MetricThresholdConfigurationIndex index)
			throws StorageException, InternalServiceException, MetricThresholdConfigurationException {
		Map<String, MetricThresholdConfiguration> loaded = new HashMap<>();
		// Seeding the map with the configuration lets a base that names it resolve to this same
		// object.
		loaded.put(configuration.getName(), configuration);
		MetricThresholdConfiguration current = configuration;
		// each name is loaded once, so a cyclic hierarchy ends here and is reported by the check
		while (current.hasBaseConfiguration() && !current.getBaseConfiguration().isPresent()) {
			String baseName = current.getBaseConfigurationName();
			MetricThresholdConfiguration base = loaded.get(baseName);
			boolean isNew = base == null;
			if (isNew) {
				base = index.getValue(baseName);
				if (base == null) {
					throw new MetricThresholdConfigurationException("Base configuration " + baseName + " not found");
				}
				loaded.put(baseName, base);
			}
			current.setBaseConfiguration(base);
			// A name seen before closes a cycle. For A -> B -> A, B is linked back to A and the
			// walk stops.
			if (!isNew) {
				break;
			}
			current = base;
		}
		// Runs only after the whole base chain is linked.
		configuration.adjustAndValidateData();
		ProjectValidationUtils.validateMetricThresholdConfiguration(specificationLoader, configuration);
	}
}

package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;

/**
 * All versions of metric threshold configuration files, oldest first; the last constant is the
 * current version.
 */
public enum EMetricThresholdConfigurationVersion implements IXmlFileVersion<MetricThresholdConfiguration> {

	/** The very first version, which can not be migrated. */
	VERSION_1_0_0 {
		// Constant order matters: CURRENT_VERSION is the last constant, so new versions must be
		// appended after the existing ones.
		@Override
		public String migrate(String xml) throws MigrationException {
			// Throws for any input, so files of this version can not be brought forward.
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/**
	 * The threshold classes moved into the configuration "instance" package (as in the storage
	 * migration of version 21), so their qualified names in the XML change.
	 */
	METRIC_THRESHOLD_CONFIGURATION_VERSION_2 {
		@Override
		public String migrate(String xml) {
			// A plain text replace, so every occurrence of the old package prefix in the XML
			// changes, not only class attributes.
			return xml.replace("org.solmerio.engine.index.metrics.threshold.",
					"org.solmerio.engine.index.configuration.instance.");
		}
	};

	/** The current version. */
	public static final EMetricThresholdConfigurationVersion CURRENT_VERSION = values()[values().length - 1];
}

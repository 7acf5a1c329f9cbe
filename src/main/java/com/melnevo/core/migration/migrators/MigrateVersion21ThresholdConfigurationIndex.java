package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V21: The metric threshold configuration classes moved to the configuration instance package.
 */
public class MigrateVersion21ThresholdConfigurationIndex extends ClassPrefixRenamingMigratorBase {

	/** Constructor. */
	public MigrateVersion21ThresholdConfigurationIndex() {
		// Both prefixes end with a dot, so a package whose name only starts with "threshold" is
		// not renamed.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V21, false,
				new String[] { "org.solmerio.engine.index.metrics.threshold.", "org.solmerio.engine.index.configuration.instance." });
	}
}

package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V27: The metric "Number of findings" was renamed to "Number of Findings".
 */
public class MigrateVersion27NumberOfFindingsMetricName extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion27NumberOfFindingsMetricName() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V27;
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return migrate(descriptorJSON);
	}

	/**
	 * Renames the metric wherever it is referenced. Works on descriptor JSON and on dashboard XML.
	 */
	public String migrate(String xmlOrJson) {
		// This is a literal, case-sensitive replace that includes the quotes. Only the whole
		// quoted name changes, and already renamed text does not match.
		return xmlOrJson.replace("\"Number of findings\"", "\"Number of Findings\"");
	}
}

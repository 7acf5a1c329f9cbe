package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V14: The widget "treemap" was renamed to "metric-treemap".
 */
public class MigrateVersion14Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion14Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V14;
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return migrate(descriptorJSON);
	}

	/**
	 * Renames the widget id, tolerating blanks after the colon. Works on descriptor JSON and on
	 * dashboard XML.
	 */
	public String migrate(String xmlOrJson) {
		// The pattern allows only spaces after the colon, not tabs or line breaks, and the output
		// always has one blank. The closing quote keeps "metric-treemap" from matching again.
		return xmlOrJson.replaceAll("\"widget-id\": *\"treemap\"", "\"widget-id\": \"metric-treemap\"");
	}
}

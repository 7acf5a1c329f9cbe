package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V3: The widget "findings-summary" was renamed to "findings-summary-table".
 */
public class MigrateVersion3Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion3Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V3;
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return renameFindingsSummaryWidget(descriptorJSON);
	}

	/**
	 * Renames the widget id, tolerating blanks after the colon.
	 */
	private static String renameFindingsSummaryWidget(String json) {
		// The pattern allows only spaces after the colon, not tabs or line breaks. The closing
		// quote keeps "findings-summary-table" from matching again.
		return json.replaceAll("\"widget-id\": *\"findings-summary\"", "\"widget-id\": \"findings-summary-table\"");
	}
}

package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V31: Metrics tables whose metric groups were cleared by V30 (null) get an empty list of groups.
 */
public class MigrateVersion31Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion31Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V31;
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return replaceNullMetrics(descriptorJSON);
	}

	/**
	 * Replaces {@code "Metrics": null} in metrics-table widgets by {@code "Metrics":[]}.
	 */
	private static String replaceNullMetrics(String json) {
		return splitByWidgetAndCorrectIfNeeded(json, widget -> {
			// The closing quote limits this to the id "metrics-table" exactly.
			if (!widget.trim().startsWith("\"metrics-table\"")) {
				return widget;
			}
			// Blanks on either side of the colon are allowed. A list that is already empty does
			// not match, so a second run changes nothing.
			return widget.replaceAll("\"Metrics\"\\s*:\\s*null", "\"Metrics\":[]");
		});
	}
}

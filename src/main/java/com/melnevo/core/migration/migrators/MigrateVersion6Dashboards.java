package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V6: The switch "Show trend" is replaced by the trend timespan.
 */
public class MigrateVersion6Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion6Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V6;
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		// This calls this class's own replaceOldTrendFormat, not the V5 one.
		return replaceOldTrendFormat(descriptorJSON);
	}

	/**
	 * Replaces the old switch {@code "Show trend": false} by a trend over no time (timespan 0) and
	 * {@code "Show trend": true} by a trend over the last 30 days. Works on descriptor JSON and on
	 * dashboard XML.
	 */
	public static String replaceOldTrendFormat(String xmlOrJson) {
		// Whitespace around the colon is allowed. The output contains "Trend", not "Show trend",
		// so neither replacement matches the other's result.
		String result = xmlOrJson.replaceAll("\"Show trend\"\\s*:\\s*false", "\"Trend\":{\"type\":\"timespan\",\"value\":0}");
		// For example, "Show trend" : true becomes {"type":"timespan","value":30}.
		return result.replaceAll("\"Show trend\"\\s*:\\s*true", "\"Trend\":{\"type\":\"timespan\",\"value\":30}");
	}
}

package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V5: Trends given as a number of days become timespans.
 */
public class MigrateVersion5Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion5Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V5;
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return replaceOldTrendFormat(descriptorJSON);
	}

	/**
	 * Replaces trends given as number of days, e.g. {@code "Trend": 7}, by the timespan format
	 * {@code "Trend":{"type":"timespan","value":7}}. Works on descriptor JSON and on dashboard XML.
	 */
	public static String replaceOldTrendFormat(String xmlOrJson) {
		// Only digit values match, so "Trend" : 7 becomes the timespan object. A value already in
		// object form starts with '{' and is left alone on a rerun.
		return xmlOrJson.replaceAll("\"Trend\"\\s*:\\s*(\\d+)", "\"Trend\":{\"type\":\"timespan\",\"value\":$1}");
	}
}

package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V29: Widget parameters were renamed: "Metric list" to "Metrics" and "Threshold configuration" to
 * "Metric Threshold Configuration".
 */
public class MigrateVersion29Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion29Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V29;
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return replaceParameterNames(descriptorJSON);
	}

	/**
	 * Renames the parameters. Works on descriptor JSON and on dashboard XML.
	 */
	public static String replaceParameterNames(String xmlOrJson) {
		// The required colon limits the rename to keys, and $1 keeps the blanks.
		String result = xmlOrJson.replaceAll("\"Metric list\"(\\s*):", "\"Metrics\"$1:");
		// The output of the first step cannot match this pattern, because the capital C in
		// "Configuration" differs. A second run therefore changes nothing.
		return result.replaceAll("\"Threshold configuration\"(\\s*):", "\"Metric Threshold Configuration\"$1:");
	}
}

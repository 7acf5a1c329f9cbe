package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V32: The option "Show details" was inverted to "Hide details".
 */
public class MigrateVersion32Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion32Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V32;
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return changeShowDetailsOption(descriptorJSON);
	}

	/**
	 * Replaces {@code "Show details": true} by {@code "Hide details":false} and vice versa. Works on
	 * descriptor JSON and on dashboard XML.
	 */
	public static String changeShowDetailsOption(String xmlOrJson) {
		// Order is safe: after this step no "Show details" with true is left, and the written key
		// is "Hide details". The next step therefore cannot flip values set here. E.g. "Show
		// details": true becomes "Hide details":false.
		String result = xmlOrJson.replaceAll("\"Show details\"\\s*:\\s*true", "\"Hide details\":false");
		return result.replaceAll("\"Show details\"\\s*:\\s*false", "\"Hide details\":true");
	}
}

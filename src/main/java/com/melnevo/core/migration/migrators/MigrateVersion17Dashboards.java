package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V17: The widget parameter "Environment" was renamed to "Path".
 */
public class MigrateVersion17Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion17Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V17;
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return renameEnvironmentParameter(descriptorJSON);
	}

	/**
	 * Renames the parameter. Works on descriptor JSON and on dashboard XML.
	 */
	public static String renameEnvironmentParameter(String xmlOrJson) {
		// The colon in the pattern limits the rename to keys, so a value "Environment" stays. $1
		// keeps the original blanks before the colon.
		return xmlOrJson.replaceAll("\"Environment\"(\\s*):", "\"Path\"$1:");
	}
}

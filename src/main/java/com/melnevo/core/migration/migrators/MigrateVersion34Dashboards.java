package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V34: The parameter "Label" of label widgets was renamed to "Text".
 */
public class MigrateVersion34Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion34Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V34;
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return updateLabelWidgetParameters(descriptorJSON);
	}

	/**
	 * Renames the parameter in every widget with id "label". Works on descriptor JSON and on
	 * dashboard XML.
	 */
	public static String updateLabelWidgetParameters(String xmlOrJson) {
		return splitByWidgetAndCorrectIfNeeded(xmlOrJson, widget -> {
			// The closing quote limits this to widgets whose id is exactly "label".
			if (!widget.trim().startsWith("\"label\"")) {
				return widget;
			}
			// The colon limits the rename to keys, so a value "Label" stays. $1 keeps the blanks
			// before the colon.
			return widget.replaceAll("\"Label\"(\\s*):", "\"Text\"$1:");
		});
	}
}

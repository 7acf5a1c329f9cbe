package com.melnevo.core.migration.migrators;

import java.util.regex.Matcher;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V37: Label widgets can be aligned; existing ones keep their centered text.
 */
public class MigrateVersion37Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion37Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V37;
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return updateLabelWidgetParameters(descriptorJSON);
	}

	/**
	 * Inserts {@code "Align center": true} into every widget with id "label" that has no alignment
	 * yet. Works on descriptor JSON and on dashboard XML.
	 */
	public static String updateLabelWidgetParameters(String xmlOrJson) {
		return splitByWidgetAndCorrectIfNeeded(xmlOrJson, widget -> {
			// Widgets that already have an alignment are skipped, so a second run changes nothing.
			if (!widget.trim().startsWith("\"label\"") || widget.contains("\"Align center\"")) {
				return widget;
			}
			// The first comma is replaced, not kept, so the inserted text must bring its own
			// separators. quoteReplacement makes any $ or \ in it literal.
			return widget.replaceFirst(",", Matcher.quoteReplacement(MigrateVersion38Dashboards.ALIGN_CENTER_PARAMETER_TEXT));
		});
	}
}

package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * V11: Assessment widgets got thresholds.
 */
public class MigrateVersion11AssessmentPieCharts extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion11AssessmentPieCharts() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V11;
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return insertAssessmentThresholds(descriptorJSON);
	}

	/**
	 * Inserts the parameter {@code "Thresholds":{"yellow":0,"red":0}} (no thresholds) into every
	 * widget whose id starts with "assessment-" and has no thresholds yet. Works on descriptor JSON
	 * and on dashboard XML.
	 */
	public static String insertAssessmentThresholds(String xmlOrJson) {
		return splitByWidgetAndCorrectIfNeeded(xmlOrJson, widget -> {
			// The (?s) flag lets .* span line breaks, so a Thresholds key on a later line still
			// counts. A second run then leaves widgets unchanged.
			if (!widget.trim().startsWith("\"assessment-") || widget.matches("(?s).*\"Thresholds\"\\s*:.*")) {
				return widget;
			}
			// Only the first comma is replaced, which is the one after the widget id, e.g.
			// "assessment-x",... becomes "assessment-x","Thresholds":{...},... . A widget without
			// a comma stays unchanged.
			return widget.replaceFirst(",", ",\"Thresholds\":{\"yellow\":0,\"red\":0},");
		});
	}
}

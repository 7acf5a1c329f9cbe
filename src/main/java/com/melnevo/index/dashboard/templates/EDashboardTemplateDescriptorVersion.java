/*
 * Lists the dashboard template descriptor formats in order, and each constant's migrate method
 * rewrites a template string into that format. The first constant throws MigrationException, and
 * CURRENT_VERSION is the last declared constant. Every later step reuses a migrator that the
 * dashboard descriptor steps also use, but the numbering is independent.
 */
package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.MigrateVersion11AssessmentPieCharts;
import com.melnevo.core.migration.migrators.MigrateVersion14Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion27NumberOfFindingsMetricName;
import com.melnevo.core.migration.migrators.MigrateVersion38Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion8Dashboards;

/**
 * For example, template version 2 applies the same findings-summary rewrite that dashboard
 * descriptor version 6 applies.
 */
public enum EDashboardTemplateDescriptorVersion implements IXmlFileVersion<DashboardTemplateDescriptor> {
	/**
	 * Initial version of templates, which can not be migrated.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_1 {
		@Override
		public String migrate(String xmlString) throws MigrationException {
			// No earlier template format exists, so this step can only fail.
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/**
	 * The findings summary has changed.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_2 {
		@Override
		public String migrate(String xmlString) {
			return MigrateVersion8Dashboards.updateFindingsSummaryWidgets(xmlString);
		}
	},

	/**
	 * Inserts thresholds into assessment widgets.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_3 {
		@Override
		public String migrate(String xmlString) {
			return MigrateVersion11AssessmentPieCharts.insertAssessmentThresholds(xmlString);
		}
	},

	/**
	 * Migrates the templates with {@link MigrateVersion14Dashboards}.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_4 {
		@Override
		public String migrate(String xmlString) {
			return new MigrateVersion14Dashboards().migrate(xmlString);
		}
	},

	/**
	 * Migrates the number-of-findings metric name.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_5 {
		@Override
		public String migrate(String xmlString) {
			return new MigrateVersion27NumberOfFindingsMetricName().migrate(xmlString);
		}
	},

	/**
	 * Migrates the XML with {@link MigrateVersion38Dashboards}.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_6 {

		@Override
		public String migrate(String xmlString) {
			// Only the XML path of this migrator is used here. The input is not trimmed or checked
			// for JSON, unlike the dashboard descriptor's version 16 step.
			return new MigrateVersion38Dashboards().migrateXml(xmlString);
		}
	}

	/**
	 * New template versions must go above this semicolon to become CURRENT_VERSION.
	 */
	;

	/** The current version. */
	public static final EDashboardTemplateDescriptorVersion CURRENT_VERSION = values()[values().length - 1];
}

/*
 * Lists the dashboard descriptor formats in order, and each constant's migrate method rewrites a
 * serialized descriptor string into that constant's format. The first constant has no earlier
 * format and throws MigrationException instead. CURRENT_VERSION is the last declared constant, so
 * declaration order defines the sequence. Most steps hand the string to a migrator class. Version
 * 3 uses the private regex helper renameWidget, and version 16 inspects the first character to
 * choose between a JSON and an XML migration.
 */
package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.MigrateVersion11AssessmentPieCharts;
import com.melnevo.core.migration.migrators.MigrateVersion14Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion17Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion27NumberOfFindingsMetricName;
import com.melnevo.core.migration.migrators.MigrateVersion29Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion30Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion32Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion34Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion37Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion38Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion5Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion6Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion8Dashboards;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The IXmlFileVersion type argument ties these steps to DashboardDescriptor.
 */
public enum EDashboardDescriptorVersion implements IXmlFileVersion<DashboardDescriptor> {
	/** The very first version, which can not be migrated. */
	VERSION_1_0_0 {
		@Override
		public String migrate(String xmlString) throws MigrationException {
			// There is no older format to rewrite from, so this step fails with a checked
			// exception rather than returning a string.
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/** No content changes are needed for this version. */
	DASHBOARD_DESCRIPTOR_VERSION_2 {
		@Override
		public String migrate(String xmlString) {
			// The version number advances while the text stays exactly as it was.
			return xmlString;
		}
	},

	/**
	 * Migration for names of widgets.
	 * 
	 */
	DASHBOARD_DESCRIPTOR_VERSION_3 {
		@Override
		public String migrate(String xmlString) {
			// For example, "widget-id":   "findings-summary" becomes "widget-id":
			// "findings-summary-table". An existing "findings-summary-table" is left alone because
			// the pattern requires the closing quote right after the old id.
			return renameWidget(xmlString, "findings-summary", "findings-summary-table");
		}
	},

	/**
	 * Migration for new trend format.
	 * 
	 */
	DASHBOARD_DESCRIPTOR_VERSION_4 {
		@Override
		public String migrate(String xmlString) {
			// The migrator class numbers do not match the enum numbers: this version 4 step calls
			// the version-5 migrator, and later steps are offset the same way.
			return MigrateVersion5Dashboards.replaceOldTrendFormat(xmlString);
		}
	},

	/**
	 * Replaces the old trend format.
	 * 
	 */
	DASHBOARD_DESCRIPTOR_VERSION_5 {
		@Override
		public String migrate(String xmlString) {
			return MigrateVersion6Dashboards.replaceOldTrendFormat(xmlString);
		}
	},

	/**
	 * The findings summary has changed.
	 * 
	 */
	DASHBOARD_DESCRIPTOR_VERSION_6 {
		@Override
		public String migrate(String xmlString) {
			return MigrateVersion8Dashboards.updateFindingsSummaryWidgets(xmlString);
		}
	},

	/**
	 * Inserts thresholds into assessment widgets.
	 * 
	 */
	DASHBOARD_DESCRIPTOR_VERSION_7 {
		@Override
		public String migrate(String xmlString) {
			return MigrateVersion11AssessmentPieCharts.insertAssessmentThresholds(xmlString);
		}
	},

	/** Migrates the dashboards with {@link MigrateVersion14Dashboards}. */
	DASHBOARD_DESCRIPTOR_VERSION_8 {
		@Override
		public String migrate(String xmlString) {
			// A new migrator instance is created on each call because this migrator is used
			// through an instance method rather than a static one.
			return new MigrateVersion14Dashboards().migrate(xmlString);
		}
	},

	/** The environment parameter has been renamed. */
	DASHBOARD_DESCRIPTOR_VERSION_9 {
		@Override
		public String migrate(String xmlString) {
			return MigrateVersion17Dashboards.renameEnvironmentParameter(xmlString);
		}
	},

	/** Migrates the number-of-findings metric name. */
	DASHBOARD_DESCRIPTOR_VERSION_10 {
		@Override
		public String migrate(String xmlString) {
			return new MigrateVersion27NumberOfFindingsMetricName().migrate(xmlString);
		}
	},

	/**
	 * Rename parameters.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_11 {

		@Override
		public String migrate(String xmlString) {
			return MigrateVersion29Dashboards.replaceParameterNames(xmlString);
		}
	},

	/**
	 * Update the metrics filter configuration.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_12 {

		@Override
		public String migrate(String xmlString) {
			return MigrateVersion30Dashboards.updateMetricsFilterConfigurationFromXML(xmlString);
		}
	},

	/**
	 * Change the 'showDetails' option.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_13 {

		@Override
		public String migrate(String xmlString) {
			return MigrateVersion32Dashboards.changeShowDetailsOption(xmlString);
		}
	},

	/**
	 * Update label widget parameters.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_14 {

		@Override
		public String migrate(String xmlString) {
			return MigrateVersion34Dashboards.updateLabelWidgetParameters(xmlString);
		}
	},

	/**
	 * Update label widget parameters.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_15 {

		@Override
		public String migrate(String xmlString) {
			return MigrateVersion37Dashboards.updateLabelWidgetParameters(xmlString);
		}
	},

	/**
	 * Migrates both JSON and XML descriptors.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_16 {
		@Override
		public String migrate(String xmlString) {
			// Trimming means leading whitespace cannot hide the first character that decides the
			// format. The trimmed text, not the original, is what either migrator receives.
			String trimmedDescriptor = xmlString.trim();
			MigrateVersion38Dashboards migrator = new MigrateVersion38Dashboards();

			// A leading brace is treated as a JSON descriptor, and a leading angle bracket as XML.
			if (trimmedDescriptor.startsWith("{")) {
				return migrator.migrateDescriptorJSON(trimmedDescriptor);
			} else if (trimmedDescriptor.startsWith("<")) {
				return migrator.migrateXml(trimmedDescriptor);
			} else {
				// Content that is neither is reported through CCSMAssert.fail. If control returns
				// from that call, the untrimmed input is passed on unchanged.
				CCSMAssert.fail(
						"Dashboard content is neither a valid JSON nor a valid XML string:\n" + trimmedDescriptor);
				return xmlString;
			}
		}
	},

	/**
	 * The lone semicolon ends the constant list, so a new version must be declared above it for
	 * CURRENT_VERSION to pick it up.
	 */
	;

	/** The current version. */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = values()[values().length - 1];

	/** Renames widget oldId to newId. */
	private static String renameWidget(String xmlString, String oldId, String newId) {
		// Pattern.quote makes the old id match literally, and " *" accepts any number of spaces,
		// including none, after the colon.
		String regex = "\"widget-id\": *\"" + Pattern.quote(oldId) + "\"";
		// Matcher.quoteReplacement stops a "$" or backslash in the new id from being read as a
		// group reference. The output always has exactly one space after the colon.
		String replacement = "\"widget-id\": \"" + Matcher.quoteReplacement(newId) + "\"";
		// Every occurrence is rewritten on the raw text without parsing, so only the quoted
		// key/value form matched above is affected.
		return xmlString.replaceAll(regex, replacement);
	}
}

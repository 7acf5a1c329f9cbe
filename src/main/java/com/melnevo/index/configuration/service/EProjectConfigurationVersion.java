package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.XMLMigrator;
import com.melnevo.index.migration.ProjectVersion4GitConnectorMigration;
import com.melnevo.index.migration.ProjectVersion6RestClientAuthenticationModeMigrator;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;

/**
 * All existing versions of ProjectConfiguration files.
 */
public enum EProjectConfigurationVersion implements IXmlFileVersion<ProjectConfiguration> {

	/** The very first version, which can not be migrated. */
	VERSION_1_0_0() {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Files at this version always fail migration and cannot be upgraded.
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/** Second version; no changes needed. */
	PROJECT_CONFIGURATION_VERSION_2() {
		@Override
		public String migrate(String xml) {
			return xml;
		}
	},

	/** Third version; remove Explicit dates property. */
	PROJECT_CONFIGURATION_VERSION_3() {
		@Override
		public String migrate(String xml) {
			return removeEntryByName(xml, "Explicit date");
		}
	},

	/** Fourth version; migrate Git connectors and rename Git Remote type. */
	PROJECT_CONFIGURATION_VERSION_4() {
		@Override
		public String migrate(String xml) throws MigrationException {
			IXmlMigration gitMigration = new ProjectVersion4GitConnectorMigration();
			xml = new XMLMigrator(gitMigration).migrate(xml);
			// The type rename runs on the output of the Git connector migration.
			return xml.replaceAll("<type>Git Remote</type>", "<type>Git</type>");
		}
	},

	/** Fifth version */
	PROJECT_CONFIGURATION_VERSION_5() {
		@Override
		public String migrate(String xml) {
			xml = removeEntryByName(xml, "Explicit sub-paths");
			xml = removeEntryByName(xml, "Excluded directories");
			xml = removeEntryByName(xml, "Workspace Directory");

			// The pattern matches only where the closing options tag is followed by the type tag
			// with nothing but whitespace between. Such a type becomes "Subversion" with an added
			// "Enable Externals" entry set to true.
			if (xml.contains("Subversion Workspace")) {
				xml = xml.replaceAll("</options>[\\s\\n]*<type>Subversion Workspace</type>",
						"<entry><string>Enable Externals</string>"
								+ "<string>true</string></entry>\n"
								+ "</options>\n"
								+ "<type>Subversion</type>");
			}

			return xml;
		}

	},

	/** Sixth version */
	PROJECT_CONFIGURATION_VERSION_6() {
		@Override
		public String migrate(String xml) throws MigrationException {
			IXmlMigration gerritMigration = new ProjectVersion6RestClientAuthenticationModeMigrator("Gerrit");
			IXmlMigration crucibleMigration = new ProjectVersion6RestClientAuthenticationModeMigrator("Crucible");

			// Both migrators are applied through one XMLMigrator run.
			xml = new XMLMigrator(gerritMigration, crucibleMigration).migrate(xml);
			return xml;
		}

	};

	/** Shortcut for the currently valid version. */
	public final static EProjectConfigurationVersion CURRENT_VERSION = values()[values().length - 1];

	/** Removes entries that consist of the given name as single string element. */
	private static String removeEntryByName(String xml, String entryName) {
		// "(?s)" lets ".*?" span line breaks. The reluctant match stops at the first closing entry
		// tag after the name, and leading whitespace is removed too. entryName is used as regex
		// text, so it must hold no regex metacharacters.
		return xml.replaceAll(
				"(?s)[\\s]*<entry>[\\s\\n]*<string>" + entryName + "</string>.*?</entry>",
				"");
	}

}

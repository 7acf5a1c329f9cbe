package com.melnevo.index.configuration;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;

/** All versions of analysis profile files, oldest first; the last constant is the current version. */
public enum EAnalysisProfileVersion implements IXmlFileVersion<AnalysisProfile> {

	/** The very first version, which can not be migrated. */
	VERSION_1_0_0 {
		// Versions are listed oldest first; a new version must be appended so that CURRENT_VERSION
		// stays the last one.
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/**
	 * The profile classes moved into the "instance" package (as in the storage migration of
	 * version 12), so their qualified names in the XML change.
	 */
	ANALYSIS_PROFILE_VERSION_2 {
		@Override
		public String migrate(String xml) {
			// \b avoids matching longer class names, and $1 keeps the class name. Example:
			// "...configuration.AnalysisGroup" becomes "...configuration.instance.AnalysisGroup";
			// names already under "instance." are not matched again.
			return xml.replaceAll("org\\.solmerio\\.engine\\.index\\.configuration\\."
					+ "(AnalysisProfile|QualityIndicator|AnalysisGroup|NamedConfigurableObjectBase)\\b",
					"org.solmerio.engine.index.configuration.instance.$1");
		}
	};

	/** The current version. */
	public static final EAnalysisProfileVersion CURRENT_VERSION = values()[values().length - 1];
}

package com.melnevo.index.migration;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * V12: The analysis profile classes moved to the configuration instance package.
 */
public class MigrateVersion12AnalysisProfiles extends SerializedValueMigratorBase {

	/** Pairs of old and new prefixes of qualified class names. */
	private static final String[][] RENAMINGS = {
			{ "org.solmerio.engine.index.configuration.AnalysisProfile", "org.solmerio.engine.index.configuration.instance.AnalysisProfile" },
			{ "org.solmerio.engine.index.configuration.QualityIndicator", "org.solmerio.engine.index.configuration.instance.QualityIndicator" },
			{ "org.solmerio.engine.index.configuration.AnalysisGroup", "org.solmerio.engine.index.configuration.instance.AnalysisGroup" },
			{ "org.solmerio.engine.index.configuration.NamedConfigurableObjectBase", "org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase" },
	};

	/** Constructor. */
	public MigrateVersion12AnalysisProfiles() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V12;
	}

	/** Renames every class whose name starts with an old prefix. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		// Each name is compared against every old prefix. A renamed name now contains "instance.",
		// so it matches no old prefix again.
		for (SerializedClass serializedClass : entityPool.getEntities(SerializedClass.class)) {
			for (String[] renaming : RENAMINGS) {
				// This is a prefix match on purpose. It also renames nested classes and any class
				// whose name just extends an old name, e.g. "AnalysisProfile$X" or
				// "AnalysisGroupFoo".
				if (serializedClass.getName().startsWith(renaming[0])) {
					// The rest of the name after the old prefix is kept unchanged.
					serializedClass.setName(renaming[1] + serializedClass.getName().substring(renaming[0].length()));
				}
			}
		}
	}
}

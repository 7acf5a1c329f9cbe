package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * V21: The metric threshold configuration classes moved to the configuration instance package.
 */
public class MigrateVersion21ThresholdConfigurationIndex extends SerializedValueMigratorBase {

	/** Pairs of old and new prefixes of qualified class names. */
	private static final String[][] RENAMINGS = {
			{ "org.solmerio.engine.index.metrics.threshold.", "org.solmerio.engine.index.configuration.instance." },
	};

	/** Constructor. */
	public MigrateVersion21ThresholdConfigurationIndex() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V21;
	}

	/** Renames every class whose name starts with an old prefix. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		for (SerializedClass serializedClass : entityPool.getEntities(SerializedClass.class)) {
			for (String[] renaming : RENAMINGS) {
				if (serializedClass.getName().startsWith(renaming[0])) {
					serializedClass.setName(renaming[1] + serializedClass.getName().substring(renaming[0].length()));
				}
			}
		}
	}
}

package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * V3: The option for the visible metrics of the code perspective became the option for its
 * container table: the option name "code.metrics.visibility" in the keys becomes
 * "code.container.metrics.visibility" and the class CodeVisibleMetricsOption becomes
 * CodeContainerVisibleMetricsOption.
 */
public class MigrateVersion3UserOptions extends SerializedValueMigratorBase {

	/** The old option name. */
	private static final String OLD_NAME = "code.metrics.visibility";

	/** The new option name. */
	private static final String NEW_NAME = "code.container.metrics.visibility";

	/** Constructor. */
	public MigrateVersion3UserOptions() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V3;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] migrateKey(byte[] key) {
		String keyString = StringUtils.bytesToString(key);
		// Dots are escaped to match literally. The name must be bounded by non-word characters or
		// the key's ends, so e.g. "code.metrics.visibility2" stays. The new name does not contain
		// the old one, so a second run changes nothing.
		if (!keyString.matches("(.*\\W)?" + OLD_NAME.replace(".", "\\.") + "(\\W.*)?")) {
			// Keys without a bounded match are returned as the same array.
			return key;
		}
		return StringUtils.stringToBytes(keyString.replace(OLD_NAME, NEW_NAME));
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		// Renames the class of stored values to match the renamed option.
		renameClass("com.melnevo.ui.option.CodeVisibleMetricsOption",
				"com.melnevo.ui.option.CodeContainerVisibleMetricsOption", entityPool);
	}
}

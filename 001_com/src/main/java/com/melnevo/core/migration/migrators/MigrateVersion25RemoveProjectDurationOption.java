package com.melnevo.core.migration.migrators;

import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * V25: The project option for the duration of a project was removed, so its entries are deleted.
 */
public class MigrateVersion25RemoveProjectDurationOption implements IPointwiseStorageMigrator {

	/** Matches keys containing the option name "project.duration" as a whole. */
	private static final Pattern OPTION_KEY = Pattern.compile("(.*\\W)?" + Pattern.quote("project.duration") + "(\\W.*)?",
			Pattern.DOTALL);

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V25;
	}

	/** Drops the entries of the removed option and keeps all others. */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		if (OPTION_KEY.matcher(StringUtils.bytesToString(key)).matches()) {
			return null;
		}
		return new Pair<>(key, value);
	}
}

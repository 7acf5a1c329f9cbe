package com.melnevo.core.migration.migrators;

import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * V20: The project option enabling the TFS build support was removed together with the feature, so its entries are deleted.
 */
public class MigrateVersion20RemoveTfsBuildSupportOption implements IPointwiseStorageMigrator {

	/** Matches keys containing the option name "tfs.build.support" as a whole. */
	private static final Pattern OPTION_KEY = Pattern.compile("(.*\\W)?" + Pattern.quote("tfs.build.support") + "(\\W.*)?",
			Pattern.DOTALL);

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V20;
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

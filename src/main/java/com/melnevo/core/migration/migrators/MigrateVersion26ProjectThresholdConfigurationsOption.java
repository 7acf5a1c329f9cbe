package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * V26: The project option holding one threshold configuration became the list of threshold
 * configurations: the option name "threshold.configuration" in the keys becomes
 * "threshold.configurations" and the class ProjectThresholdConfigurationOption becomes
 * ProjectThresholdConfigurationsOption.
 */
public class MigrateVersion26ProjectThresholdConfigurationsOption extends SerializedValueMigratorBase {

	/** Matches the old option name as a whole. */
	private static final Pattern OLD_NAME = Pattern.compile("(?<![\\w.])threshold\\.configuration(?![\\w])");

	/** Constructor. */
	public MigrateVersion26ProjectThresholdConfigurationsOption() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V26;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] migrateKey(byte[] key) {
		// The lookbehind excludes word characters and dots before the name, and the lookahead
		// excludes word characters after it. So "threshold.configurations" itself never matches,
		// and a second run leaves keys unchanged.
		Matcher matcher = OLD_NAME.matcher(StringUtils.bytesToString(key));
		if (!matcher.find()) {
			// Keys without a match are returned as the same array.
			return key;
		}
		return StringUtils.stringToBytes(matcher.replaceAll("threshold.configurations"));
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		// Renames the class of stored values.
		renameClass("com.melnevo.index.thresholds.ProjectThresholdConfigurationOption",
				"com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption", entityPool);
	}
}

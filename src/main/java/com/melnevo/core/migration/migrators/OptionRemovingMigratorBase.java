package com.melnevo.core.migration.migrators;

import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class of migrations that delete the entries of a removed option. */
public abstract class OptionRemovingMigratorBase implements IPointwiseStorageMigrator {

	/** The version of this migration. */
	private final EStorageSystemVersion version;

	/** Matches keys containing the option name as a whole. */
	private final Pattern optionKey;

	/** Constructor. */
	protected OptionRemovingMigratorBase(EStorageSystemVersion version, String optionName) {
		this.version = version;
		// The name must stand alone, bounded by the key's start or end or by a non-word character.
		// "foo" matches "a/foo" and "foo.x" but not "foobar". quote() makes dots literal, and
		// DOTALL lets keys containing line breaks match.
		this.optionKey = Pattern.compile("(.*\\W)?" + Pattern.quote(optionName) + "(\\W.*)?", Pattern.DOTALL);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	/** Drops the entries of the removed option and keeps all others. */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		if (optionKey.matcher(StringUtils.bytesToString(key)).matches()) {
			// Returning null drops the entry.
			return null;
		}
		return new Pair<>(key, value);
	}
}

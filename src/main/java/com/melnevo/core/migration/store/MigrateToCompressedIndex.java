package com.melnevo.core.migration.store;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Migrates a store that became compressed: every value is compressed, keys stay unchanged. The
 * codec is the one in use at the migrator's version: deflate ({@link ByteArrayUtils}) before
 * version 39, LZ4 from then on.
 */
public class MigrateToCompressedIndex implements IPointwiseStorageMigrator {

	/** The storage version this migrator migrates to. */
	private final EStorageSystemVersion version;

	/** Constructor. */
	public MigrateToCompressedIndex(EStorageSystemVersion version) {
		this.version = version;
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// This compares enum ordinals, so it relies on the versions being declared in ascending
		// order. Versions before V39 get deflate.
		if (version.ordinal() < EStorageSystemVersion.STORAGE_SYSTEM_V39.ordinal()) {
			return new Pair<>(key, ByteArrayUtils.compress(value));
		}
		// Keys are passed through unchanged, so lookups by key still work after the migration.
		return new Pair<>(key, LZ4Utils.compress(value));
	}
}

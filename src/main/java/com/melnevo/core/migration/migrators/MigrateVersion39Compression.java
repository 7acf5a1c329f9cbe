package com.melnevo.core.migration.migrators;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * V39: Compressed values use LZ4 instead of deflate. Applied to all stores: values written by the
 * former compression (deflate data in zlib format as created by {@link ByteArrayUtils#compress})
 * are decompressed and compressed again with {@link LZ4Utils}; all other values and all keys stay
 * unchanged.
 */
public class MigrateVersion39Compression implements IPointwiseStorageMigrator {

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V39;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// Null values and values without a zlib header pass unchanged.
		if (!hasZlibHeader(value)) {
			return new Pair<>(key, value);
		}
		// Decompresses the deflate data, then compresses the plain bytes with LZ4.
		try {
			return new Pair<>(key, LZ4Utils.compress(ByteArrayUtils.decompress(value)));
		} catch (IOException e) {
			// only looked like compressed data
			return new Pair<>(key, value);
		}
	}

	/** Returns whether the value starts with a zlib header for deflate data (checksum included). */
	private static boolean hasZlibHeader(byte[] value) {
		// The low nibble 8 marks deflate, and the first two bytes read big-endian must be a
		// multiple of 31. E.g. 0x78 0x9C gives 30876 = 31 * 996. Two bytes are a weak test, which
		// the catch below covers.
		return value != null && value.length >= 2 && (value[0] & 0x0f) == 8
				&& ((value[0] & 0xff) << 8 | (value[1] & 0xff)) % 31 == 0;
	}
}

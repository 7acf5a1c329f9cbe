package com.melnevo.core.migration.store;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * Convenience base class for simple migrations that just change multipe
 * serialized object data values.
 */
public abstract class SerializedValueMigratorBase implements IPointwiseStorageMigrator {

	/**
	 * Whether the serialized data is compressed. This will cause the
	 * migrator to decompress/compress the data before working on it.
	 */
	private final boolean compressed;

	/**
	 * compressed fixes for the lifetime of the migrator whether every value passing through
	 * migrate is decompressed before parsing and compressed again afterwards.
	 */
	public SerializedValueMigratorBase(boolean compressed) {
		this.compressed = compressed;
	}

	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Hidden keys skip decompression, parsing and key migration entirely, so both the key and
		// the value come back exactly as stored.
		if (isHiddenKey(key)) {
			return new Pair<>(key, value);
		}

		try {
			// Parsing needs the raw serialized bytes, so decompression must run first; the same
			// flag re-compresses the result below, so a value never changes its compressed state.
			if (compressed) {
				value = decompress(value);
			}

			byte[] newValue = value;
			// Deletion markers are not serialized entities and would not parse, so they pass
			// through unchanged apart from the compression round trip.
			if (!HistorizingStoreBase.isDeletionValue(value)) {
				SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
				migrate(entityPool);
				newValue = serializeNewValue(entityPool);
			}

			if (compressed) {
				newValue = compress(newValue);
			}

			// The key is migrated even when the value is a deletion marker, so a key change
			// applies to every non-hidden entry.
			return new Pair<>(migrateKey(key), newValue);

		} catch (IOException e) {
			// Parse and decompression failures surface as StorageException, the only checked
			// exception the interface allows here.
			throw new StorageException(e);
		}
	}

	private byte[] compress(byte[] value) {
		// The codec depends on the storage version of this migration, not the current one:
		// migrations ordered before V39 read and write the older ByteArrayUtils format, and V39
		// and later use LZ4. Both helpers must keep the same threshold or a value would be written
		// in a format it cannot be read back from.
		if (getVersion().ordinal() < EStorageSystemVersion.STORAGE_SYSTEM_V39.ordinal()) {
			return ByteArrayUtils.compress(value);
		}
		return LZ4Utils.compress(value);
	}

	private byte[] decompress(byte[] value) throws IOException {
		if (getVersion().ordinal() < EStorageSystemVersion.STORAGE_SYSTEM_V39.ordinal()) {
			return ByteArrayUtils.decompress(value);
		}
		return LZ4Utils.decompress(value);
	}

	/**
	 * Returns whether the given key is hidden, i.e. should be kept as-is and not be
	 * parsed.
	 */
	protected boolean isHiddenKey(byte[] key) {
		return false;
	}

	/** Serializes the entities in the pool to a new value. */
	protected byte[] serializeNewValue(SerializedEntityPool entityPool) throws StorageException {
		try {
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Migrates a key. Per default returns the key unchanged. Overwrite to change
	 * keys.
	 */
	protected byte[] migrateKey(byte[] key) {
		// per default: nothing to do
		return key;
	}

	/** Sub-classes can implement this to migrate a serialized entity. */
	protected abstract void migrate(SerializedEntityPool entityPool) throws StorageException, IOException;

	/** Renames a class if it exists. */
	protected void renameClass(String oldName, String newName, SerializedEntityPool entityPool) {
		// A missing class is silently ignored, so applying the rename to a value that never
		// contained the class is a no-op.
		SerializedClass serializedClass = entityPool.findClass(oldName);
		if (serializedClass != null) {
			serializedClass.setName(newName);
		}
	}

	/**
	 * Set the serial version UID of a class with the given name if the class exist.
	 */
	protected void setSerialVersionUID(String className, long serialVersionUID, SerializedEntityPool entityPool) {
		// As with renaming, values that do not contain the class are left untouched.
		SerializedClass serializedClass = entityPool.findClass(className);
		if (serializedClass != null) {
			serializedClass.setSerialVersionUid(serialVersionUID);
		}
	}

}

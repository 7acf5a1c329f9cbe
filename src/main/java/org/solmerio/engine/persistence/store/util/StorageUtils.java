package org.solmerio.engine.persistence.store.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility methods for working with stores: (de)serialization of values, copying, clearing, export and import.
 */
public class StorageUtils {

	/** Number of entries written to a store in one batch when copying or importing. */
	private static final int BATCH_SIZE = 1000;

	/** Type tags of {@link #serializeCompactObject(Object)}. */
	private static final byte COMPACT_NULL = 0, COMPACT_DOUBLE = 1, COMPACT_LONG = 2, COMPACT_INTEGER = 3,
			COMPACT_STRING = 4, COMPACT_SERIALIZED = 5;

	/** Serializes the object with Java serialization. */
	public static byte[] serialize(Object object) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes it, so toByteArray below sees all bytes.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new StorageException("Could not serialize " + object, e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Deserializes an object written by {@link #serialize(Object)}. Returns null for null. Classes are resolved with
	 * the thread's context class loader, so classes of all bundles can be read.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] bytes) throws StorageException {
		if (bytes == null) {
			return null;
		}
		// Class lookup goes through the context class loader first.
		try (ObjectInputStream in = new ContextClassLoaderObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new StorageException("Could not deserialize value", e);
		}
	}

	/** Deserializes a list of strings; returns null for null. */
	public static ArrayList<String> deserializeStringList(byte[] bytes) throws StorageException {
		// The cast to ArrayList happens here, outside the try, so a value of another type fails
		// with ClassCastException, not StorageException.
		return deserialize(bytes);
	}

	/**
	 * Serializes numbers and strings in a compact form (a type byte and the value); other objects with Java
	 * serialization.
	 */
	public static byte[] serializeCompactObject(Object object) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			// The tag is followed by a fixed-size big-endian value, e.g. an Integer takes 1 + 4 =
			// 5 bytes and a Long or Double 9 bytes.
			if (object == null) {
				out.writeByte(COMPACT_NULL);
			} else if (object instanceof Double) {
				out.writeByte(COMPACT_DOUBLE);
				out.writeDouble((Double) object);
			} else if (object instanceof Long) {
				out.writeByte(COMPACT_LONG);
				out.writeLong((Long) object);
			} else if (object instanceof Integer) {
				out.writeByte(COMPACT_INTEGER);
				out.writeInt((Integer) object);
			} else if (object instanceof String) {
				out.writeByte(COMPACT_STRING);
				// No length is written; the reader takes all bytes after the tag as the string.
				out.write(((String) object).getBytes(StandardCharsets.UTF_8));
			} else {
				out.writeByte(COMPACT_SERIALIZED);
				// The nested serialized form also runs to the end of the array.
				out.write(serialize(object));
			}
		} catch (IOException e) {
			throw new StorageException("Could not serialize " + object, e);
		}
		return bytes.toByteArray();
	}

	/** Reads an object written by {@link #serializeCompactObject(Object)}; returns null for null. */
	public static Object deserializeCompactObject(byte[] bytes) throws StorageException {
		if (bytes == null) {
			return null;
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			// An empty array fails here with EOFException and is reported as StorageException.
			switch (in.readByte()) {
			case COMPACT_NULL:
				return null;
			case COMPACT_DOUBLE:
				return in.readDouble();
			case COMPACT_LONG:
				return in.readLong();
			case COMPACT_INTEGER:
				return in.readInt();
			case COMPACT_STRING:
				// Decodes from the original array past the tag, since the string has no length
				// prefix.
				return new String(bytes, 1, bytes.length - 1, StandardCharsets.UTF_8);
			case COMPACT_SERIALIZED:
				return deserialize(in.readAllBytes());
			default:
				throw new StorageException("Unknown type tag in compact value");
			}
		} catch (IOException e) {
			throw new StorageException("Could not deserialize compact value", e);
		}
	}

	/** Returns all keys of the store in key order. */
	public static List<byte[]> listKeys(IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// The empty array selects every key.
		store.scanKeys(new byte[0], (key, value) -> keys.add(key));
		return keys;
	}

	/** Removes all entries of the store. */
	public static void clearStore(IStore store) throws StorageException {
		// The empty prefix matches every key.
		store.removeByPrefix(new byte[0]);
	}

	/** Removes all keys from beginKey to endKey (inclusive). */
	public static void deleteRange(IStore store, byte[] beginKey, byte[] endKey) throws StorageException {
		deleteRange(store, beginKey, endKey, key -> true);
	}

	/** Removes all keys from beginKey to endKey (inclusive) that the filter accepts. */
	public static void deleteRange(IStore store, byte[] beginKey, byte[] endKey, Predicate<byte[]> filter)
			throws StorageException {
		// Keys are collected first and removed in one call after the scan, not while it runs.
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(beginKey, endKey, (key, value) -> {
			if (filter.test(key)) {
				keys.add(key);
			}
		});
		store.remove(keys);
	}

	/** Copies all entries of the source store into the target store (existing entries of the target are kept). */
	public static void copyStore(IStore source, IStore target) throws StorageException {
		PairList<byte[], byte[]> batch = new PairList<>();
		// The callback cannot throw a checked exception, so the first failure is kept here; later
		// entries are skipped and the failure is rethrown after the scan.
		StorageException[] error = new StorageException[1];
		source.scan(new byte[0], (key, value) -> {
			if (error[0] != null) {
				return;
			}
			batch.add(key, value);
			if (batch.size() >= BATCH_SIZE) {
				try {
					target.put(batch);
				} catch (StorageException e) {
					error[0] = e;
				}
				// Cleared after a failed put too, so the same entries are not written again.
				batch.clear();
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		// Writes the rest, e.g. 2500 entries go out as 1000, 1000 and 500; the batch may be empty.
		target.put(batch);
	}

	/**
	 * Writes all entries of the store to the stream: per entry the key length, key, value length and value; the end
	 * is marked by a key length of -1.
	 */
	public static void exportStore(IStore store, DataOutputStream out) throws StorageException, IOException {
		// Same pattern as in copyStore: the first IOException is kept and rethrown after the scan.
		IOException[] error = new IOException[1];
		store.scan(new byte[0], (key, value) -> {
			if (error[0] != null) {
				return;
			}
			try {
				// E.g. a 3-byte key with a 10-byte value takes 4 + 3 + 4 + 10 = 21 bytes.
				out.writeInt(key.length);
				out.write(key);
				out.writeInt(value.length);
				out.write(value);
			} catch (IOException e) {
				error[0] = e;
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		// End marker; importStore stops at the first negative key length.
		out.writeInt(-1);
	}

	/** Reads entries written by {@link #exportStore(IStore, DataOutputStream)} into the store. */
	public static void importStore(IStore store, DataInputStream in) throws StorageException, IOException {
		PairList<byte[], byte[]> batch = new PairList<>();
		// A stream that ends without the marker fails with EOFException from readInt.
		for (int keyLength = in.readInt(); keyLength >= 0; keyLength = in.readInt()) {
			byte[] key = new byte[keyLength];
			in.readFully(key);
			byte[] value = new byte[in.readInt()];
			in.readFully(value);
			batch.add(key, value);
			if (batch.size() >= BATCH_SIZE) {
				store.put(batch);
				batch.clear();
			}
		}
		// Writes the entries of the last, partial batch.
		store.put(batch);
	}

	/** Object input stream resolving classes with the context class loader. */
	private static class ContextClassLoaderObjectInputStream extends ObjectInputStream {

		/** Constructor. */
		private ContextClassLoaderObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		/** {@inheritDoc} */
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// With no context loader, or if it cannot find the class, the default resolution is
			// used.
			if (loader != null) {
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					// fall back to the default resolution below
				}
			}
			return super.resolveClass(desc);
		}
	}
}

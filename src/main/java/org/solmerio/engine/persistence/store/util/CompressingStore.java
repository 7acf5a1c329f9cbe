/*
 * Wraps a store so that values are compressed with LZ4Utils before they are written and
 * decompressed after they are read; keys pass through unchanged. Single and batch gets decompress
 * their results, and puts compress before delegating. Each scan runs through a
 * DecompressingCallback, and a decompression failure it collects is rethrown once the delegated
 * scan has returned.
 */
package org.solmerio.engine.persistence.store.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A store wrapper that compresses values on write and decompresses them on read. Keys are unchanged.
 */
public class CompressingStore extends DelegatingStore {

	/** Constructor. */
	public CompressingStore(IStore store) {
		super(store);
	}

	/** Compresses a value. */
	protected byte[] compress(byte[] value) {
		// Values shorter than 64 bytes are stored raw behind one format byte, so a 10-byte value
		// becomes 11 bytes. A null value fails on its length.
		return LZ4Utils.compress(value);
	}

	/** Decompresses a value. */
	protected byte[] decompress(byte[] value) throws StorageException {
		try {
			return LZ4Utils.decompress(value);
		} catch (IOException e) {
			// An unknown format byte or corrupt data from LZ4Utils arrives as an IOException and
			// is rethrown as a StorageException.
			throw new StorageException(e);
		}
	}

	/** Decompresses a value that may be null. */
	private byte[] decompressNullable(byte[] value) throws StorageException {
		// A null result means the key is missing, so it is passed through instead of being
		// decompressed.
		if (value == null) {
			return null;
		}
		return decompress(value);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		return decompressNullable(super.get(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		// The result has one element per returned value, in the same order, and missing keys stay
		// null.
		List<byte[]> result = new ArrayList<>();
		for (byte[] value : super.get(keys)) {
			result.add(decompressNullable(value));
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		super.put(key, compress(value));
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// The compressed values go into a new list, which leaves the caller's list unchanged.
		PairList<byte[], byte[]> compressed = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			compressed.add(keysValues.getFirst(i), compress(keysValues.getSecond(i)));
		}
		super.put(compressed);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		DecompressingCallback decompressing = new DecompressingCallback(callback);
		// The callback interface cannot throw StorageException, so the wrapper holds the first
		// failure and skips its later entries while the scan runs to its end.
		super.scan(beginKey, endKey, decompressing);
		// Without this call, a decompression failure during the scan would be silently lost.
		decompressing.throwCaughtException();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		DecompressingCallback decompressing = new DecompressingCallback(callback);
		super.scan(prefix, decompressing);
		decompressing.throwCaughtException();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		DecompressingCallback decompressing = new DecompressingCallback(callback);
		super.scan(prefixes, decompressing);
		decompressing.throwCaughtException();
	}

	/** Callback decompressing the values before passing them on. */
	private class DecompressingCallback extends ExceptionHandlingKeyValueCallbackBase {

		/** The callback to pass on to. */
		private final IKeyValueCallback callback;

		/** Constructor. */
		private DecompressingCallback(IKeyValueCallback callback) {
			this.callback = callback;
		}

		/** {@inheritDoc} */
		@Override
		protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
			// The value arrives in its stored, compressed form; a failure here is kept by the base
			// class.
			callback.callback(key, decompress(value));
		}
	}
}

package org.solmerio.engine.index.code_clones;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.code_clones.index.Chunk;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Clone index store on a key/value store, with keys allowing direct lookups: {@value #ORIGIN_PREFIX} plus origin id
 * holds the chunks of an origin (file), {@value #HASH_PREFIX} plus chunk hash, a 0 character and origin id the chunks
 * of the origin having that hash, and {@value #OPTION_PREFIX} plus name an option.
 */
public class DirectLookupCloneIndexStoreAdapter implements ICloneIndexStore {

	/** Key prefix of the chunks of an origin (the only keys starting with 'f'). */
	private static final String ORIGIN_PREFIX = "f";

	/** Key prefix of the chunks by hash. */
	private static final String HASH_PREFIX = "h";

	/** Key prefix of options. */
	private static final String OPTION_PREFIX = "o";

	/** Separator of hash and origin in keys. */
	private static final String SEPARATOR = "\u0000";

	/** The underlying store. */
	private final IStore store;

	/** Constructor. */
	public DirectLookupCloneIndexStoreAdapter(IStore store) {
		this.store = store;
	}

	/** {@inheritDoc} */
	@Override
	public void setOption(String key, Serializable value) throws StorageException {
		if (value == null) {
			store.remove(StringUtils.stringToBytes(OPTION_PREFIX + key));
		} else {
			store.put(StringUtils.stringToBytes(OPTION_PREFIX + key), StorageUtils.serialize(value));
		}
	}

	/** {@inheritDoc} */
	@Override
	public Serializable getOption(String key) throws StorageException {
		return StorageUtils.deserialize(store.get(StringUtils.stringToBytes(OPTION_PREFIX + key)));
	}

	/** {@inheritDoc} Replaces the chunks stored for the origin. */
	@Override
	public void insertChunks(String originId, List<Chunk> chunks) throws StorageException {
		List<Chunk> oldChunks = getChunksByOrigin(originId);
		if (oldChunks != null) {
			List<byte[]> oldKeys = new ArrayList<>();
			for (Chunk chunk : oldChunks) {
				oldKeys.add(hashKey(chunk.getChunkHash(), originId));
			}
			store.remove(oldKeys);
		}

		Map<String, ArrayList<Chunk>> chunksByHash = new LinkedHashMap<>();
		for (Chunk chunk : chunks) {
			chunksByHash.computeIfAbsent(chunk.getChunkHash(), hash -> new ArrayList<>()).add(chunk);
		}
		PairList<byte[], byte[]> keysValues = new PairList<>();
		keysValues.add(StringUtils.stringToBytes(ORIGIN_PREFIX + originId), StorageUtils.serialize(new ArrayList<>(chunks)));
		for (Map.Entry<String, ArrayList<Chunk>> entry : chunksByHash.entrySet()) {
			keysValues.add(hashKey(entry.getKey(), originId), StorageUtils.serialize(entry.getValue()));
		}
		store.put(keysValues);
	}

	/** Returns the key of the chunks of the origin with the hash. */
	private static byte[] hashKey(String chunkHash, String originId) {
		return StringUtils.stringToBytes(HASH_PREFIX + chunkHash + SEPARATOR + originId);
	}

	/** {@inheritDoc} Returns null for unknown origins. */
	@Override
	public List<Chunk> getChunksByOrigin(String originId) throws StorageException {
		return StorageUtils.deserialize(store.get(StringUtils.stringToBytes(ORIGIN_PREFIX + originId)));
	}

	/** {@inheritDoc} */
	@Override
	public List<Chunk> getChunksByHash(String chunkHash) throws StorageException {
		List<Chunk> result = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			/** {@inheritDoc} */
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				List<Chunk> chunks = StorageUtils.deserialize(value);
				synchronized (result) {
					result.addAll(chunks);
				}
			}
		};
		store.scan(StringUtils.stringToBytes(HASH_PREFIX + chunkHash + SEPARATOR), callback);
		callback.throwCaughtException();
		return result;
	}
}

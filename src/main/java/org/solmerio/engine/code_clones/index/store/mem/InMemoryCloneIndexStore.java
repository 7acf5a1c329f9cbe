/*
 * Keeps options and chunks in hash maps, with each element's chunks indexed twice: by element and
 * by hash. insertChunks keeps both indexes in step, so hash lookups never return chunks an element
 * no longer has.
 */
package org.solmerio.engine.code_clones.index.store.mem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.code_clones.index.Chunk;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;

/** A clone index store kept in memory, e.g. for comparing a few files. */
public class InMemoryCloneIndexStore implements ICloneIndexStore {

	/** The options. */
	private final Map<String, Serializable> options = new HashMap<>();

	/** Chunks by element. */
	private final Map<String, List<Chunk>> chunksByOrigin = new HashMap<>();

	/** Chunks by hash. */
	private final Map<String, List<Chunk>> chunksByHash = new HashMap<>();

	/** {@inheritDoc} */
	@Override
	public void setOption(String key, Serializable value) {
		if (value == null) {
			options.remove(key);
		} else {
			options.put(key, value);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Serializable getOption(String key) {
		return options.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public void insertChunks(String originId, List<Chunk> chunks) {
		// The previous list returned by put is what lets the old chunks be removed from the hash
		// index.
		List<Chunk> old = chunksByOrigin.put(originId, new ArrayList<>(chunks));
		if (old != null) {
			for (Chunk chunk : old) {
				List<Chunk> sameHash = chunksByHash.get(chunk.getChunkHash());
				// Chunk does not override equals, so this removes exactly the instance stored
				// earlier.
				sameHash.remove(chunk);
				// Empty lists are dropped so that replaced hashes leave no keys behind.
				if (sameHash.isEmpty()) {
					chunksByHash.remove(chunk.getChunkHash());
				}
			}
		}
		for (Chunk chunk : chunks) {
			chunksByHash.computeIfAbsent(chunk.getChunkHash(), hash -> new ArrayList<>()).add(chunk);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<Chunk> getChunksByOrigin(String originId) {
		// Null for an unknown element, which reportClones treats as having no clones.
		return chunksByOrigin.get(originId);
	}

	/** {@inheritDoc} */
	@Override
	public List<Chunk> getChunksByHash(String chunkHash) {
		// A copy, so callers cannot change the index, and an unknown hash yields an empty list
		// rather than null.
		return new ArrayList<>(chunksByHash.getOrDefault(chunkHash, new ArrayList<>()));
	}
}

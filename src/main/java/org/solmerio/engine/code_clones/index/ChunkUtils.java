package org.solmerio.engine.code_clones.index;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Utility methods for chunks. */
public class ChunkUtils {

	/**
	 * Returns, for each of the given chunks ordered by their first unit index, the list of all chunks in the store
	 * with the same hash (including the chunk itself).
	 */
	public static List<ChunkList> obtainOrderedChunks(ICloneIndexStore store, List<Chunk> chunks)
			throws StorageException {
		// Each distinct hash is looked up in the store only once, and repeated hashes share one
		// ChunkList instance.
		Map<String, ChunkList> byHash = new HashMap<>();
		List<ChunkList> result = new ArrayList<>();
		// The result is in the same order as sortByUnitIndex, so entry i belongs to the i-th
		// sorted chunk. CloneIndex pairs the two lists by this index.
		for (Chunk chunk : sortByUnitIndex(chunks)) {
			ChunkList list = byHash.get(chunk.getChunkHash());
			if (list == null) {
				list = new ChunkList(store.getChunksByHash(chunk.getChunkHash()));
				byHash.put(chunk.getChunkHash(), list);
			}
			result.add(list);
		}
		return result;
	}

	/** Returns a copy of the chunks ordered by their first unit index. */
	/* package */ static List<Chunk> sortByUnitIndex(List<Chunk> chunks) {
		// Sorting a copy leaves the caller's list in its original order. List.sort is stable, so
		// equal indexes keep their input order.
		List<Chunk> sorted = new ArrayList<>(chunks);
		sorted.sort(Comparator.comparingInt(Chunk::getFirstUnitIndex));
		return sorted;
	}
}

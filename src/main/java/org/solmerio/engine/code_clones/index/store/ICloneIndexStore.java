package org.solmerio.engine.code_clones.index.store;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.code_clones.index.Chunk;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the chunks of the clone index, looked up by element and by hash, and the options of the index. */
public interface ICloneIndexStore {

	/** Stores an option value (null removes it). */
	void setOption(String key, Serializable value) throws StorageException;

	/** Returns an option value or null. */
	Serializable getOption(String key) throws StorageException;

	/** Replaces the chunks of the element by the given ones. */
	void insertChunks(String originId, List<Chunk> chunks) throws StorageException;

	/** Returns the chunks of the element or null if the element is unknown. */
	List<Chunk> getChunksByOrigin(String originId) throws StorageException;

	/** Returns all chunks with the given hash (empty if none). */
	List<Chunk> getChunksByHash(String chunkHash) throws StorageException;
}

package org.solmerio.engine.code_clones.index;

import java.util.Iterator;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** All chunks with the same hash, i.e. the places where the same normalized code occurs. */
public class ChunkList implements Iterable<Chunk> {

	/** The chunks. */
	private final List<Chunk> chunks;

	/** Constructor. */
	public ChunkList(List<Chunk> chunks) {
		// The list is not copied, so later changes to it show through the iterator.
		this.chunks = chunks;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Chunk> iterator() {
		// The iterator cannot remove chunks from the list.
		return CollectionUtils.asUnmodifiable(chunks).iterator();
	}
}

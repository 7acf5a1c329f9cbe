package org.solmerio.lib.commons.collections;

import java.util.HashMap;
import java.util.Map;

/** Assigns consecutive integer ids (starting at 0) to objects; equal objects get the same id. */
public class IdManager<T> {

	/** The ids assigned so far. */
	private final Map<T, Integer> ids = new HashMap<>();

	/** Returns the id of the object, assigning the next free id if it has none yet. */
	public int obtainId(T object) {
		// The function runs before the entry is inserted, so the current size is the next id:
		// after three objects, the fourth gets 3.
		return ids.computeIfAbsent(object, o -> ids.size());
	}

	/** Forgets all assigned ids, so numbering starts at 0 again. */
	public void clear() {
		ids.clear();
	}
}

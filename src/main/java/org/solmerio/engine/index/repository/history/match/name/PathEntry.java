package org.solmerio.engine.index.repository.history.match.name;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * All paths (ever) having one file name, with the time each path was added and (if so) deleted.
 */
public class PathEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The file name. */
	private final String fileName;

	/** The time each path was (last) added. */
	private final HashMap<String, Long> addedTimestamps = new HashMap<>();

	/** The time each deleted path was deleted (paths that exist are not contained). */
	private final HashMap<String, Long> deletedTimestamps = new HashMap<>();

	/** Constructor for the first path of a file name. */
	public PathEntry(String path, long timestamp) {
		// The file name comes from the first path only; later paths are not checked to share it.
		fileName = UniformPathUtils.getElementName(path);
		addPathWithTimestamp(path, timestamp);
	}

	/** Returns the file name. */
	public String getFileName() {
		return fileName;
	}

	/** Records that the path was added (or changed) at the given time. A new addition clears an earlier deletion. */
	public void addPathWithTimestamp(String path, long timestamp) {
		Long deleted = deletedTimestamps.remove(path);
		// A deleted path that is added again gets the new time; adding or changing a path that
		// still exists keeps its first time. With an add at 10 and a change at 20 the time stays
		// 10; after a delete at 30 and an add at 40 it becomes 40.
		if (deleted != null || !addedTimestamps.containsKey(path)) {
			addedTimestamps.put(path, timestamp);
		}
	}

	/** Records that the path was deleted at the given time. */
	public void markPathAsDeleted(String path, long timestamp) {
		// The path is not checked to be known, and it keeps its added time, so it still appears in
		// getAllPaths.
		deletedTimestamps.put(path, timestamp);
	}

	/** Returns all paths (sorted). */
	public Set<String> getAllPaths() {
		return new TreeSet<>(addedTimestamps.keySet());
	}

	/** Returns the time the path was added. */
	public long getAddedTimestamp(String path) {
		// Unboxing throws a NullPointerException for a path that was never added.
		return addedTimestamps.get(path);
	}

	/** Returns the time the path was deleted, or null if it exists. */
	public Long getDeletedTimestamp(String path) {
		return deletedTimestamps.get(path);
	}
}

package org.solmerio.engine.index.repository.filesystem;

import java.io.Serializable;

/**
 * Cached state of a file of a file system repository: its contents and last modification time, used to detect
 * changes.
 */
public class FileSystemCacheEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The path relative to the base directory. */
	private final String path;

	/** The contents. */
	private final byte[] contents;

	/** The time of the last modification. */
	private final long lastModified;

	/** Constructor. */
	public FileSystemCacheEntry(String path, byte[] contents, long lastModified) {
		this.path = path;
		// The array is stored as passed, and getContents returns that same array. Changing it
		// afterwards on either side changes the entry.
		this.contents = contents;
		this.lastModified = lastModified;
	}

	/** Returns the path relative to the base directory. */
	public String getPath() {
		return path;
	}

	/** Returns the contents. */
	public byte[] getContents() {
		return contents;
	}

	/** Returns the time of the last modification. */
	public long getLastModified() {
		return lastModified;
	}
}

package com.melnevo.index.reviews.crucible;

import java.io.Serializable;
import java.util.Objects;

/** A file path in a certain repository revision. */
public class FileInRevision implements Serializable {

	/** SolmeRio serialization ID */
	private static final long serialVersionUID = 1L;

	/** Separator between path and revision in keys. */
	private static final String KEY_SEPARATOR = "#@#";

	/** The path of the file. */
	private final String path;

	/** The revision. */
	private final String revision;

	/** Constructor. */
	public FileInRevision(String path, String revision) {
		this.path = path;
		this.revision = revision;
	}

	/** Returns the path of the file. */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the index key for a path and revision. The key starts with the path, so all revisions of
	 * a path can be found by prefix.
	 */
	public static String getKey(String path, String revision) {
		// Example: path "src/A.java" and revision "42" give "src/A.java#@#42". A null path or
		// revision appears as "null" in the key.
		return path + KEY_SEPARATOR + revision;
	}

	/** Returns the index key of this file in revision. */
	@Override
	public String toString() {
		return getKey(path, revision);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so instances can serve as HashSet elements. Both
		// fields may be null.
		return Objects.hash(path, revision);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FileInRevision)) {
			return false;
		}
		FileInRevision other = (FileInRevision) obj;
		return Objects.equals(path, other.path) && Objects.equals(revision, other.revision);
	}
}

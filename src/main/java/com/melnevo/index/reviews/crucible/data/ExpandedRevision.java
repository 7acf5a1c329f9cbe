package com.melnevo.index.reviews.crucible.data;

import java.io.Serializable;
import java.util.Objects;

/** A file revision contained in a Crucible review item, mapped from JSON. */
public class ExpandedRevision implements Serializable {

	/** SolmeRio serialization ID */
	private static final long serialVersionUID = 1L;

	/** The revision of the file. */
	private String revision;

	/** The path of the file. */
	private String path;

	/** Returns the revision of the file. */
	public String getRevision() {
		return revision;
	}

	/** Sets the revision of the file. */
	public void setRevision(String revision) {
		this.revision = revision;
	}

	/** Returns the path of the file. */
	public String getPath() {
		return path;
	}

	/** Sets the path of the file. */
	public void setPath(String path) {
		this.path = path;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Example: "src/A.java@42". This differs from the FileInRevision key format.
		return path + "@" + revision;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, so instances can be hash keys. Both fields may be null.
		return Objects.hash(revision, path);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExpandedRevision)) {
			return false;
		}
		ExpandedRevision other = (ExpandedRevision) obj;
		return Objects.equals(revision, other.revision) && Objects.equals(path, other.path);
	}
}

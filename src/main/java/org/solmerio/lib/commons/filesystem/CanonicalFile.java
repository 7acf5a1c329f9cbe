package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;

/** A file whose path is always canonical (absolute, without "." or ".." and with symbolic links resolved). */
public class CanonicalFile extends File {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the canonical file for the given file. */
	public CanonicalFile(File file) throws IOException {
		// Canonicalization may touch the file system to resolve links, which is why it can throw.
		super(file.getCanonicalPath());
	}

	/** Creates the canonical file for the given path. */
	public CanonicalFile(String path) throws IOException {
		this(new File(path));
	}

	/** Creates the canonical file for the child path within the parent directory. */
	public CanonicalFile(File parent, String child) throws IOException {
		this(new File(parent, child));
	}

	/** Creates a file for a path that is known to be canonical. */
	private CanonicalFile(String canonicalPath, boolean alreadyCanonical) {
		// The unused flag only sets this signature apart from the public String constructor, and
		// it skips canonicalization.
		super(canonicalPath);
	}

	/** Returns the parent directory, which is canonical as well, or null for a root. */
	@Override
	public CanonicalFile getParentFile() {
		String parent = getParent();
		if (parent == null) {
			return null;
		}
		// The parent of a canonical path is already canonical, so no further file system lookup is
		// needed.
		return new CanonicalFile(parent, true);
	}
}

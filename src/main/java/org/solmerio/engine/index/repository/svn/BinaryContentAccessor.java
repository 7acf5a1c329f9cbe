package org.solmerio.engine.index.repository.svn;

import org.solmerio.engine.index.repository.RepositoryException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Reads the content of a file of a repository at a revision.
 */
public class BinaryContentAccessor {

	/** The repository. */
	private final SVNRepository repository;

	/** The path of the file (relative to the repository location). */
	private final String path;

	/** The revision. */
	private final long revision;

	/** Constructor. */
	public BinaryContentAccessor(SVNRepository repository, String path, long revision) {
		this.repository = repository;
		this.path = path;
		this.revision = revision;
	}

	/** Returns the content, or null if there is no such file. */
	public byte[] getContent() throws RepositoryException {
		// Checking existence first makes a missing file return null instead of failing; the check
		// and the read are two separate repository calls.
		if (!SVNUtils.fileExists(path, revision, repository)) {
			return null;
		}
		try {
			return SVNUtils.getBinaryContent(path, revision, repository);
		} catch (SVNException e) {
			throw new RepositoryException("Could not load content for path: " + path, e);
		}
	}
}

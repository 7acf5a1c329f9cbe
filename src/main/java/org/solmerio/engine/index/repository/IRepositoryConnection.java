package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;

/**
 * Interface for an external repository connection SCM specific connections
 * (e.g. SVN) are derived from it.
 */
public interface IRepositoryConnection {

	/** Invalid timestamp if e.g. repository does not support timestamps. */
	public static final long INVALID_TIMESTAMP = -1L;

	/**
	 * Returns the name of the main branch of this repository.
	 */
	String getMainBranchName() throws RepositoryException;

	/**
	 * Returns a human-readable description of the location of this repository. This
	 * is just for logging and can usually be the root URL or local path.
	 */
	String getLocationDescription() throws RepositoryException;

	/**
	 * Expands the commit tree based on the various HEADs of this repository. What
	 * branches the HEADs may represent and which commits are already known must be
	 * inferred by the implementation.
	 */
	void expandCommitTree(ICommitTree commitTree) throws RepositoryException;

	/**
	 * Returns the differences between file versions for a given set of revisions
	 * and their neighbors found in a commit tree. Each neighbor will be compared
	 * with each revision. For performance reasons it is best to pass in those
	 * revisions so that the differences to common neighbors are considered.
	 * <p>
	 * Note that moves are resolved, i.e. if a regular file is moved to to a
	 * different location, the path reported for newly added files must be the new
	 * location and not the original one. The original one is what should be
	 * reported as origin path for {@link RepositoryChangeEntry}s. The
	 * implementation may choose to consider any of the passed revisions to be the
	 * origin of the passed path.
	 */
	RepositoryChangeSet getChangeSet(CommitTreeRevision revision, List<CommitTreeRevision> previousRevisions)
			throws RepositoryException;

	/**
	 * Returns the included contents of the repository (taking into account
	 * includes/excludes) at the given base revision.
	 */
	Set<String> crawl(CommitTreeRevision revision) throws RepositoryException;

	/**
	 * Returns the contents of the files denoted by the given paths (relative to the
	 * repository root). The sequence of contents returned is determined by the given
	 * paths. If an element in the returned list is null, then there simply is no
	 * file with that path in the repository.
	 */
	List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException;

	/**
	 * Returns whether the given path is included in this connection's repository.
	 */
	boolean isIncluded(String path);

	/**
	 * Returns a repository-specific string identifying the connection. Note that
	 * this can be used to compare two connection objects for equality of their
	 * origins.
	 */
	String getConnectionIdentifier();

	/** Tidies up open resources. */
	void close() throws RepositoryException;

}

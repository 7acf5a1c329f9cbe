package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A standard Git repository.
 */
public class GitMainRepository extends GitRepositoryBase {

	/**
	 * Constructor.
	 * 
	 * @param connection
	 *            the {@link GitRepositoryConnection} instance that this repository belongs to.
	 * @param location
	 *            a full URL (with protocol) for remote repositories/file paths for file-based repositories
	 */
	public GitMainRepository(GitRepositoryConnection connection, URL location) throws RepositoryException {
		super(connection, location);
	}

	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		if (connection.includeSubModules()) {
			return new RecursiveSubModuleRegistry(this);
		}
		return new DisabledSubModuleRegistry();
	}

	@Override
	protected Repository setUpFileRepository() throws RepositoryException {
		return GitUtils.getExistingRepository(location.getPath());
	}

	/** Return the full name of the current branch as description of the repository location. */
	public String getLocationDescription() throws RepositoryException {
		try {
			return repository.getFullBranch();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public File getLocalDirectory() {
		String path = location.getPath();
		// Remote repositories are checked out under working directory/project id/main branch
		// name/URL path, e.g. "work/p1/master//repo.git"; file repositories use their path
		// directly.
		if (protocol != EGitProtocol.FILE) {
			path = connection.getWorkingDirectory() + File.separator + connection.getProjectId() + File.separator
					+ connection.getMainBranchName() + File.separator + path;
		}
		return new File(path);
	}

	/** Crawl the repository for files and versions starting from the given commit. */
	public Set<String> crawl(RevCommit commit, int recursionDepth) throws RepositoryException {
		// Crawling starts at the repository root, shown by the empty path prefix.
		return crawl(commit, "", recursionDepth);
	}

	/** Convert the given (git) revision to a timestamp. */
	public Optional<Long> convertRevisionToTimestamp(String revision) {
		return GitUtils.getTimestampFromRevision(repository, revision);
	}
}

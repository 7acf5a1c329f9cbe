/*
 * Crawls an SVN repository at a fixed revision and collects the paths of included files into the
 * shared synchronized set. Calling crawl submits one executor task per directory, and each future
 * goes into the inherited futures list. Each task lists its directory's direct children with
 * retries. It calls crawl again for each subdirectory the sub-path predicate accepts, and it tests
 * each file's path against the inclusion predicate.
 */
package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Perform one crawl process for a given repository.
 */
/* package */class SvnCrawlHelper extends SvnQueryTaskBase {

	/** Predicate for checking path inclusion for all leaf files. */
	private final IPredicateWithException<String, RepositoryException> isPathIncluded;

	/** The predicate for checking whether we have to crawl sub paths. */
	private final Predicate<String> canSubPathsBeIncluded;

	/** All paths found during the crawl. */
	/* package */final Set<String> paths = Collections.synchronizedSet(new HashSet<String>());

	/** The logger to log to. */
	private ILogger logger;

	/** Constructor. */
	public SvnCrawlHelper(SVNRepository repository, long revision,
			SvnRepositoryExecutor repositoryExecutor,
			IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, ILogger logger) {
		super(repository, revision, repositoryExecutor);
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.logger = logger;
	}

	/** Start the crawling process. */
	public void crawl(String basePath) {
		// The path is trimmed once here so that child paths built in crawlTaskInternal are joined
		// with a single slash.
		String trimmedBasePath = SvnExternalTarget.trimSlashes(basePath);

		futures.add(repositoryExecutor.submit(
				repository -> crawlTask(repository, trimmedBasePath), repository));
	}

	/**
	 * Crawl the repository with given path.
	 */
	private Void crawlTask(SVNRepository repository, String basePath) throws SVNException {
		// The first handler logs an error that will be retried and the second logs the final one;
		// the method returns null only because the task is a Void callable.
		SVNUtils.runWithRetry(() -> crawlTaskInternal(repository, basePath),
				e -> logger.warn("Had error during crawl in " + basePath + " at revision "
						+ revision + " in " + repository.getLocation().toDecodedString() + ": "
						+ e.getMessage() + ". Performing retry!", e),
				e -> logger.error("Had fatal error during crawl in " + basePath + " at revision "
						+ revision + " in " + repository.getLocation().toDecodedString() + ": "
						+ e.getMessage(), e));
		return null;
	}

	/** Internal version of {@link #crawlTask(SVNRepository, String)} to support retries. */
	private void crawlTaskInternal(SVNRepository repository, String basePath)
			throws SVNException {

		List<SVNDirEntry> entries = new ArrayList<>();
		// Depth 1 lists only direct children, so deeper levels are reached through the new tasks
		// submitted by crawl.
		repository.getDir(basePath, revision, null, 1, entries);

		for (SVNDirEntry entry : entries) {
			String path = entry.getName();
			// For an empty base path the child name is used as is, which avoids a leading slash.
			if (!StringUtils.isEmpty(basePath)) {
				path = basePath + "/" + path;
			}

			// A directory rejected by the predicate is skipped entirely, and node kinds other than
			// directory or file are ignored.
			if (entry.getKind() == SVNNodeKind.DIR && canSubPathsBeIncluded.test(path)) {
				crawl(path);
			} else if (entry.getKind() == SVNNodeKind.FILE) {
				crawlFileEntry(entry, repository);
			}
		}

	}

	/** Handles a crawled file. */
	private void crawlFileEntry(SVNDirEntry entry, SVNRepository repository)
			throws SVNException {

		// The entry URL is cut to the part after the repository location, and then the location's
		// path below the repository root is stripped as a prefix as well.
		String relativePath = entry.getURL().toDecodedString()
				.substring(SVNUtils.getSVNRepositoryLocation(repository).length());
		String svnBasePath = StringUtils.stripPrefix(
				SVNUtils.getSVNRepositoryLocation(repository),
				SVNUtils.determineRepositoryRoot(repository, false).toDecodedString() + "/");
		relativePath = StringUtils.stripPrefix(relativePath, svnBasePath);

		try {
			if (isPathIncluded.test(relativePath)) {
				paths.add(relativePath);
			}
		} catch (RepositoryException e) {
			// Wrapping the failure in an SVNException lets it go through the same retry and
			// logging handling as SVN errors.
			throw new SVNException(SVNErrorMessage.UNKNOWN_ERROR_MESSAGE, e);
		}
	}
}

/*
 * Presents a whole SVN repository as one single-rooted view whose revisions are plain decimal
 * strings. The repository root is resolved once at construction and used by later calls. The same
 * marker identifier keys both the log queue built in getNextLogEntries and the cache lookups in
 * getLogEntry, so queued and cached entries refer to the same repository. Head timestamps come
 * from per-path info requests, and crawling and content access pass the parsed revision number to
 * the underlying repository.
 */
package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCClient;

/**
 * A view on the complete SVN repository.
 */
public class PlainSvnRepositoryView extends SvnRepositoryViewBase {

	/** Marker repository identifier needed for some method implementations. */
	private static final String REPOSITORY_IDENTIFIER = "##single-root##";

	/** The repository root for this view. */
	private final String repositoryRoot;

	/** Creates a new instance. */
	public PlainSvnRepositoryView(SVNRepository repository,
			IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, SvnLogCacheIndex logCacheIndex, ILogger logger)
			throws RepositoryException {
		super(repository, isPathIncluded, canSubPathsBeIncluded, logCacheIndex, logger);
		try {
			// This runs after the super call because mainRepository is only available once the
			// base class is set up; SVN failures surface as RepositoryException.
			repositoryRoot = SVNUtils.determineRepositoryRoot(mainRepository, true).toDecodedString();
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<SvnChangeEntry> getNextLogEntries(long nextScanTimestamp, long startTimestamp, int maximumChunkSize)
			throws RepositoryException {
		// The main repository location relative to the root becomes the suffix of the single
		// target, so a location below the root restricts the log to that subtree.
		String repositorySuffix = StringUtils.stripPrefix(mainRepository.getLocation().toDecodedString(),
				repositoryRoot);
		// One target with an empty name and index 0 stands for the whole view, with no further
		// external targets.
		List<SvnExternalTarget> externalTargets = Collections
				.singletonList(new SvnExternalTarget("", repositoryRoot, repositorySuffix, 0));

		// the log queue starts one millisecond before the later of both timestamps
		long timestamp = Math.max(nextScanTimestamp, startTimestamp) - 1;
		// A fresh queue is built on every call, starting from the computed timestamp, with no
		// state carried over between calls.
		SvnLogQueue logQueue = new SvnLogQueue(REPOSITORY_IDENTIFIER, getOrCreateRepository(repositoryRoot),
				externalTargets, Collections.emptyList(), logCacheIndex, timestamp, null,
				repositoryExecutor, logger, isPathIncluded, canSubPathsBeIncluded);

		List<SvnChangeEntry> result = new ArrayList<>();

		// Stops at maximumChunkSize entries or when the queue runs dry, so a size of zero or less
		// yields an empty list.
		for (int i = 0; i < maximumChunkSize && !logQueue.isEmpty(); ++i) {
			result.add(logQueue.pollEntry());
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException {
		SVNWCClient wcClient = clientManager.getWCClient();
		try {
			Map<String, Long> result = new HashMap<>();
			for (String path : paths) {
				// A path with an illegal URL maps to -1 instead of failing the whole map, but any
				// other SVN error aborts the call.
				result.put(path, getTimestampForPath(wcClient, path));
			}
			return result;
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the timestamp of the head-revision of the given path relative to
	 * the location of the main repository. If the resulting URL is illegal, -1
	 * is returned.
	 */
	private long getTimestampForPath(SVNWCClient wcClient, String path) throws SVNException {
		try {
			// The path is resolved against the main repository location, not against the
			// repository root.
			SVNInfo entry = wcClient.doInfo(mainRepository.getLocation().appendPath(path, false), SVNRevision.HEAD,
					SVNRevision.HEAD);
			return entry.getCommittedDate().getTime();
		} catch (SVNException e) {
			// Only the illegal-URL error code is turned into -1; every other error is rethrown.
			if (e.getErrorMessage().getErrorCode() == SVNErrorCode.RA_ILLEGAL_URL) {
				return -1;
			} else {
				throw e;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public SvnChangeEntry getLogEntry(String revision) throws RepositoryException {
		try {
			// The revision must be a decimal string; a NumberFormatException here is not wrapped,
			// unlike in crawl.
			return logCacheIndex.getRepositoryLog(REPOSITORY_IDENTIFIER, Long.parseLong(revision));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(String path, String revision) throws RepositoryException {
		try {
			// Delegates to the inherited crawl, using this view's executor, path filters and
			// logger.
			return crawl(mainRepository, path, Long.parseLong(revision), repositoryExecutor, isPathIncluded,
					canSubPathsBeIncluded, logger);
		} catch (NumberFormatException | SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected BinaryContentAccessor getBinaryContentAccessor(String path, String revision) {
		// An unparsable revision escapes as an unchecked NumberFormatException.
		return new BinaryContentAccessor(mainRepository, path, Long.parseLong(revision));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns the revision as decimal string.
	 */
	@Override
	public String resolveMainRepositoryRevision(long revision) {
		// This is the exact inverse of the Long.parseLong calls above, so revision numbers
		// round-trip unchanged.
		return Long.toString(revision);
	}

}

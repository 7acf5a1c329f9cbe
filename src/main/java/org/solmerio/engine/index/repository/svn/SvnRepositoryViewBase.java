package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Base class of repository views: holds the main repository, the path filters, the log cache, the executor for parallel
 * queries and sessions for the other repositories (by root URL, with the main repository's authentication).
 */
public abstract class SvnRepositoryViewBase implements ISvnRepositoryView {

	/** The main repository. */
	protected final SVNRepository mainRepository;

	/** Whether a working copy path (of a file) is analyzed. */
	protected final IPredicateWithException<String, RepositoryException> isPathIncluded;

	/** Whether paths below a working copy directory may be analyzed. */
	protected final Predicate<String> canSubPathsBeIncluded;

	/** The cache of log entries and externals. */
	protected final SvnLogCacheIndex logCacheIndex;

	/** The logger. */
	protected final ILogger logger;

	/** Executor for parallel queries. */
	protected final SvnRepositoryExecutor repositoryExecutor = new SvnRepositoryExecutor();

	/** The client manager (with the main repository's authentication). */
	protected final SVNClientManager clientManager;

	/** Sessions of repositories by root URL. */
	private final Map<String, SVNRepository> repositories = new HashMap<>();

	/** Constructor. */
	protected SvnRepositoryViewBase(SVNRepository mainRepository,
			IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, SvnLogCacheIndex logCacheIndex, ILogger logger) {
		this.mainRepository = mainRepository;
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.logCacheIndex = logCacheIndex;
		this.logger = logger;
		// Read-only default options; the manager uses the main repository's authentication.
		this.clientManager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
				mainRepository.getAuthenticationManager());
	}

	/** Returns the session for the repository with the root URL (created on first use). */
	protected synchronized SVNRepository getOrCreateRepository(String repositoryRoot) throws RepositoryException {
		// Synchronized so concurrent callers get a single session per root string. Two spellings
		// of the same URL get separate sessions.
		SVNRepository repository = repositories.get(repositoryRoot);
		if (repository == null) {
			try {
				// The root is parsed as a decoded (not percent-escaped) URL.
				repository = SVNRepositoryFactory.create(SVNURL.parseURIDecoded(repositoryRoot));
			} catch (SVNException e) {
				throw new RepositoryException("Could not connect to " + repositoryRoot, e);
			}
			// Other repositories are accessed with the main repository's credentials.
			repository.setAuthenticationManager(mainRepository.getAuthenticationManager());
			repositories.put(repositoryRoot, repository);
		}
		return repository;
	}

	/**
	 * Returns the paths of the included files below the path (relative to the repository location) at the revision;
	 * the paths are relative to the repository location (without the part of the location below the root).
	 */
	protected static Set<String> crawl(SVNRepository repository, String path, long revision,
			SvnRepositoryExecutor repositoryExecutor,
			IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, ILogger logger) throws SVNException {
		SvnCrawlHelper helper = new SvnCrawlHelper(repository, revision, repositoryExecutor, isPathIncluded,
				canSubPathsBeIncluded, logger);
		// helper.paths is read only after waitForCompletion, which also rethrows the first task
		// failure.
		helper.crawl(path);
		helper.waitForCompletion();
		return helper.paths;
	}

	/** Returns the accessor for the content of a working copy path at the (composite) revision. */
	protected abstract BinaryContentAccessor getBinaryContentAccessor(String path, String revision)
			throws RepositoryException;

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, String revision) throws RepositoryException {
		// Contents are in the order of the paths. One failing path aborts the whole call.
		List<byte[]> result = new ArrayList<>();
		for (String path : paths) {
			result.add(getBinaryContentAccessor(path, revision).getContent());
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public SVNClientManager getClientManager() {
		return clientManager;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void close() {
		// The executor's sessions are closed by the executor itself; the per-root sessions are
		// closed here. Clearing the map keeps a second close from closing them again.
		repositoryExecutor.shutdown();
		clientManager.dispose();
		for (SVNRepository repository : repositories.values()) {
			repository.closeSession();
		}
		repositories.clear();
	}
}

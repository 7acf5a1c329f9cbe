package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.PerformanceMonitor;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCClient;

/**
 * An implementation of an {@link ISvnRepositoryView} where externals are
 * automatically also included in the analysis. This means that log entries from
 * the main repository can be interleaved with log entries from one or more
 * repositories for the externals. Externals with fixed revisions are treated as
 * though they were in the main URL.
 */
public class ExternalsSvnRepositoryView extends SvnRepositoryViewBase {

	/** Used to filter externals. */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport;

	/** Creates a repository view with externals support. */
	public ExternalsSvnRepositoryView(SVNRepository mainRepository,
			IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, SvnLogCacheIndex logCacheIndex,
			IncludeExcludeAntPatternSupport includeExcludeAntPatternSupport, ILogger logger) {
		super(mainRepository, isPathIncluded, canSubPathsBeIncluded, logCacheIndex, logger);
		this.externalsPatternSupport = includeExcludeAntPatternSupport;
	}

	/** {@inheritDoc} */
	@Override
	public List<SvnChangeEntry> getNextLogEntries(long nextScanTimestamp, long startTimestamp, int maximumChunkSize)
			throws RepositoryException {

		PerformanceMonitor stopWatch = PerformanceMonitor.create(false);
		logger.debug("Starting getNextLogEntries (" + nextScanTimestamp + ", startTimestamp: " + startTimestamp + ")");

		// The bootstrap runs before the externals are loaded, because an empty index has no
		// externals state to load.
		bootstrapLogIndexIfNeeded(startTimestamp);
		// let's only consider changes after startTimestamp
		long timestamp = Math.max(nextScanTimestamp, startTimestamp);
		SvnExternalsInfo externalInfos = loadExternalInfos(timestamp);

		// The queue timestamp is one less than the scan timestamp, so entries committed exactly at
		// the scan timestamp are still returned.
		List<SvnLogQueue> logQueues = buildLogQueues(externalInfos, timestamp - 1);

		List<SvnChangeEntry> result = new ArrayList<SvnChangeEntry>();

		// Each pass yields at most one entry. The loop ends early once every queue is empty.
		for (int i = 0; i < maximumChunkSize; ++i) {

			Optional<SvnChangeEntry> next = extractNextLogEntry(logQueues);
			if (!next.isPresent()) {
				break;
			}

			SvnChangeEntry entry = next.get();
			PairList<SvnExternalTarget, SvnExternalTarget> externalsChanges = externalInfos
					.updateFromLogEntry(entry);

			// Changed externals are applied to the entry before it is added to the result, so the
			// returned entry already lists the paths the external brought in or removed.
			if (!externalsChanges.isEmpty()) {
				// if externals have changed, we change the file list of the
				// current change entry and rebuild ALL log queues (we can not
				// just keep the remaining ones, as if new externals are added,
				// they can have revisions that are admissible, while others
				// would not be)
				handleExternalChanges(externalInfos, entry, externalsChanges);
				// The rebuilt queues start at the entry's own timestamp rather than one less. This
				// keeps them from returning the entry that was just handled.
				logQueues = buildLogQueues(externalInfos, entry.getTimestamp());
			}

			result.add(entry);
		}

		logger.debug("Finished getNextLogEntries (" + stopWatch.stop() + "ms)");
		return result;
	}

	/** Handles external changes. */
	private void handleExternalChanges(SvnExternalsInfo externalInfos, SvnChangeEntry entry,
			PairList<SvnExternalTarget, SvnExternalTarget> externalsChanges) throws RepositoryException {

		Set<String> affectedRepositoryRoots = new HashSet<>();

		for (int j = 0; j < externalsChanges.size(); j++) {
			handleExternalChange(externalsChanges.getFirst(j), externalsChanges.getSecond(j), entry, externalInfos,
					affectedRepositoryRoots);
		}

		// The invalidation, external infos and entry are written only after every change in the
		// entry has been handled. This way affectedRepositoryRoots holds every root touched by the
		// commit.
		updateLogCacheIndexAfterExternalsChange(externalInfos, entry, affectedRepositoryRoots);
	}

	/**
	 * Loads the external infos at a given timestamp to get a mutable externals
	 * info object for processing the log entries.
	 */
	private SvnExternalsInfo loadExternalInfos(long timestamp) throws RepositoryException {
		try {
			return logCacheIndex.getExternalInfos(timestamp);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Bootstrap the log index by crawling the external tree recursively, if the
	 * table is empty.
	 */
	private void bootstrapLogIndexIfNeeded(long startTimestamp) throws RepositoryException {
		try {
			if (logCacheIndex.isEmpty()) {
				bootstrapLogIndex(startTimestamp);
			}
		} catch (SVNException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Updates the log cache index after an external has changed. All stored
	 * information starting from this point are invalidated and the external
	 * infos and log entry stored.
	 */
	private void updateLogCacheIndexAfterExternalsChange(SvnExternalsInfo externalInfos, SvnChangeEntry entry,
			Set<String> affectedRepositoryRoots) throws RepositoryException {
		try {
			// Cached data from this timestamp on is cleared first, then the new externals state
			// and the entry are written. This order keeps the clearing step from deleting the data
			// just inserted.
			logCacheIndex.invalidateInformationStartingFrom(entry.getTimestamp(), affectedRepositoryRoots);
			logCacheIndex.insertExternalInfos(entry.getTimestamp(), externalInfos);
			logCacheIndex.insertLogEntries(Collections.singletonList(entry));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Handles the change of an external by updating the list of added and
	 * deleted paths. The target's arguments map to either addition, deletion or
	 * a change of the external at some location.
	 * 
	 * @param externalInfos
	 *            All known external infos, which contain the
	 *            {@link SvnExternalTarget} objects with all the information
	 *            about the externals. Added externals are inserted into it.
	 * @param affectedRepositoryRoots
	 *            collection of all repository roots touched while updating this
	 *            external.
	 */
	private void handleExternalChange(SvnExternalTarget oldTarget, SvnExternalTarget newTarget, SvnChangeEntry entry,
			SvnExternalsInfo externalInfos, Set<String> affectedRepositoryRoots) throws RepositoryException {

		PerformanceMonitor stopWatch = PerformanceMonitor.create(false);
		logger.debug("Starting handleExternalChange (" + oldTarget + ", newTarget: " + newTarget + ", entry" + entry
				+ ")");

		// A null old target means the external was added, a null new target means it was deleted,
		// and both non-null means it was replaced. Both null is rejected.
		CCSMAssert.isFalse(oldTarget == null && newTarget == null, "May not map null to null!");

		try {
			if (newTarget == null) {
				processDeletedExternal(oldTarget, entry, affectedRepositoryRoots).forEach(path -> entry
						.addChange(path, ERepositoryChangeType.DELETE, null, null));
			} else if (oldTarget == null) {
				processAddedExternal(newTarget, entry, externalInfos, affectedRepositoryRoots)
						.forEach(path -> entry.addChange(path, ERepositoryChangeType.ADD, null, null));
			} else {
				List<String> deletedPaths = processDeletedExternal(oldTarget, entry, affectedRepositoryRoots);
				List<String> addedPaths = processAddedExternal(newTarget, entry, externalInfos,
						affectedRepositoryRoots);
				updateEntryFromAddedAndDeletedPaths(deletedPaths, addedPaths, entry);
			}
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
		logger.debug("Finished handleExternalChange (" + stopWatch.stop() + "ms)");
	}

	/** Updated entry for an external change. */
	private static void updateEntryFromAddedAndDeletedPaths(List<String> deletedPaths, List<String> addedPaths,
			SvnChangeEntry entry) {
		// paths that are deleted AND added are treated as modified
		CollectionUtils.differenceSet(deletedPaths, addedPaths)
				.forEach(path -> entry.addChange(path, ERepositoryChangeType.DELETE, null, null));
		CollectionUtils.differenceSet(addedPaths, deletedPaths)
				.forEach(path -> entry.addChange(path, ERepositoryChangeType.ADD, null, null));
		CollectionUtils.intersectionSet(addedPaths, deletedPaths)
				.forEach(path -> entry.addChange(path, ERepositoryChangeType.EDIT, null, null));
	}

	/**
	 * Processes an added external as described in
	 * {@link #handleExternalChange(SvnExternalTarget, SvnExternalTarget, SvnChangeEntry, SvnExternalsInfo, Set)}
	 * . The return value is the list of paths that were added.
	 * <p>
	 * Also adds the external to the {@link SvnExternalsInfo} map, so that
	 * following external changes in the same commit are handeled correctly.
	 */
	private List<String> processAddedExternal(SvnExternalTarget newTarget, SvnChangeEntry entry,
			SvnExternalsInfo externalInfos, Set<String> affectedRepositoryRoots)
			throws RepositoryException, SVNException {

		List<SvnExternalTarget> addedTargets = discoverExternalsRecursively(newTarget, entry.getTimestamp());
		affectedRepositoryRoots.addAll(CollectionUtils.map(addedTargets, SvnExternalTarget::getRepositoryRoot));
		// peek into log queues for the added externals, so that their next
		// entries are loaded before crawling
		List<SvnLogQueue> logQueues = buildLogQueues(new SvnExternalsInfo(addedTargets), entry.getTimestamp() - 1);
		for (SvnLogQueue queue : logQueues) {
			queue.peekEntry();
		}
		// Crawling runs after the new queues have been peeked, so their entries are loaded before
		// the crawl; see the comment above the peek loop. Only the crawl output is copied into the
		// result.
		List<String> result = new ArrayList<>(crawl(newTarget.getLocalPath(), entry.getCompositeRevision(), addedTargets));
		// The added external itself is taken out of the list before the list is merged into
		// externalInfos. Only the nested externals found under it are added here.
		addedTargets.remove(newTarget);
		// Adding the targets to the shared info lets later changes in the same commit see these
		// externals.
		externalInfos.addTargets(addedTargets);
		return result;
	}

	/**
	 * Processes a deleted external as described in
	 * {@link #handleExternalChange(SvnExternalTarget, SvnExternalTarget, SvnChangeEntry, SvnExternalsInfo, Set)}
	 * . The return value is the list of paths that were deleted.
	 */
	private List<String> processDeletedExternal(SvnExternalTarget deletedTarget, SvnChangeEntry entry,
			Set<String> affectedRepositoryRoots) throws RepositoryException, SVNException {

		affectedRepositoryRoots.add(deletedTarget.getRepositoryRoot());
		long revision = resolveExternalRevision(entry.getCompositeRevision(), deletedTarget);
		if (!deletedTarget.hasFixedRevision() && deletedTarget.getRepositoryRoot().equals(entry.getRepositoryRoot())) {
			// if the external reflects HEAD AND is in the current main
			// repository, we have to look at the previous revision, as the
			// revision resolved from the timestamp of the change is the one in
			// which the files are already deleted.
			revision--;
		}
		SVNRepository rootRepository = getOrCreateRepository(deletedTarget.getRepositoryRoot());
		final String basePath = deletedTarget.getRepositorySuffix();
		// If the external points to a single file, only its local path is reported and no crawl
		// takes place.
		if (SVNUtils.fileExists(basePath, revision, rootRepository)) {

			if (isPathIncluded.test(deletedTarget.getLocalPath())) {
				return Collections.singletonList(deletedTarget.getLocalPath());
			}
			return Collections.emptyList();
		}

		Set<String> deletedPaths = crawl(rootRepository, basePath, revision, repositoryExecutor,
				path -> isPathIncluded.test(deletedTarget.resolveServerToWcPath(path)),
				path -> canSubPathsBeIncluded.test(deletedTarget.resolveServerToWcPath(path)), logger);
		return CollectionUtils.map(deletedPaths, path -> deletedTarget.resolveServerToWcPath(path));
	}

	/**
	 * Builds one log queue per repository root of the externals without fixed
	 * revisions, starting at the given timestamp.
	 */
	private List<SvnLogQueue> buildLogQueues(SvnExternalsInfo externalInfos, long timestamp)
			throws RepositoryException {

		PerformanceMonitor stopWatch = PerformanceMonitor.create(false);
		logger.debug("Starting buildLogQueues (" + externalInfos + ", timestamp: " + timestamp + ")");

		ListMap<String, SvnExternalTarget> rootRepoToTargets = externalInfos
				.asRootRepoToTargetsWithoutFixedRevisions();
		List<String> allExternalWcPaths = externalInfos.getAllExternalWcPaths();
		List<SvnLogQueue> logQueues = new ArrayList<>();

		for (String repositoryRoot : rootRepoToTargets.getKeys()) {
			PerformanceMonitor queueStopWatch = PerformanceMonitor.create(false);
			logger.debug("\t new SvnLogQueue (" + repositoryRoot + ")");
			logQueues.add(new SvnLogQueue(repositoryRoot, getOrCreateRepository(repositoryRoot),
					rootRepoToTargets.getCollection(repositoryRoot), allExternalWcPaths, logCacheIndex, timestamp,
					externalsPatternSupport, repositoryExecutor, logger, isPathIncluded, canSubPathsBeIncluded));
			logger.debug("\t Finished new SvnLogQueue (" + queueStopWatch.stop() + "ms)");
		}

		logger.debug("Finished buildLogQueues (" + stopWatch.stop() + "ms)");
		return logQueues;
	}

	/**
	 * Removes and returns the entry with the smallest timestamp over all log
	 * queues, or an empty optional if all queues are empty.
	 */
	private Optional<SvnChangeEntry> extractNextLogEntry(List<SvnLogQueue> logQueues) throws RepositoryException {

		PerformanceMonitor stopWatch = PerformanceMonitor.create(false);
		logger.debug("Starting extractNextLogEntry");

		long minTimestamp = Long.MAX_VALUE;
		SvnLogQueue bestQueue = null;
		for (SvnLogQueue logQueue : logQueues) {
			// A queue whose head has a timestamp equal to the current minimum is skipped, so on
			// ties the queue earlier in the list wins. The first non-empty queue is always taken,
			// because bestQueue is still null when it is reached.
			if (logQueue.isEmpty() || (bestQueue != null && logQueue.peekEntry().getTimestamp() >= minTimestamp)) {
				continue;
			}
			minTimestamp = logQueue.peekEntry().getTimestamp();
			bestQueue = logQueue;
		}

		logger.debug("Finished extractNextLogEntry (" + stopWatch.stop() + "ms)");

		if (bestQueue != null) {
			return Optional.of(bestQueue.pollEntry());
		}
		return Optional.empty();
	}

	/**
	 * Bootstraps the log index by discovering all externals of the main
	 * repository at the start timestamp.
	 */
	private void bootstrapLogIndex(long startTimestamp) throws RepositoryException, SVNException, StorageException {

		PerformanceMonitor stopWatch = PerformanceMonitor.create(false);
		logger.debug("Bootstrapping Log Index...");

		String repositoryRoot = SVNUtils.determineRepositoryRoot(mainRepository, true).toDecodedString();
		String repositorySuffix = mainRepository.getLocation().toDecodedString().replace(repositoryRoot, "");
		SvnExternalsInfo externalInfos = new SvnExternalsInfo();
		externalInfos.addTargets(discoverExternalsRecursively(
				new SvnExternalTarget("", repositoryRoot, repositorySuffix, 0L), startTimestamp));
		// The bootstrap state is stored at timestamp 1, so a lookup for any later timestamp finds
		// it until newer external infos are inserted.
		logCacheIndex.insertExternalInfos(1L, externalInfos);

		logger.debug("Finished bootstrap (" + stopWatch.stop() + "ms)");
	}

	/**
	 * Discover all externals recursively. The depth of the recursion is not
	 * limited.
	 * 
	 * @param startTarget
	 *            Target from which we start our search for externals. In case
	 *            of an added external, it is the external itself. In case of
	 *            the first crawl, it should be the main repository in the form
	 *            - 'repositoryRoot' = rootUrl - 'repositorySuffix' = suffix of
	 *            the url after the root - localPath = "" NOTE, that the local
	 *            path must end without a slash!
	 * @param timestamp
	 *            Timestamp on which we base the query.
	 * @throws SVNException
	 *             In case of an exception during retrieval.
	 */
	private List<SvnExternalTarget> discoverExternalsRecursively(SvnExternalTarget startTarget, long timestamp)
			throws RepositoryException, SVNException {

		PerformanceMonitor stopWatch = PerformanceMonitor.create(false);
		logger.debug("Starting discoverExternalsRecursively (" + startTarget + ", timestamp: " + timestamp + ")");

		// Breadth-first order: each external is polled once, and the externals it contains are
		// queued with its local path as a prefix. The loop only ends if the externals do not refer
		// back to each other in a cycle.
		Queue<SvnExternalTarget> externals = new LinkedList<>();
		externals.add(startTarget);

		List<SvnExternalTarget> result = new ArrayList<>();

		while (!externals.isEmpty()) {
			processNextExternal(timestamp, externals, result);
		}

		logger.debug("Finished discoverExternalsRecursively (" + stopWatch.stop() + "ms)");
		return result;
	}

	/**
	 * Processes the next external in the queue and adds it to the result. If it
	 * is a directory, all externals found in it are added to the queue for
	 * further processing.
	 */
	private void processNextExternal(long timestamp, Queue<SvnExternalTarget> externals, List<SvnExternalTarget> result)
			throws RepositoryException, SVNException {
		SvnExternalTarget target = externals.poll();
		result.add(target);

		SVNRepository repository = getOrCreateRepository(target.getRepositoryRoot());
		long localStartRevision = SVNUtils.getRevisionForTimestamp(repository, timestamp);
		PerformanceMonitor stopWatch = PerformanceMonitor.create(false);

		if (SVNUtils.fileExists(target.getRepositorySuffix(), localStartRevision, repository)) {
			// The target is still kept in the result even when it is a file. It simply cannot
			// contain further externals.
			return; // a file cannot contain externals
		}

		logger.debug("\t Starting getExternalsRemote (target:" + target + ", localStartRevision: " + localStartRevision
				+ ")");
		List<SvnExternalTarget> newExternals = SvnExternalsRetriever.getExternalsRemote(target.getLocalPath(),
				repository, target.getRepositorySuffix(), localStartRevision, true, repositoryExecutor,
				externalsPatternSupport, canSubPathsBeIncluded, logger);
		for (SvnExternalTarget newExternal : newExternals) {
			externals.add(newExternal.copyWithPrefixedLocalPath(target.getLocalPath()));
		}
		logger.debug(
				"\t Finished getExternalsRemote (" + stopWatch.stop() + "ms). Remaining: " + externals.size());
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * We inspect the HEAD time stamp of the actual repository and all external
	 * URLs below the path. Externals with fixed revisions are ignored.
	 * 
	 * @throws RepositoryException
	 *             in case of an {@link SVNException} during retrieval
	 */
	@Override
	public Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException {

		PerformanceMonitor stopWatch = PerformanceMonitor.create(false);
		logger.debug("Starting getHeadTimestamp (" + paths + ")");

		final SVNWCClient wcClient = clientManager.getWCClient();
		try {

			Collection<SvnExternalTarget> externalTargets = logCacheIndex.getLatestExternalInfos().getAll();

			Map<String, Long> result = new HashMap<>();

			for (String path : paths) {

				result.put(path, getHeadTimestampForPath(path, externalTargets, wcClient));

			}

			logger.debug("Finished getHeadTimestamp (" + stopWatch.stop() + "ms)");

			return result;

		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Tries to detect the head timestamp for a certain path (if possible). */
	private long getHeadTimestampForPath(String path, Collection<SvnExternalTarget> externalTargets,
			final SVNWCClient wcClient) throws RepositoryException {
		// -1 marks a path whose HEAD timestamp could not be found, as the interface documents.
		// Each external below the path can only raise this value through Math.max.
		long result = -1;
		try {
			result = getTimestampForPath(wcClient, path);
		} catch (SVNException e) {
			if (isIllegalUrlException(e)) {
				// file can not be found in given revision. This can
				// happen for files that are in revbase, but deleted in
				// HEAD, so we indicate this with a marker.
				return -1;
			}
			throw new RepositoryException(e);
		}
		for (SvnExternalTarget target : externalTargets) {
			if (isFixedRevisionOrUnrelatedTarget(path, target)) {
				continue;
			}
			try {
				SVNURL remotePath = getOrCreateRepository(target.getRepositoryRoot()).getLocation()
						.appendPath(target.getRepositorySuffix(), false);
				SVNInfo externalEntry = wcClient.doInfo(remotePath, SVNRevision.HEAD, SVNRevision.HEAD);
				result = Math.max(result, externalEntry.getCommittedDate().getTime());
			} catch (SVNException e) {
				if (isIllegalUrlException(e)) {
					// file can not be found in given revision. This can happen
					// for files that are in revbase, but deleted in HEAD
					continue;
				}
				throw new RepositoryException(e);
			}
		}
		return result;
	}

	/** Returns whether an exception is an illegal URL exception. */
	private static boolean isIllegalUrlException(SVNException e) {
		return e.getErrorMessage().getErrorCode() == SVNErrorCode.RA_ILLEGAL_URL;
	}

	/** Check whether the given target can be ignored for the given path. */
	private static boolean isFixedRevisionOrUnrelatedTarget(String path, SvnExternalTarget target) {
		return target.hasFixedRevision()
				|| (!StringUtils.isEmpty(path) && !target.getLocalPath().startsWith(path + "/"));
	}

	/** Returns the timestamp of the given path. */
	private long getTimestampForPath(final SVNWCClient wcClient, String path) throws SVNException {
		SVNInfo entry = wcClient.doInfo(mainRepository.getLocation().appendPath(path, false), SVNRevision.HEAD,
				SVNRevision.HEAD);
		return entry.getCommittedDate().getTime();
	}

	/** {@inheritDoc} */
	@Override
	public SvnChangeEntry getLogEntry(String compositeRevision) throws RepositoryException {
		Pair<Long, String> revisionAndRepository = SvnChangeEntry.parseCompositeRevision(compositeRevision);
		try {
			return logCacheIndex.getRepositoryLog(revisionAndRepository.getSecond(), revisionAndRepository.getFirst());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(String path, String compositeRevision) throws RepositoryException {
		return crawl(path, compositeRevision, getExternalInfos(compositeRevision).getAll());
	}

	/**
	 * Crawls and returns all path which are contained in the passed externals
	 * infos and are sub directories of the passed path.
	 */
	private Set<String> crawl(String path, String compositeRevision, Collection<SvnExternalTarget> externalTargets)
			throws RepositoryException {

		PerformanceMonitor stopWatch = PerformanceMonitor.create(false);
		logger.debug("Starting crawl (" + path + ", revision:  " + compositeRevision + ", targets:" + externalTargets
				+ ")");

		Set<String> result = new HashSet<>();
		for (SvnExternalTarget target : externalTargets) {

			String localPath = target.getLocalPath();

			// the query path is in this external, query it
			String basePath;
			// This is a plain prefix test without a separator. Where the local path is "", every
			// query path falls into Case #1.
			if (path.startsWith(localPath)) { // Case #1
				// Example: suffix "/lib/", local path "ext" and query "ext/a" give the base path
				// "lib/a".
				basePath = UniformPathUtils.concatenate(
						SvnExternalTarget.trimSlashes(target.getRepositorySuffix()),
						SvnExternalTarget.trimSlashes(StringUtils.stripPrefix(path, localPath)));
			} else if (localPath.startsWith(path)) { // Case #2
				// the query path contains that external, query everything in
				// this external
				basePath = target.getRepositorySuffix();
			} else {
				continue;
			}

			crawInExternalTarget(basePath, compositeRevision, target, result);

		}

		logger.debug("Finished crawl (" + stopWatch.stop() + "ms)");

		return result;
	}

	/**
	 * Crawls through everything starting from basePath.
	 * 
	 * @param compositeRevision
	 *            The revision in the main repository from which the crawling
	 *            should begin (possibly resolved to corresponding revisions in
	 *            the internal repositories).
	 */
	private void crawInExternalTarget(String basePath, String compositeRevision, SvnExternalTarget target,
			Set<String> result) throws RepositoryException {
		try {
			SVNRepository rootRepository = getOrCreateRepository(target.getRepositoryRoot());
			long revision = resolveExternalRevision(compositeRevision, target);

			if (SVNUtils.fileExists(basePath, revision, rootRepository)) {
				// base path is a single file
				String fullPath = target.resolveServerToWcPath(basePath);
				if (isPathIncluded.test(fullPath)) {
					result.add(fullPath);
				}
			} else { // base path is a directory
				Set<String> localResult = crawl(rootRepository, basePath, revision, repositoryExecutor,
						repoPath -> isPathIncluded.test(target.resolveServerToWcPath(repoPath)),
						repoPath -> canSubPathsBeIncluded.test(target.resolveServerToWcPath(repoPath)), logger);
				result.addAll(CollectionUtils.map(localResult, repoPath -> target.resolveServerToWcPath(repoPath)));
			}

		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected BinaryContentAccessor getBinaryContentAccessor(String path, String compositeRevision)
			throws RepositoryException {
		SvnExternalsInfo externalInfos = getExternalInfos(compositeRevision);
		// The best matching target decides which repository the content is read from, and the path
		// is translated from working-copy form to server form.
		SvnExternalTarget target = externalInfos.getBestMatchingTarget(path);
		return new BinaryContentAccessor(getOrCreateRepository(target.getRepositoryRoot()),
				target.resolveWcToServerPath(path), resolveExternalRevision(compositeRevision, target));
	}

	/** Returns the externals info for the given repository revision. */
	private SvnExternalsInfo getExternalInfos(String compositeRevision) throws RepositoryException {
		// The composite revision is first turned into its log entry's timestamp. The externals
		// state is looked up by time, not by revision.
		long timestamp = getLogEntry(compositeRevision).getTimestamp();
		try {
			return logCacheIndex.getExternalInfos(timestamp);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Resolves the SVN revision to use for the given external target. For
	 * targets with a fixed revision, that revision is returned, otherwise the
	 * revision of the target's repository at the timestamp of the given
	 * composite revision.
	 * 
	 * @param compositeRevision
	 *            The revision in the main repository from which the crawling
	 *            should begin (possibly resolved to corresponding revisions in
	 *            the internal repositories).
	 */
	private long resolveExternalRevision(String compositeRevision, SvnExternalTarget target)
			throws RepositoryException {
		if (target.hasFixedRevision()) {
			// A fixed-revision external always uses its pinned revision, whatever the composite
			// revision is.
			return target.getFixedRevision();
		}

		long timestamp = getLogEntry(compositeRevision).getTimestamp();
		try {
			// first we try to obtain the exact(!) revision from the index.
			// Otherwise, the revision is determined from the repository and
			// stored in the index.
			Optional<Long> exactRevision = logCacheIndex.getRevisionForExactTimestamp(target.getRepositoryRoot(),
					timestamp);
			if (exactRevision.isPresent()) {
				return exactRevision.get();
			}

			long revision = SVNUtils.getRevisionForTimestamp(getOrCreateRepository(target.getRepositoryRoot()),
					timestamp);
			logCacheIndex.insertTimestampToRevisionMapping(timestamp, revision, target.getRepositoryRoot());
			return revision;
		} catch (StorageException | SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String resolveMainRepositoryRevision(long revision) throws RepositoryException {
		try {
			// The root gets a trailing "/" so the composite revision matches the
			// 'revision#rootUrl' form used elsewhere.
			return SvnChangeEntry.createCompositeRevision(revision,
					SVNUtils.determineRepositoryRoot(mainRepository, true).toDecodedString() + "/");
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}
}

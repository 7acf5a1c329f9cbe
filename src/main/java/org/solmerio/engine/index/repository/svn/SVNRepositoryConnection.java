package org.solmerio.engine.index.repository.svn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeInfo;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Implementation of the {@link IRepositoryConnection}-interface for svn
 * repositories.
 * 
 */
public class SVNRepositoryConnection extends RepositoryConnectionBase {

	/** Name for the main branch (according to SVN convention). */
	/* package */static final String MAIN_BRANCH_NAME = "trunk";

	/** The path directly beneath the svn root that contains all branches. */
	private static final String BRANCHES_DIR_NAME = "branches";

	/** The separator of path components in SVN URLs. */
	private static final String SEPARATOR = "/";

	/** The number of log entries to queries in one step. */
	private static final int LOG_QUERY_SIZE = 200;

	/** The {@link ISvnRepositoryView} to retrieve data */
	private final ISvnRepositoryView repositoryView;

	/** Main (non-offline) SVN repository. */
	private final SVNRepository repository;

	/** First timestamp to include into the scan. */
	private final long startTimestamp;

	/** Last timestamp to include into the scan. */
	private final long endTimestamp;

	/** Logger for info and debug messages */
	private final ILogger logger;

	/**
	 * Creates a new repository connection.
	 */
	public SVNRepositoryConnection(String connectionIdentifier, String url, String userName, String password,
			IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled, boolean enableExternals,
			IncludeExcludeAntPatternSupport externalsPatternSupport, IncludeExcludeRegexSupport branchPatternSupport,
			SvnLogCacheIndex logCacheIndex, ILogger logger) throws RepositoryException {
		super(connectionIdentifier, codePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport);

		repository = createRepository(url, userName, password);
		repositoryView = createRepositoryView(enableExternals, externalsPatternSupport, logCacheIndex, logger);
		// Without a configured start, the scan begins at timestamp 0.
		long configuredStartTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 0);

		// The corrected root is used only to find the first commit, and its session is closed
		// right after. All later access goes through the repository created from the given URL.
		SVNRepository correctedRepository = getRepositoryWithAccessibleRoot(repository, userName, password);
		Optional<SVNLogEntry> firstLogEntry = SVNUtils.getFirstLogEntry(correctedRepository,
				configuredStartTimestamp);
		Date repositoryStartDate = firstLogEntry
				.orElseThrow(
						() -> new RepositoryException(
								"No commits found in repository " + correctedRepository.getLocation().toString()))
				.getDate();
		// Some repositories have a first commit without a date; the configured start is used as is
		// in that case.
		if (repositoryStartDate == null) {
			logger.warn("No timestamp found on first SVN commit (Revision " + firstLogEntry.get().getRevision()
					+ ") in repository. Using configured timestamp instead.");
			startTimestamp = configuredStartTimestamp;
		} else {
			// The scan never starts before the first commit of the repository, even if the
			// configured start is earlier.
			startTimestamp = Math.max(configuredStartTimestamp, repositoryStartDate.getTime());
		}
		correctedRepository.closeSession();

		// Without a configured end, every commit is included.
		endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);

		this.logger = logger;
	}

	/** Creates a {@link SVNRepository} from the given parameters. */
	private static SVNRepository createRepository(String url, String userName, String password)
			throws RepositoryException {
		try {
			return SVNUtils.createRepository(url, userName, password);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Check whether the repository root is actually accessible, which will not be
	 * the case if the specified url points to a trunk or branch directory. If so,
	 * recreate the repository accordingly.
	 */
	private static SVNRepository getRepositoryWithAccessibleRoot(SVNRepository repository, String userName,
			String password) throws RepositoryException {
		try {
			SVNURL url = SVNUtils.determineRepositoryRoot(repository, true);
			return SVNUtils.createRepository(url, userName, password);
		} catch (SVNException e) {
			throw new RepositoryException("Could not create repository with corrected root.", e);
		}
	}

	/** Creates the {@link ISvnRepositoryView} to use */
	private ISvnRepositoryView createRepositoryView(boolean enableExternals,
			IncludeExcludeAntPatternSupport externalsPatternSupport, SvnLogCacheIndex logCacheIndex, ILogger logger)
			throws RepositoryException {
		if (enableExternals) {
			return new ExternalsSvnRepositoryView(repository, this::isPathIncluded, this::canSubPathsBeIncluded,
					logCacheIndex, externalsPatternSupport, logger);
		}

		return new PlainSvnRepositoryView(repository, this::isPathIncluded, this::canSubPathsBeIncluded, logCacheIndex,
				logger);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		return SVNUtils.convertRevisionToTimestamp(revision, repository);
	}

	/**
	 * Compute the next set of revisions to add to a commit tree and add it.
	 */
	@Override
	public void expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		Map<String, String> latestContainedRevisionByBranch = commitTree.getLatestContainedRevisionByBranch();
		Map<String, Long> latestContainedTimestampByBranch = buildLatestContainedTimestampByBranch(
				latestContainedRevisionByBranch);
		Map<String, Long> latestTimestampInRepoByBranch = determineLatestTimestampByBranch(
				latestContainedRevisionByBranch.keySet());

		OptionalLong nextScanTimestampOptional = determineNextScanTimestamp(latestContainedTimestampByBranch,
				latestTimestampInRepoByBranch);
		if (!nextScanTimestampOptional.isPresent()) {
			// there are no more changes
			return;
		}
		long nextScanTimestamp = nextScanTimestampOptional.getAsLong();

		int maxLogSize = LOG_QUERY_SIZE;
		// An empty tree gets only a small first batch, so a first expansion adds just a few nodes.
		// Later calls read up to LOG_QUERY_SIZE relevant entries.
		if (latestContainedRevisionByBranch.isEmpty()) {
			// for an empty tree, only a few log entries are read
			maxLogSize = 2;
		}

		fillCommitTreeFromLog(commitTree, latestContainedTimestampByBranch, nextScanTimestamp, maxLogSize);
	}

	/** Transform a map from branch name to revision to a map containing the timestamps */
	private Map<String, Long> buildLatestContainedTimestampByBranch(Map<String, String> latestContainedRevisionByBranch)
			throws RepositoryException {
		Map<String, Long> latestContainedTimestampByBranch = new HashMap<>();
		for (Map.Entry<String, String> entry : latestContainedRevisionByBranch.entrySet()) {
			long timestamp = repositoryView.getLogEntry(entry.getValue()).getTimestamp();
			latestContainedTimestampByBranch.put(entry.getKey(), timestamp);
		}
		return latestContainedTimestampByBranch;
	}

	/**
	 * Belatedly fill the commit tree from the appropriate log entries.
	 * 
	 * @param commitTree
	 *            The commit tree that receives the new nodes.
	 * @param latestContainedTimestampByBranch
	 *            The latest timestamps contained in the tree by branch
	 * @param nextScanTimestamp
	 *            The logs entries to consider on this run start at this timestamp
	 * @param maxLogSize
	 *            The maximum number of log entries to read at once.
	 * @throws RepositoryException
	 */
	private void fillCommitTreeFromLog(ICommitTree commitTree, Map<String, Long> latestContainedTimestampByBranch,
			long nextScanTimestamp, int maxLogSize) throws RepositoryException {
		int relevantEntriesFound = 0;
		// The limit is checked only after a whole page has been handled, so more than maxLogSize
		// nodes can be added in one call. The loop also ends when the view returns an empty page.
		while (relevantEntriesFound < maxLogSize) {
			List<SvnChangeEntry> logEntries = repositoryView.getNextLogEntries(nextScanTimestamp, startTimestamp,
					maxLogSize);
			if (logEntries.isEmpty()) {
				break;
			}
			for (SvnChangeEntry logEntry : logEntries) {
				// The scan position moves past every entry read, including entries after the end
				// timestamp or already in the tree. Otherwise the next page query would return the
				// same entries again and the loop would not end. Adding 1 ms avoids reading the
				// last entry again.
				nextScanTimestamp = logEntry.getTimestamp() + 1;
				if (logEntry.getTimestamp() > endTimestamp) {
					continue;
				}
				Set<String> branchNames = extractBranchNames(logEntry);
				for (String branchName : branchNames) {
					if (logEntryWasProcessed(logEntry, branchName, latestContainedTimestampByBranch)) {
						continue;
					}
					relevantEntriesFound++;
					buildCommitTreeNode(commitTree, logEntry, branchName);
				}
			}
		}
	}

	/** Add a new node to the commit tree */
	private void buildCommitTreeNode(ICommitTree commitTree, SvnChangeEntry logEntry, String branchName)
			throws RepositoryException {
		List<CommitTreeRevision> parentRevisions = new ArrayList<>(
				determineParentRevisions(logEntry, branchName, commitTree));
		// Merge parents are appended after the regular parent, so the first-line parent stays
		// first in the list.
		addMergeParents(parentRevisions, logEntry, branchName, commitTree);

		CommitTreeRevision revision = new CommitTreeRevision(logEntry.getCompositeRevision(), branchName);
		commitTree.addNode(revision, logEntry.getTimestamp(), parentRevisions, logger::warn);
	}

	/** Check if the commit tree already contains a particular log entry */
	private static boolean logEntryWasProcessed(SvnChangeEntry logEntry, String branchName,
			Map<String, Long> latestContainedTimestampByBranch) {
		Long timestamp = latestContainedTimestampByBranch.get(branchName);
		// Entries with a timestamp equal to or older than the newest node of this branch are
		// treated as already present.
		return timestamp != null && timestamp >= logEntry.getTimestamp();
	}

	/**
	 * Return a map of the head time stamps by branch.
	 */
	private Map<String, Long> determineLatestTimestampByBranch(Collection<String> branchNames)
			throws RepositoryException {
		// An empty path gives the branch root, for example "trunk/" or "branches/x/". Without
		// branching it gives "", the repository root.
		List<String> allPaths = CollectionUtils.map(branchNames, name -> buildBranchAwarePath("", name));
		Map<String, Long> pathToLatestTimestamp = repositoryView.getHeadTimestamp(allPaths);

		Map<String, Long> latestTimestampByBranch = new HashMap<>();
		for (Map.Entry<String, Long> entry : pathToLatestTimestamp.entrySet()) {
			// Head timestamps come back keyed by path and are turned back into branch names, so
			// they match the keys of the contained map.
			String branchName = splitToBranchNameAndPath(entry.getKey()).getFirst();
			latestTimestampByBranch.put(branchName, entry.getValue());
		}
		return latestTimestampByBranch;
	}

	/**
	 * Given the maximum timestamps of the commit tree and the repository tree,
	 * return the start timestamp for the log query. If there are no more changes,
	 * an empty optional is returned.
	 * 
	 */
	private static OptionalLong determineNextScanTimestamp(Map<String, Long> latestContainedTimestampByBranch,
			Map<String, Long> latestTimestampInRepoByBranch) {
		if (latestContainedTimestampByBranch.isEmpty()) {
			// repository has never been indexed, start at first revision
			return OptionalLong.of(1);
		}

		List<Long> nextScanTimestamps = new ArrayList<>();
		for (Map.Entry<String, Long> entry : latestContainedTimestampByBranch.entrySet()) {
			// Every branch in the tree must have a head entry here; a missing key cannot be
			// unboxed to long. A value of -1 means the head timestamp is unknown.
			long repoHeadTimestamp = latestTimestampInRepoByBranch.get(entry.getKey());

			if (entry.getValue() < repoHeadTimestamp
					|| (repoHeadTimestamp == -1 && entry.getValue() < System.currentTimeMillis())) {
				/*
				 * The repository has newer changes on this branch, or its head timestamp is
				 * unknown (-1) and the contained timestamp is not in the future.
				 */
				nextScanTimestamps.add(entry.getValue() + 1);
			}
		}

		// The earliest pending position across branches is used, so no branch misses entries. An
		// empty list gives an empty result, which means nothing is left to scan.
		return nextScanTimestamps.stream().mapToLong(x -> x).min();
	}

	/**
	 * Finds the parent revisions of the given change entry. Uses the origin
	 * revision as parent if all affected paths are copies from a single branch
	 * that differs from the current branch. In every other case, uses the latest
	 * revision in the graph on the current branch, or no parent revision if no
	 * suitable revision is found.
	 */
	private List<CommitTreeRevision> determineParentRevisions(SvnChangeEntry logEntry, String branchName,
			ICommitTree commitTree) throws RepositoryException {
		Set<String> originBranchNames = new HashSet<>();
		Set<CommitDescriptor> originCommits = new HashSet<>();
		boolean hadEntriesWithoutOrigin = false;

		if (branchingEnabled) {
			for (RepositoryChangeInfo entry : logEntry.getAffectedPaths().extractSecondList()) {
				if (entry.getOriginPath() == null) {
					hadEntriesWithoutOrigin = true;
					continue;
				}

				originCommits.add(entry.getOriginCommit());
				originBranchNames.add(splitToBranchNameAndPath(entry.getOriginPath()).getFirst());
			}
		}

		/*
		 * We prefer the origin parent revision if all affected paths are copies and
		 * their copy sources are on a single branch that differs from the current
		 * branch.
		 */
		if (branchingEnabled && !hadEntriesWithoutOrigin && originBranchNames.size() == 1
				&& !originBranchNames.contains(branchName)) {
			// Exactly one origin branch is known here. If the copies came from several commits on
			// that branch, any one of them is used as the reference point.
			return resolveOriginRevision(CollectionUtils.getAny(originBranchNames),
					CollectionUtils.getAny(originCommits), commitTree);
		}

		/*
		 * In any other case, we use the latest revision in the graph, or no parent
		 * revision if none can be found.
		 */
		String latestContained = commitTree.getLatestContainedRevisionByBranch().get(branchName);
		if (latestContained == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(new CommitTreeRevision(latestContained, branchName));
	}

	/**
	 * Attempts to find a {@link CommitTreeRevision} for the origin by searching for
	 * the latest commit tree node on the origin branch before the supplied origin
	 * commit
	 */
	private List<CommitTreeRevision> resolveOriginRevision(String originBranchName, CommitDescriptor originCommit,
			ICommitTree commitTree) throws RepositoryException {
		Optional<String> originRevision = Optional.empty();
		// A commit older than the scan start can never be in the tree, so the lookup is skipped
		// and the commit gets no parent.
		if (originCommit.getTimestamp() >= startTimestamp) {
			// Only resolve it if it is after the startTimestamp of
			// this repo, otherwise we know the answer to be empty.
			try {
				originRevision = commitTree.resolveLatestRevisionBefore(originBranchName,
						originCommit.getTimestamp());
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}
		}

		if (!originRevision.isPresent()) {
			// If the origin revision was not found, do not use any parent
			// for this commit.
			return Collections.emptyList();
		}
		return Collections.singletonList(new CommitTreeRevision(originRevision.get(), originBranchName));
	}

	/**
	 * For commits with merge information, we check whether there are merges that
	 * might lead to additional parent revisions, and if so add it to the parent
	 * revisions.
	 */
	private void addMergeParents(List<CommitTreeRevision> parentRevisions, SvnChangeEntry logEntry, String branchName,
			ICommitTree commitTree) throws RepositoryException {
		// Merge parents are added only next to a regular parent. A root commit keeps an empty
		// parent list.
		if (parentRevisions.isEmpty()) {
			// If the commit has no parent, adding a merge parent is likely wrong.
			return;
		}
		// buildBranchAwarePath ends with a separator, for example "trunk/". Trimming it gives
		// "trunk", the form used in the set of modified directories.
		String workingCopyPath = SvnExternalTarget.trimSlashes(buildBranchAwarePath("", branchName));
		// Merge info is read only when the branch root directory itself was modified in this
		// commit.
		if (!branchingEnabled || !logEntry.getRootRepoModifiedDirectories().contains(workingCopyPath)) {
			// Otherwise, we cannot know directly if a merge occurred here.
			return;
		}

		SVNDiffClient diffClient = repositoryView.getClientManager().getDiffClient();
		try {
			SVNURL path = repository.getLocation().appendPath(workingCopyPath, false);
			Map<SVNURL, SVNMergeRangeList> mergeInfos = diffClient.doGetMergedMergeInfo(path,
					SVNRevision.create(logEntry.getRevision()));
			/*
			 * mergeInfos will be null if the corresponding svn:mergeinfo entries do not
			 * exist. In that case there are no merge parents to add.
			 */
			if (mergeInfos == null) {
				// No svn:mergeinfo at this revision means there is nothing to add.
				return;
			}
			Map<SVNURL, SVNMergeRangeList> oldMergeInfos = getOldMergeInfos(logEntry, diffClient, path);
			processMergeInfosAndUpdateParentRevisions(mergeInfos, oldMergeInfos, branchName, parentRevisions,
					commitTree, logEntry);
		} catch (SVNException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Determines if the supplied {@code mergeInfos} contain information about
	 * previously unknown merges, where unknown is defined by its maximum merge
	 * revision and the entries in {@code oldMergeInfos}. For such merges from
	 * another branch, the latest newly merged revision whose commit tree node is
	 * present is added to the supplied {@code parentRevisions}.
	 */
	private void processMergeInfosAndUpdateParentRevisions(Map<SVNURL, SVNMergeRangeList> mergeInfos,
			Map<SVNURL, SVNMergeRangeList> oldMergeInfos, String branchName,
			List<CommitTreeRevision> parentRevisions, ICommitTree commitTree, SvnChangeEntry logEntry)
			throws RepositoryException, StorageException {
		for (SVNURL url : mergeInfos.keySet()) {
			long currentMaxValue = getMaxRevision(mergeInfos.get(url));
			long oldMaxValue = getMaxRevision(oldMergeInfos.get(url));
			// If the highest merged revision has not grown since the previous revision, this
			// commit recorded no new merge from that source.
			if (currentMaxValue <= oldMaxValue) {
				continue;
			}
			Optional<String> mergeBranchName = computeMergeBranchName(url, logEntry, branchName);
			if (mergeBranchName.isPresent() && !branchName.equals(mergeBranchName.get())) {
				// This walks down from the newest merged revision to the first one that is newly
				// merged. Only the first revision that has a node in the tree becomes a parent.
				// For example, with an old maximum of 10 and a current maximum of 15, it tries 15,
				// 14, 13, 12 and 11, and stops at the first match.
				for (long svnRevision = currentMaxValue; svnRevision > oldMaxValue; svnRevision -= 1) {
					CommitTreeRevision commitTreeRevision = new CommitTreeRevision(
							repositoryView.resolveMainRepositoryRevision(svnRevision), mergeBranchName.get());
					if (commitTree.nodeExists(commitTreeRevision)) {
						parentRevisions.add(commitTreeRevision);
						break;
					}
				}
			}
		}
	}

	/**
	 * Computes the bare branch name from the supplied {@link SVNURL} from the merge
	 * infos in a {@link SvnChangeEntry}. Returns an empty optional if the path
	 * cannot be parsed correctly.
	 */
	private Optional<String> computeMergeBranchName(SVNURL url, SvnChangeEntry logEntry, String branchName) {
		// This turns the merge source URL into a path relative to the repository location, such as
		// "branches/x", so it can be split like any other branch-aware path.
		String relativePath = StringUtils.stripPrefix(url.toDecodedString(),
				repository.getLocation().toDecodedString() + "/");
		try {
			// The trailing slash lets a bare branch URL be split. "branches/x" becomes
			// "branches/x/", which gives branch "x". "trunk" becomes "trunk/", which gives
			// "trunk".
			return Optional.of(splitToBranchNameAndPath(relativePath + "/").getFirst());
		} catch (RepositoryException e) {
			// We cannot rule out that such paths can appear in the merge
			// infos, but if this occurs, they are most likely empty and
			// can safely be ignored. We don't want an exception here
			// because it blocks us from indexing the corresponding change
			// entry.
			logger.warn(
					"Encountered invalid merge path '" + url + "' in merge infos on branch "
							+ branchName + " from log entry " + logEntry);

			return Optional.empty();
		}
	}

	/**
	 * Returns the merge information for the supplied {@code path}, but on the
	 * previous SVN revision for the supplied {@link SvnChangeEntry}.
	 */
	private static Map<SVNURL, SVNMergeRangeList> getOldMergeInfos(SvnChangeEntry logEntry, SVNDiffClient diffClient,
			SVNURL path) {
		Map<SVNURL, SVNMergeRangeList> oldMergeInfos = null;
		try {
			// This will fail if the path (or any of its nesting parents)
			// is newly created in the HEAD revision.
			oldMergeInfos = diffClient.doGetMergedMergeInfo(path,
					SVNRevision.create(logEntry.getRevision() - 1));
		} catch (SVNException e) {
			// We take this to be an indication that the merge info of the old
			// revision is empty.
		}
		if (oldMergeInfos == null) {
			return new HashMap<>();
		}
		return oldMergeInfos;
	}

	/**
	 * Returns the largest end revision contained in the supplied
	 * {@link SVNMergeRangeList} or zero, if the supplied {@link SVNMergeRangeList}
	 * is null or empty.
	 */
	private static long getMaxRevision(SVNMergeRangeList mergeRangeList) {
		// A source missing from the old merge info counts as maximum 0, so any range in the
		// current merge info counts as new.
		if (mergeRangeList == null) {
			return 0;
		}
		return mergeRangeList.getRangesAsList().stream().mapToLong(range -> range.getEndRevision()).max()
				.orElse(0);
	}

	/** Extract all branch names from a log entry */
	private Set<String> extractBranchNames(SvnChangeEntry logEntry) throws RepositoryException {
		// A commit touching several files on one branch produces that branch once. A commit
		// spanning several branches yields one node per branch.
		return new HashSet<>(
				CollectionUtils.mapWithException(logEntry.getPaths(), path -> splitToBranchNameAndPath(path).getFirst()));
	}

	/** Returns a suitable description of the repository location for logging purposes */
	@Override
	public String getLocationDescription() {
		return SVNUtils.getSVNRepositoryLocation(repository);
	}

	/**
	 * Creates a change set object for the given revision.
	 * 
	 * @see org.solmerio.engine.index.repository.IRepositoryConnection#getChangeSet(CommitTreeRevision,
	 *      java.util.List)
	 */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		SvnChangeEntry logEntry = repositoryView.getLogEntry(revision.getRevision());
		// A null result means no change entry exists for this revision; the error is logged
		// instead of thrown.
		if (logEntry == null) {
			logger.error("Could not find SvnChangeEntry for revision " + revision);
			return null;
		}
		RepositoryChangeSet changeSet = createChangeSet(revision, logEntry);

		PairList<String, RepositoryChangeInfo> affectedPaths = logEntry.getAffectedPaths();
		for (int i = 0; i < affectedPaths.size(); ++i) {
			Pair<String, String> branchNameAndPath = splitToBranchNameAndPath(affectedPaths.getFirst(i));
			// With branching, a commit can touch several branches, so only the paths of the
			// requested branch go into the change set.
			if (branchingEnabled && !branchNameAndPath.getFirst().equals(revision.getBranchName())) {
				continue;
			}
			String path = branchNameAndPath.getSecond();

			insertChangeInfo(path, affectedPaths.getSecond(i), changeSet);
		}
		return changeSet;
	}

	/** Create the (metadata-only) change set from information in the log entry */
	private RepositoryChangeSet createChangeSet(CommitTreeRevision revision, SvnChangeEntry logEntry) {
		return new RepositoryChangeSet(revision.getRevision(), logEntry.getTimestamp(), logEntry.getAuthor(),
				logEntry.getMessage(), codePatternSupport, startTimestamp);
	}

	/** Add a {@link RepositoryChangeInfo} object to a change set */
	private void insertChangeInfo(String path, RepositoryChangeInfo changeInfo, RepositoryChangeSet changeSet)
			throws RepositoryException {
		if (changeInfo.getOriginPath() == null) {
			changeSet.addChange(path, changeInfo.getChangeType());
			return;
		}

		Pair<String, String> originBranchNameAndPath = splitToBranchNameAndPath(changeInfo.getOriginPath());
		String originPath = originBranchNameAndPath.getSecond();

		// The origin commit keeps its timestamp but is tied to the branch name of the copy source.
		CommitDescriptor originCommit = new CommitDescriptor(originBranchNameAndPath.getFirst(),
				changeInfo.getOriginCommit().getTimestamp());

		changeSet.addChange(path, changeInfo.getChangeType(), originPath, originCommit);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		Set<String> paths = repositoryView.crawl(buildBranchAwarePath("", revision.getBranchName()),
				revision.getRevision());
		// The view returns branch-aware paths, and the branch prefix is stripped so callers see
		// paths inside the branch.
		return new HashSet<>(CollectionUtils.mapWithException(paths, path -> splitToBranchNameAndPath(path).getSecond()));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		return repositoryView
				.getContent(CollectionUtils.map(paths, path -> buildBranchAwarePath(path, revision.getBranchName())),
						revision.getRevision());
	}

	/**
	 * Transform a repository-relative path name to a path that contains the branch
	 * name according to SVN conventions. If branches are not enabled, the path is
	 * unchanged.
	 */
	private String buildBranchAwarePath(String path, String branchName) {
		if (!branchingEnabled) {
			return path;
		}
		if (MAIN_BRANCH_NAME.equals(branchName)) {
			// For example, "src/A.java" on trunk becomes "trunk/src/A.java", and on branch "x" it
			// becomes "branches/x/src/A.java".
			return MAIN_BRANCH_NAME + SEPARATOR + path;
		}
		return BRANCHES_DIR_NAME + SEPARATOR + branchName + SEPARATOR + path;
	}

	/**
	 * Returns a {@link Pair} containing the branch name as first element and the
	 * path within that branch as second element for the given branch-aware path.
	 * This method is guaranteed to return a valid branch name if it did not throw a
	 * {@link RepositoryException}. If branches are not enabled, the branch name is
	 * automatically assumed to be {@link #MAIN_BRANCH_NAME}.
	 */
	private Pair<String, String> splitToBranchNameAndPath(String path) throws RepositoryException {
		if (!branchingEnabled) {
			return new Pair<>(MAIN_BRANCH_NAME, path);
		}
		// For example, "branches/x/src/A.java" gives ("x", "src/A.java") and "trunk/src" gives
		// ("trunk", "src"). "branches" alone throws because it has no separator.
		int index = path.indexOf(SEPARATOR);
		if (index < 0) {
			throw new RepositoryException("Invalid branching path (missing separator): " + path);
		}
		String head = path.substring(0, index);
		if (MAIN_BRANCH_NAME.equals(head)) {
			return new Pair<>(MAIN_BRANCH_NAME, path.substring(index + 1));
		} else if (!BRANCHES_DIR_NAME.equals(head)) {
			throw new RepositoryException(
					"Invalid branching path (must start with trunk or branches: " + path);
		}

		path = path.substring(index + 1);
		index = path.indexOf(SEPARATOR);
		if (index < 0) {
			// A path naming only a branch, such as "branches/x", gives that branch with an empty
			// path inside it.
			return new Pair<>(path, "");
		}
		return new Pair<>(path.substring(0, index), path.substring(index + 1));
	}

	/**
	 * Checks whether the given branch-aware directory path should be included. Only
	 * paths that match both the code patterns and are from a branch that matches
	 * the branch patterns should be included.
	 */
	private boolean isPathIncluded(String path) throws RepositoryException {
		if (!branchingEnabled) {
			return isIncluded(path);
		}
		// Paths outside trunk and branches, such as top-level tags, are never included.
		if (!isBranchRelevantPath(path)) {
			return false;
		}
		Pair<String, String> parts = splitToBranchNameAndPath(path);
		return isBranchNameIncludedOrMainBranch(parts.getFirst()) && isIncluded(parts.getSecond());
	}

	/**
	 * Checks whether sub paths of the given branch-aware directory path can be
	 * included. If this method returns false, there does not exist a directory path
	 * that contains the given directory path as a prefix which could be included.
	 */
	private boolean canSubPathsBeIncluded(String path) {
		if (!branchingEnabled) {
			return codePatternSupport.canSubPathsBeIncluded(path);
		}
		// A path with no separator, such as "" or "trunk", may still lead down into trunk or
		// branches, so crawling must go on.
		if (!path.contains(SEPARATOR)) {
			// no separator at all means the path can contain "trunk" or
			// "branches"
			return true;
		}
		if (!isBranchRelevantPath(path)) {
			return false;
		}

		try {
			Pair<String, String> parts = splitToBranchNameAndPath(path);
			return isBranchNameIncludedOrMainBranch(parts.getFirst())
					&& codePatternSupport.canSubPathsBeIncluded(parts.getSecond());
		} catch (RepositoryException e) {
			// An unparsable path excludes its whole subtree instead of stopping the crawl.
			logger.debug("Obtained invalid path which we do not crawl deeper: " + path, e);
			return false;
		}
	}

	/**
	 * Detects whether a given path is relevant for branching support, i.e., is
	 * either directly within the trunk or branches directory, or deeper.
	 */
	private static boolean isBranchRelevantPath(String path) {
		// The separator is required, so a directory that merely starts with "trunk", such as
		// "trunkold", does not match.
		return path.startsWith(MAIN_BRANCH_NAME + SEPARATOR) || path.startsWith(BRANCHES_DIR_NAME + SEPARATOR);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws RepositoryException {
		try {
			// The view is closed before the session of the repository it was created with.
			repositoryView.close();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}

		repository.closeSession();
	}

	/** {@inheritDoc} */
	@Override
	public String getMainBranchName() {
		return MAIN_BRANCH_NAME;
	}

}

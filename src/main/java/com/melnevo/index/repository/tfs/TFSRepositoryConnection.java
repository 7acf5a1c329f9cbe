package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.BranchObject;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemIdentifier;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.MergeSource;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.DateVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.httpclient.Credentials;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** This class represents a connection to a TFS server. */
public class TFSRepositoryConnection extends RepositoryConnectionBase {

	/** The default name of the main branch. */
	public static final String MAIN_BRANCH_NAME = "main";

	/**
	 * We determine a list of revisions in chunks of this many entries.
	 */
	private static final int REVISION_CHUNK_SIZE = 1000;

	/**
	 * Entry without origin info
	 */
	private static final Pair<String, CommitDescriptor> EMPTY_ORIGIN_INFO = new Pair<>(null, null);

	/**
	 * Tag prepended before work item ids in commit messages.
	 */
	public static final String WORK_ITEM_REFERENCE_PREFIX = "WI#";

	/** TFS client object */
	private TFSTeamProjectCollection teamProjectCollection;

	/** TFS version control system object */
	private final VersionControlClient versionControlClient;

	/** The base directory in TFS for the given project. */
	private final String basePath;

	/** The path suffix appended to branches. */
	private final String branchPathSuffix;

	/** Path containing the actual branches. */
	private final List<String> branchLookupPaths;

	/** Overrides autodetection of main branch name. */
	private final String mainBranch;

	/**
	 * The first requested revision. Can be <code>null</code> if not specified in the
	 * configuration.
	 */
	private Integer startRevision;

	/**
	 * The end revision for scanning. Can be <code>null</code> if not specified in
	 * the configuration
	 */
	private Integer endRevision;

	/** Index of known paths. */
	private final UniformPathCasingIndex uniformPathCasingIndex;

	/**
	 * Index storing shadow information for this repository.
	 */
	private final TfsRepositoryInfoIndex repositoryInfoIndex;

	/** The logger. */
	private final ISolmeRioLogger logger;

	/** Cache for revision timestamps */
	private final Map<Integer, Long> revisionToTimestampCache = new HashMap<>();

	/** Disable work item association. */
	private final boolean disableWorkItemAssociation;

	/**
	 * Creates a new {@link TFSRepositoryConnection} for the given server settings.
	 */
	public TFSRepositoryConnection(String connectionIdentifier, URI serverAddress, String basePath,
			String branchPathSuffix, List<String> branchLookupPaths, String mainBranch, Credentials credentials,
			IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport,
			UniformPathCasingIndex uniformPathCasingIndex, TfsRepositoryInfoIndex repositoryInfoIndex,
			boolean disableWorkItemAssociation, ISolmeRioLogger logger) throws RepositoryException {
		super(connectionIdentifier, codePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport);

		this.branchPathSuffix = branchPathSuffix;
		this.branchLookupPaths = branchLookupPaths;
		this.mainBranch = mainBranch;
		this.uniformPathCasingIndex = uniformPathCasingIndex;
		this.repositoryInfoIndex = repositoryInfoIndex;
		this.disableWorkItemAssociation = disableWorkItemAssociation;

		this.logger = logger;
		try {
			teamProjectCollection = TFSUtils.openTeamProjectCollection(serverAddress, credentials);
			versionControlClient = teamProjectCollection.getVersionControlClient();
			// A trailing slash is needed because branch names and relative paths are appended to
			// this directly and stripped off by prefix.
			if (!basePath.endsWith("/")) {
				basePath = basePath + "/";
			}
			this.basePath = basePath;
		} catch (Exception e) {
			// Avoid connection leak
			TFSUtils.closeTeamProjectCollection(teamProjectCollection);
			throw new RepositoryException(e);
		}
		// The start and end bounds take the first changeset from or up to the given date; with no
		// changeset in range the result is null, as when unset.
		startRevision = initRevision(startDateOrRevision, dateSpec -> getFirstChangeSetId(dateSpec, null));
		endRevision = initRevision(endDateOrRevision, dateSpec -> getFirstChangeSetId(null, dateSpec));
	}

	/**
	 * Converts the given date or revision string to a revision number. Returns
	 * <code>null</code> if the string is empty.
	 */
	private static Integer initRevision(String dateOrRevision,
			Function<DateVersionSpec, Integer> changeSetIdRetriever) {
		if (StringUtils.isEmpty(dateOrRevision)) {
			return null;
		}

		// A value that does not parse as a date is read as a changeset number; neither throws
		// NumberFormatException.
		Optional<Calendar> calendar = ConnectorUtils.parseDate(dateOrRevision)
				.map(dateTime -> GregorianCalendar.from(dateTime));
		Optional<Integer> result = calendar
				.map(date -> changeSetIdRetriever.apply(new DateVersionSpec(date)));

		if (calendar.isPresent()) {
			return result.orElse(null);
		}

		return Integer.parseInt(dateOrRevision);
	}

	/** Accesses the TFS server to determine the first change set inside the two given dates. */
	private Integer getFirstChangeSetId(DateVersionSpec from, DateVersionSpec to) {
		Changeset[] changeSets = versionControlClient
				.queryHistory(basePath, LatestVersionSpec.INSTANCE, 0, RecursionType.FULL, null,
						from, to, 1, false, false, false, true);
		if (changeSets != null && changeSets.length > 0) {
			return changeSets[0].getChangesetID();
		}

		// can return null if no changeset could be found inside the time period
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		try {
			// Failures to read the server URI only fall back to a plain description, so this
			// method never throws.
			return versionControlClient.getConnection().getBaseURI().toString() + "/" + basePath;
		} catch (Exception e) {
			logger.error(e);
			return "TFS Repository. Base Path: " + basePath;
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		try {
			Changeset changeset = versionControlClient.getChangeset(Integer.valueOf(revision.getRevision()),
					false, false, null, null);
			return createChangeSet(revision, changeset, parentRevisions);
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/** Creates a {@link RepositoryChangeSet} within the given revision. */
	private RepositoryChangeSet createChangeSet(CommitTreeRevision revision, Changeset changeSet,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException, StorageException {

		RepositoryChangeSet result = createRepositoryChangeSet(revision, changeSet);

		// Fetch the changes of the changeset including their merge source info.
		Change[] changes = versionControlClient.getChangesForChangeset(changeSet.getChangesetID(), false,
				Integer.MAX_VALUE, null, null, true);

		// If no files are included, we return null as the change set is empty
		ItemSpec[] itemSpecs = TFSUtils
				.extractItemSpecsFromChanges(changes, getBasePath(revision.getBranchName()));
		// A null result tells the caller that the changeset touched no files under this branch's
		// base path.
		if (itemSpecs.length == 0) {
			return null;
		}

		String oldBranch = revision.getBranchName();
		// Without a parent in the commit tree the previous changeset number stands in as the old
		// state, e.g. revision 57 is diffed against 56.
		Integer oldRevision = Integer.valueOf(revision.getRevision()) - 1;
		if (!parentRevisions.isEmpty()) {
			CommitTreeRevision parentRevision = parentRevisions.get(0);
			oldBranch = parentRevision.getBranchName();
			oldRevision = Integer.valueOf(parentRevision.getRevision());
		}

		// A first commit on a branch has a parent on another branch, so its file lists live under
		// different base paths and cannot be diffed; the change set keeps only its metadata.
		if (!revision.getBranchName().equals(oldBranch)) {
			// we don't add changes between different branches
			return result;
		}

		// Only existing files are listed at both revisions; whether each path is an add, edit or
		// delete comes from comparing the two lists.
		Set<String> oldItems = convertItemsToPaths(
				versionControlClient.getItems(itemSpecs, new ChangesetVersionSpec(oldRevision),
						DeletedState.NON_DELETED, ItemType.FILE),
				oldBranch);

		Set<String> newItems = convertItemsToPaths(
				versionControlClient.getItems(itemSpecs,
						new ChangesetVersionSpec(Integer.valueOf(revision.getRevision())),
						DeletedState.NON_DELETED, ItemType.FILE),
				revision.getBranchName());

		insertChangesIntoChangeSet(changes, result, oldItems, newItems, revision.getBranchName());

		return result;

	}

	/** Creates a commit from scratch with no changes. */
	private RepositoryChangeSet createRepositoryChangeSet(CommitTreeRevision revision,
			Changeset changeSet) {
		String message = getChangeSetMessage(changeSet);
		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
				changeSet.getDate().getTimeInMillis());
		// The last argument is always the start revision's timestamp, or -1 when no start revision
		// is set, not this changeset's timestamp.
		return new RepositoryChangeSet(revision.getRevision(), commit, changeSet.getOwner(), message,
				codePatternSupport, obtainTimestampForRevision(startRevision));
	}

	/**
	 * Constructs a commit message including work item information from a changeset.
	 */
	private String getChangeSetMessage(Changeset changeSet) {
		String message = changeSet.getComment();
		if (disableWorkItemAssociation) {
			return message;
		}

		WorkItem[] workItems;
		// Access to the work item client goes through a shared lock from TFSUtils.
		synchronized (TFSUtils.TFS_WORK_ITEM_CLIENT_LOCK) {
			workItems = changeSet.getWorkItems(teamProjectCollection.getWorkItemClient());
		}
		// A changeset with work items 12 and 40 gives "comment (WI#12, WI#40)".
		if (workItems.length > 0) {
			StringBuilder builder = new StringBuilder(" (");
			for (int i = 0; i < workItems.length; i++) {
				if (i != 0) {
					builder.append(", ");
				}
				builder.append(WORK_ITEM_REFERENCE_PREFIX + workItems[i].getID());
			}
			builder.append(")");
			message += builder.toString();
		}
		return message;
	}

	/**
	 * Inserts changes info the given {@link RepositoryChangeSet}.
	 */
	private void insertChangesIntoChangeSet(Change[] changes, RepositoryChangeSet result,
			Set<String> oldItems, Set<String> newItems, String branchName)
			throws RepositoryException, StorageException {
		// caching ignore case versions of item lists for better performance
		CaseInsensitiveStringSet caseInsensitiveOldItems = new CaseInsensitiveStringSet(oldItems);
		CaseInsensitiveStringSet caseInsensitiveNewItems = new CaseInsensitiveStringSet(newItems);

		Set<String> branches = listBranches();
		for (Change change : changes) {
			String serverItemPath = change.getItem().getServerItem();
			if (change.getItem().getItemType() == ItemType.FILE
					&& startsWithBasePath(serverItemPath, branchName)) {

				String path = stripBasePath(serverItemPath, branchName);
				ERepositoryChangeType changeType = TFSUtils.determineChangeType(path, caseInsensitiveOldItems,
						caseInsensitiveNewItems);

				if (changeType != null) {
					Pair<String, CommitDescriptor> originInfo = obtainOriginInfo(change, changeType, branches);

					// A path stored under a different case keeps that case, so one file does not
					// appear under two names.
					String casedPath = uniformPathCasingIndex.getCasedPath(path, changeType);
					result.addChange(casedPath, changeType, originInfo.getFirst(), originInfo.getSecond());

					// Only added paths are recorded in the casing index, so later lookups return
					// that case.
					if (changeType == ERepositoryChangeType.ADD) {
						uniformPathCasingIndex.addPath(casedPath);
					}
				}
			}
		}

		// This runs after the change loop so that paths already recorded are not recorded again as
		// deletes.
		checkForDeletes(result, oldItems, caseInsensitiveNewItems);
	}

	/** Ugly workaround to check for deleted items */
	private void checkForDeletes(RepositoryChangeSet result, Set<String> oldItems,
			CaseInsensitiveStringSet caseInsensitiveNewItems) throws RepositoryException {
		for (String oldItem : oldItems) {
			if (!caseInsensitiveNewItems.contains(oldItem)) {
				String casedPath = uniformPathCasingIndex.getCasedPath(oldItem, null);
				// A path already recorded in this change set keeps its change type and is not
				// changed to a delete.
				if (result.getChangeInfo(casedPath) == null) {
					result.addChange(casedPath, ERepositoryChangeType.DELETE);
				}
			}
		}
	}

	/** Returns true if given path starts with current base path. */
	private boolean startsWithBasePath(String path, String branchName) {
		return StringUtils.startsWithIgnoreCase(path, getBasePath(branchName));
	}

	/** Removes base path from the given path. */
	private String stripBasePath(String path, String branchName) {
		return StringUtils.stripPrefixIgnoreCase(path, getBasePath(branchName));
	}

	/**
	 * Looks through the merge sources of change and tries to determine origin paths
	 * for more accurate rename/move detection.
	 */
	private Pair<String, CommitDescriptor> obtainOriginInfo(Change change, ERepositoryChangeType changeType,
			Set<String> branches)
			throws RepositoryException {
		MergeSource[] mergeSources = change.getMergeSources();
		// detect rename only for add changes
		if (changeType == ERepositoryChangeType.ADD && mergeSources != null) {

			for (MergeSource mergeSource : mergeSources) {
				Pair<String, CommitDescriptor> origin = getOriginInfoFromMergeSource(mergeSource, branches);
				if (origin != null) {
					return origin;
				}
			}
		}

		// A shared pair of two nulls means no origin; callers read both fields and never change
		// it.
		return EMPTY_ORIGIN_INFO;
	}

	/**
	 * Checks if given merge source is a valid origin.
	 */
	private Pair<String, CommitDescriptor> getOriginInfoFromMergeSource(MergeSource mergeSource,
			Set<String> branches) throws RepositoryException {
		String mergeSourceBranchName = getBranchForMergeSource(branches, mergeSource);
		if (mergeSourceBranchName == null) {
			return null;
		}

		// Merges that include deleted items can report a source path outside the project, which
		// has no origin inside it.
		if (!startsWithBasePath(mergeSource.getServerItem(), mergeSourceBranchName)) {
			// this case occurs, if a merge is performed between branches and includes
			// a deleted item. this item could have a path that is outside of the
			// project (maybe a weird TFS behavior?).
			return null;
		}

		String originPath = stripBasePath(mergeSource.getServerItem(), mergeSourceBranchName);
		if (!isIncluded(originPath)) {
			return null;
		}

		// Each check costs a server call, so it runs only after the cheaper path checks have
		// passed.
		if (!isFile(mergeSource.getServerItem(), mergeSource.getVersionFrom())) {
			return null;
		}

		originPath = uniformPathCasingIndex.getCasedPath(originPath, null);
		return new Pair<>(originPath,
				new CommitDescriptor(mergeSourceBranchName,
						obtainTimestampForRevision(mergeSource.getVersionFrom())));
	}

	/** Checks that a given path in a revision is a file and no directory. */
	private boolean isFile(String itemPath, Integer revision) {
		try {
			Item item = versionControlClient.getItem(itemPath, new ChangesetVersionSpec(revision),
					DeletedState.NON_DELETED);
			return item != null && item.getItemType() == ItemType.FILE;
		} catch (Exception e) {
			logger.warn("Error checking type of item with path " + itemPath + ": " + e, e);
			return false;
		}
	}

	/** Checks if given merge source is included by the code and branch filters. */
	private boolean isIncludedMergeSource(MergeSource mergeSource, Set<String> branches) {
		String mergeSourceBranchName = getBranchForMergeSource(branches, mergeSource);
		if (mergeSourceBranchName == null) {
			return false;
		}

		// Unlike getOriginInfoFromMergeSource, merge parents must also pass the branch filter or
		// be the main branch.
		if (!isBranchNameIncludedOrMainBranch(mergeSourceBranchName)) {
			return false;
		}

		if (!startsWithBasePath(mergeSource.getServerItem(), mergeSourceBranchName)) {
			// this case occurs, if a merge is performed between branches and includes
			// a deleted item. this item could have a path that is outside of the
			// project (maybe a weird TFS behavior?).
			return false;
		}

		String originPath = stripBasePath(mergeSource.getServerItem(), mergeSourceBranchName);
		return isIncluded(originPath);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		String branchName = revision.getBranchName();
		try {
			Item[] items = versionControlClient
					.getItems(getBasePath(branchName), new ChangesetVersionSpec(Integer.valueOf(revision.getRevision())),
							RecursionType.FULL, DeletedState.NON_DELETED, ItemType.FILE, false)
					.getItems();
			Set<String> paths = new HashSet<>();

			// Every crawled path is recorded in the casing index with the case it is first seen
			// in, so later change sets use that case.
			for (String path : convertItemsToPaths(items, branchName)) {
				String casedPath = uniformPathCasingIndex.getCasedPath(path, ERepositoryChangeType.ADD);
				paths.add(casedPath);
				uniformPathCasingIndex.addPath(casedPath);
			}
			return paths;
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/** Converts array of {@link ItemSet}s into a set of paths. */
	private Set<String> convertItemsToPaths(ItemSet[] itemSets, String branchName) {
		Set<String> result = new HashSet<>();
		for (ItemSet itemSet : itemSets) {
			result.addAll(convertItemsToPaths(itemSet.getItems(), branchName));
		}
		return result;
	}

	/** Converts array of {@link Item}s into a set of paths. */
	private Set<String> convertItemsToPaths(Item[] items, String branchName) {
		Set<String> result = new LinkedHashSet<>();
		for (Item item : items) {
			if (startsWithBasePath(item.getServerItem(), branchName)) {
				String path = stripBasePath(item.getServerItem(), branchName);
				if (isIncluded(path)) {
					result.add(path);
				}
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return TFSUtils.getItemContent(versionControlClient, revision.getRevision(),
				getFullItemPath(path, revision.getBranchName()));
	}

	/** Converts the parameter path (relative path) to the tfs full path of an item. */
	private String getFullItemPath(String path, String branchName) {
		return getBasePath(branchName) + path;
	}

	/** Gives complete base path for a certain branch. */
	private String getBasePath(String branchName) {
		String result = basePath;

		if (this.branchingEnabled) {
			// With branching on, e.g. base "$/Proj/", branch "dev", suffix "src" give
			// "$/Proj/dev/src/".
			result += branchName + "/";
		}
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			result += branchPathSuffix + "/";
		}

		return result;
	}

	/** Obtain a timestamp for a revision from TFS. */
	private long obtainTimestampForRevision(Integer revision) {
		if (revision == null) {
			return -1;
		}
		// Timestamps are cached per instance because each lookup is a server call, and the same
		// merge sources and parents recur.
		if (revisionToTimestampCache.containsKey(revision)) {
			return revisionToTimestampCache.get(revision);
		}
		long timestamp = versionControlClient.getChangeset(revision, false, false, null, null).getDate()
				.getTimeInMillis();

		revisionToTimestampCache.put(revision, timestamp);
		return timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		TFSUtils.closeTeamProjectCollection(teamProjectCollection);
	}

	/** List all branches and the main branch */
	Set<String> listBranches() {
		if (!branchingEnabled) {
			// Without branching the single branch is always named MAIN_BRANCH_NAME, whatever the
			// configured main branch is.
			return Collections.singleton(MAIN_BRANCH_NAME);
		}

		PairList<String, BranchObject> branches = getBranches();
		return new HashSet<>(branches.extractFirstList());
	}

	/** {@inheritDoc} */
	@Override
	public String getMainBranchName() {
		if (!StringUtils.isEmpty(mainBranch)) {
			return mainBranch;
		}

		PairList<String, BranchObject> branches = getBranches();
		if (branches.isEmpty()) {
			return MAIN_BRANCH_NAME;
		}

		// One of the root directories inside branches must not have a parent branch.
		// That's the branch we need.
		for (int i = 0; i < branches.size(); i++) {
			ItemIdentifier parentBranch = branches.getSecond(i).getProperties().getParentBranch();
			if (parentBranch == null) {
				return branches.getFirst(i);
			}
		}

		logger.warn("No branch without parent found");
		return branches.getFirst(0);
	}

	/***
	 * Returns branch name for a given merge source.
	 */
	private String getBranchForMergeSource(Set<String> allBranches, MergeSource mergeSource) {
		for (String branch : allBranches) {
			// The prefix match is case sensitive and the set has no order, so when one branch path
			// is a prefix of another, either branch may be returned.
			if (mergeSource.getServerItem().startsWith(getBasePath(branch))) {
				return branch;
			}
		}
		return null;
	}

	/** Return all branches that fit as pair with their internal TFS branch object. */
	private PairList<String, BranchObject> getBranches() {
		if (!branchingEnabled) {
			return new PairList<>();
		}

		List<String> paths = new ArrayList<>();
		if (branchLookupPaths.isEmpty()) {
			// Without lookup paths, branches are searched directly below the base path; configured
			// lookup paths are appended to it.
			paths.add(basePath);
		} else {
			for (String branchLookupPath : branchLookupPaths) {
				paths.add(basePath + branchLookupPath);
			}
		}

		PairList<String, BranchObject> result = new PairList<>();
		for (String branchPath : paths) {
			addBranches(result, branchPath);
		}
		return result;
	}

	/** Adds all branches under the given branch path to {@code branches}. */
	private void addBranches(PairList<String, BranchObject> branches, String branchPath) {
		Item[] items = versionControlClient.getItems(branchPath, RecursionType.ONE_LEVEL).getItems();
		for (Item item : items) {
			// TODO figure out when there might be more than one branch object?
			BranchObject[] branchObjects = versionControlClient.queryBranchObjects(
					new ItemIdentifier(item.getServerItem()), RecursionType.ONE_LEVEL);
			for (BranchObject branchObject : branchObjects) {
				String itemPath = branchObject.getProperties().getRootItem().getItem();
				// Branches rooted outside the base path are skipped, and the branch name is the
				// root path after the base path is removed.
				if (itemPath.startsWith(basePath)) {
					String branchName = StringUtils.stripPrefix(itemPath, basePath);
					if (isBranchNameIncluded(branchName)) {
						branches.add(branchName, branchObject);
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		while (true) {

			Set<String> branches = listBranches();
			if (branches.isEmpty()) {
				throw new RepositoryException(
						"Could not find any matching branches. Did you provide the correct include patterns?");
			}

			Map<String, Integer> fromRevisions = determineFromRevisions(commitTree, branches);
			// Nothing newer than the latest changeset exists on the server, so this pass has
			// nothing to add.
			if (allBranchesAtRevision(fromRevisions, versionControlClient.getLatestChangesetID())) {
				// TODO this special handling is kind of a hack
				return;
			}

			Integer toRevision = determineToRevision(fromRevisions);
			// The target can sit below every from-revision when it is capped by the end revision,
			// so nothing is left in range.
			if (allBranchesAtRevision(fromRevisions, toRevision)) {
				return;
			}

			PairList<Integer, String> branchRevisions = getRevisions(branches, fromRevisions, toRevision);
			if (branchRevisions.isEmpty()) {
				// The loop repeats only when the chunk has no revisions on any branch.
				continue;
			}

			for (int i = 0; i < branchRevisions.size(); i++) {
				processRevision(commitTree, branches, branchRevisions.getSecond(i), branchRevisions.getFirst(i));
			}

			// Only one chunk is added per call; callers call again to move on.
			return;
		}
	}

	/** Returns true if all given revisions are beyond the given revision. */
	private static boolean allBranchesAtRevision(Map<String, Integer> revisions, Integer toRevision) {
		// From-revisions are last seen revision plus one, so a minimum above the target means
		// every branch has already been scanned up to it; an empty map never counts as finished.
		return !revisions.isEmpty() && MathUtils.min(revisions.values()) > toRevision;
	}

	/** Determine revisions for each branch from which to continue scanning. */
	private Map<String, Integer> determineFromRevisions(ICommitTree commitTree, Set<String> branches)
			throws RepositoryException {
		try {
			Map<String, Integer> fromRevisions = new HashMap<>();
			Map<String, String> latestContainedRevisionByBranch = commitTree.getLatestContainedRevisionByBranch();

			for (String branch : branches) {
				OptionalInt lastScanRevision = repositoryInfoIndex.getLastScanRevision(branch);
				// The order of preference is the last scan mark, then the commit tree's latest
				// revision, then the configured start, then 0; each continues just after what was
				// seen.
				if (lastScanRevision.isPresent()) {
					// If an incremental scan is running, use the last revision number of the
					// previous scan as a starting point to ensure that all revisions since
					// this last scan will be included when connecting commits in the
					// incremental scan
					fromRevisions.put(branch, lastScanRevision.getAsInt() + 1);
				} else if (latestContainedRevisionByBranch.containsKey(branch)) {
					// For a full scan start from the latest revision of the commitTree
					fromRevisions.put(branch,
							Integer.valueOf(latestContainedRevisionByBranch.get(branch)) + 1);
				} else if (startRevision != null) {
					// Use the configured start revision as starting point
					fromRevisions.put(branch, startRevision);
				} else {
					fromRevisions.put(branch, 0);
				}
			}

			return fromRevisions;
		} catch (StorageException e) {
			// TODO why do we catch this here?
			throw new RepositoryException(e);
		}
	}

	/** Depending on the fromRevisions on each branch choose the toRevision. */
	private Integer determineToRevision(Map<String, Integer> fromRevisions) {
		Integer toRevision = null;

		if (!fromRevisions.isEmpty()) {
			// Each pass covers at most REVISION_CHUNK_SIZE revisions past the furthest branch,
			// e.g. from-revisions {main=120, dev=450} give 1450, which is then capped by the
			// latest changeset and by a positive end revision.
			toRevision = (int) MathUtils.max(fromRevisions.values()) + REVISION_CHUNK_SIZE;
		} else {
			toRevision = REVISION_CHUNK_SIZE;
		}

		// The cap keeps the upper bound at the server's newest changeset, so a small repository
		// yields a range such as 120..300 rather than 120..1120.
		toRevision = Math.min(toRevision, versionControlClient.getLatestChangesetID());
		// An end revision of zero or below counts as unset and adds no further cap.
		if (endRevision != null && endRevision > 0) {
			toRevision = Math.min(toRevision, endRevision);
		}
		return toRevision;
	}

	/** Returns name of parent branch for a revision on a branch */
	private String getParentBranch(Integer revision, String branch) {
		BranchObject[] revBranches = versionControlClient
				.queryBranchObjects(new ItemIdentifier(getBasePath(branch), new ChangesetVersionSpec(revision), 0),
						RecursionType.ONE_LEVEL);

		if (revBranches.length <= 0 || revBranches[0].getProperties().getParentBranch() == null) {
			return null;
		}

		return StringUtils.stripPrefix(revBranches[0].getProperties().getParentBranch().getItem(), basePath);
	}

	/** Add node to the commit tree. */
	private void processRevision(ICommitTree commitTree, Set<String> branches, String branch, Integer revision) {
		CommitTreeRevision commitTreeRevision = new CommitTreeRevision(String.valueOf(revision), branch);
		commitTree.addNode(commitTreeRevision, obtainTimestampForRevision(revision),
				determineParentRevisions(commitTree, branches, branch, revision));
	}

	/** Returns a list of parent {@link CommitTreeRevision}s for a commit */
	private List<CommitTreeRevision> determineParentRevisions(ICommitTree commitTree, Set<String> branches,
			String branch, Integer revision) {
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();
		String predecessor = commitTree.getLatestContainedRevisionByBranch().get(branch);
		// A revision with no earlier node on its branch is that branch's first commit, so its
		// parent is the latest node of the parent branch at that revision.
		if (predecessor != null) {
			parentRevisions.add(new CommitTreeRevision(predecessor, branch));
			// Without branching the linear predecessor is the only parent and no merge lookup is
			// done.
			if (!branchingEnabled) {
				return parentRevisions;
			}

			Map<String, Integer> mergeRevisions = getMergeRevisions(branches, revision);
			for (String mergeBranch : mergeRevisions.keySet()) {
				if (mergeBranch.equals(branch)) {
					// TODO why would we want to add existing parent revision again for
					// merges with its own branch?? Is this handled by adding
					// the predecessor (prev) revision of itself there is
					// usually already a node in the commitTree without the
					// need of adding an extra node for a merge.
					continue;
				}
				parentRevisions.add(new CommitTreeRevision(String.valueOf(mergeRevisions.get(mergeBranch)), mergeBranch));
			}
		} else {
			String parentBranch = getParentBranch(revision, branch);
			if (parentBranch != null) {
				String parentRevision = commitTree.getLatestContainedRevisionByBranch().get(parentBranch);
				if (parentRevision != null) {
					parentRevisions.add(new CommitTreeRevision(parentRevision, parentBranch));
				}
			}
		}

		return parentRevisions;
	}

	/** Returns revisions that were merged into a revision. */
	private Map<String, Integer> getMergeRevisions(Set<String> branches, Integer revision) {
		// for each branch find the latest merge revision
		Map<Integer, String> mergeRevisionToBranch = new HashMap<>();

		// extract all merge sources from the changeset
		Change[] changes = versionControlClient.getChangesForChangeset(revision, false, Integer.MAX_VALUE, null, null,
				true);
		for (Change change : changes) {
			MergeSource[] mergeSources = change.getMergeSources();
			if (mergeSources != null) {
				collectMergeRevisions(branches, mergeRevisionToBranch, mergeSources);
			}
		}

		Map<String, Integer> branchToRevision = new HashMap<>();
		for (Integer mergeRevision : mergeRevisionToBranch.keySet()) {
			String mergeBranch = mergeRevisionToBranch.get(mergeRevision);

			// Each branch keeps its highest merged revision, so one merge counts as one parent
			// edge per source branch.
			if (!branchToRevision.containsKey(mergeBranch)
					|| mergeRevision > branchToRevision.get(mergeBranch)) {
				branchToRevision.put(mergeBranch, mergeRevision);
			}
		}

		return branchToRevision;
	}

	/** Collects merge revisions from the given merge sources. */
	private void collectMergeRevisions(Set<String> branches, Map<Integer, String> mergeRevs,
			MergeSource[] mergeSources) {
		for (MergeSource mergeSource : mergeSources) {
			int mergeRevision = mergeSource.getVersionFrom();
			// Merge sources naming the same revision are taken only once; the first included
			// branch wins.
			if (mergeRevs.containsKey(mergeRevision)) {
				continue;
			}
			if (!isIncludedMergeSource(mergeSource, branches)) {
				continue;
			}
			// Sources at or before the configured start revision are dropped, because they would
			// point at commits outside the scanned range.
			if ((startRevision == null) || (mergeRevision > startRevision)) {
				mergeRevs.put(mergeRevision, getBranchForMergeSource(branches, mergeSource));
			}
		}
	}

	/** Returns the revisions between from and to revisions, paired with their branches. */
	private PairList<Integer, String> getRevisions(Set<String> branches, Map<String, Integer> fromRevisions,
			Integer toRevision) throws RepositoryException {
		try {
			int latestChangesetID = versionControlClient.getLatestChangesetID();

			PairList<Integer, String> branchRevisions = new PairList<>();
			for (String branch : branches) {
				String path = getBasePath(branch);
				// The clamp keeps a from-revision past the newest changeset, e.g. lastScan + 1,
				// from reaching the range query.
				Integer fromRevision = Math.min(fromRevisions.get(branch), latestChangesetID);
				List<Integer> revisions = TFSUtils.getRevisionsBetween(versionControlClient, path, fromRevision,
						toRevision, Integer.MAX_VALUE);

				// Only the main branch can get the configured start revision added back.
				if (branch.equals(getMainBranchName())) {
					ensureStartRevisionContained(fromRevision, revisions);
				}

				for (Integer revision : revisions) {
					branchRevisions.add(revision, branch);
				}

				// The scan mark is stored per branch before the revisions are added to the tree;
				// after a failure in processRevision, the next run starts at toRevision + 1.
				repositoryInfoIndex.setLastScanRevision(branch, toRevision);
			}

			// Sorting by revision number makes changesets from all branches enter the tree in
			// server order, so each parent lookup sees the branches' earlier revisions.
			CollectionUtils.sortByFirst(branchRevisions);
			return branchRevisions;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Revision range is inclusive. However the TFS API query for revision range is
	 * not. This means, that the fromRevision was not added to the revision list and
	 * thus we add it manually. This is only done if the start revision was
	 * explicitly set by the user and contains a change set for the path $/.
	 */
	private void ensureStartRevisionContained(Integer fromRevision, List<Integer> revisions)
			throws RepositoryException {
		// The revision is added only when this branch starts exactly at a positive configured
		// start revision, not when it continues from an earlier scan.
		if (fromRevision == null || fromRevision <= 0 || !fromRevision.equals(startRevision)) {
			return;
		}

		// The only check is whether the list begins with the start revision.
		boolean found = !revisions.isEmpty() && revisions.get(0).equals(fromRevision);
		if (!found) {
			if (!TFSUtils
					.getRevisionsBetween(versionControlClient, "$/", fromRevision, fromRevision, 1).isEmpty()) {
				// This appends to the end of the list; the later sortByFirst puts it into order.
				revisions.add(fromRevision);
			}
		}
	}

}

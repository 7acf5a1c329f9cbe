package com.melnevo.index.repository.git;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.RefSpec;

public class GitRepositoryConnection extends RepositoryConnectionBase {

	/** Common prefix for all Git ref names. */
	private static final String GIT_REF = "refs/";

	/** Prefix for Git head ref names. */
	private static final String GIT_REF_HEADS = GIT_REF + "heads/";

	/** Prefix for Git remotes ref names. */
	private static final String GIT_REF_REMOTES = GIT_REF + "remotes/";

	/** Name used when assigning anonymous branch names. */
	private static final String ANONYMOUS_BRANCH_NAME = "_anonymous_";

	/** Credential provider. */
	private final CredentialsProvider credentials;

	/**
	 * The branch name that should be imported into the Melnevo repository.
	 * May be <code>null</code>. The <code>null</code> case is implicitly treated
	 * as "master".
	 *
	 * In particular, no "fall-back" branches are currently supported, e.g. try
	 * to import "develop" and in case this fails import "master".
	 */
	private final String branchName;

	/**
	 * Index used for storing / caching Git repository specific meta-information
	 * that need not be stored within the commit tree itself
	 */
	protected final GitRepositoryInfoIndex gitInfoIndex;

	/** The start timestamp. */
	protected final long startTimestamp;

	/** The end timestamp. */
	private final long endTimestamp;

	/** The project identifier */
	private final String projectId;

	/**
	 * The local directory of the workspace. If <code>null</code>, the default
	 * Melnevo workspace directory is applied
	 */
	private final String workingDirectory;

	/** Main repository. */
	protected final GitMainRepository repository;

	/** Use submodules of the main repository */
	private final boolean includeSubModules;

	/** The recursion depth of sub modules. */
	protected final int subModuleRecursionDepth;

	/** The logger. */
	protected final ILogger logger;

	public GitRepositoryConnection(String connectionIdentifier, IncludeExcludeAntPatternSupport codePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, URL repositoryUrl, String userName, String password,
			String branchName, String workingDirectory, String projectId, GitRepositoryInfoIndex gitInfoIndex,
			boolean includeSubModules, int subModuleRecursionDepth, ILogger logger) throws RepositoryException {
		super(connectionIdentifier, codePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport);

		credentials = GitUtils.createCredentialsProvider(userName, password);
		this.logger = logger;

		// An empty or null branch becomes "master", which then defines the main branch used for
		// ordering and label precedence.
		if (StringUtils.isEmpty(branchName)) {
			branchName = "master";
		}
		this.branchName = branchName;

		this.gitInfoIndex = gitInfoIndex;
		this.projectId = projectId;
		this.includeSubModules = includeSubModules;
		this.subModuleRecursionDepth = subModuleRecursionDepth;

		this.workingDirectory = computeWorkingDirectory(workingDirectory);
		repository = new GitMainRepository(this, repositoryUrl);

		// Missing start falls back to 1 and missing end to Long.MAX_VALUE, so without bounds no
		// commit is trimmed by date.
		startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 1);
		endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
	}

	/** Returns whether submodules will be crawled */
	public boolean includeSubModules() {
		return includeSubModules;
	}

	/** Returns the project id */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the working directory */
	public String getWorkingDirectory() {
		return workingDirectory;
	}

	/** Returns the creds */
	public CredentialsProvider getCredentials() {
		return credentials;
	}

	/** Returns the git repo (internal use only). */
	Repository getRepository() {
		return repository.getRepository();
	}

	/** Returns the timestamp from which on the history is traversed. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/**
	 * Returns the logger.
	 */
	public ILogger getLogger() {
		return logger;
	}

	protected Optional<Long> convertRevisionToTimestamp(String revision) {
		return repository.convertRevisionToTimestamp(revision);
	}

	/** Compute the working directory. */
	private static String computeWorkingDirectory(String workingDirectory) {
		if (StringUtils.isEmpty(workingDirectory)) {
			return FileSystemUtils.getWorkspaceDir().getAbsolutePath();
		}
		return workingDirectory;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	/** {@inheritDoc} */
	@Override
	public void expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		// Fetch must happen first so the commit graph, branch refs and rollback checks all see the
		// same repository state.
		repository.synchronize(getRefSpecs());

		try {
			Map<String, String> branchNamesByCommitName = gitInfoIndex.getBranchNamesByCommitName();

			PairList<String, String> branchesWithHeadCommit = extractBranchesWithHeadCommit();

			Map<String, GitCommitGraphNode> nodesByName = buildCommitGraph(branchNamesByCommitName);
			labelCommitsWithBranchNames(branchNamesByCommitName, nodesByName, branchesWithHeadCommit);
			processLabeledNodes(nodesByName);
			// Unlabeled heads and their unlabeled ancestors are removed before anonymous labeling,
			// so only unlabeled history reachable from labeled commits gets anonymous names.
			removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchNamesByCommitName);

			labelCommitsWithAnonymousBranchNames(nodesByName, branchNamesByCommitName);

			// Labels are persisted before date and branch filtering, so filtered commits keep
			// their names for later runs.
			gitInfoIndex.persistBranchNamesByCommitName(branchNamesByCommitName);

			filterGitTree(nodesByName);

			Set<String> existingCommits = checkIfRollbackNeededAndGetExistingCommits(commitTree, nodesByName);
			insertNewNodesIntoCommitTree(commitTree, nodesByName, existingCommits);

			if (includeSubModules) {
				repository.initAndSynchronizeSubModules(nodesByName.keySet(), subModuleRecursionDepth);
			}

		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Empty method that can be overridden in subclasses to process nodes after
	 * they have been labeled with branch names.
	 */
	protected void processLabeledNodes(Map<String, GitCommitGraphNode> nodesByName)
			throws RepositoryException, StorageException {
	}

	/**
	 * Returns refspecs to be used for fetch/pull operations. To be overridden
	 * by subclasses.
	 */
	protected Optional<RefSpec> getRefSpecs() {
		return Optional.empty();
	}

	/** Returns all commits of the Git repository as graph. */
	private Map<String, GitCommitGraphNode> buildCommitGraph(Map<String, String> branchNamesByCommitName)
			throws RepositoryException {
		Iterable<RevCommit> allCommits = repository.getAllCommits();
		Map<String, GitCommitGraphNode> nodesByName = new HashMap<>();
		for (RevCommit commit : allCommits) {
			GitCommitGraphNode node = new GitCommitGraphNode(commit);
			nodesByName.put(commit.getName(), node);
		}

		// Nodes are resolved in sorted order so parent links and stored branch names apply
		// deterministically.
		for (GitCommitGraphNode node : CollectionUtils.sort(nodesByName.values())) {
			node.resolve(nodesByName, branchNamesByCommitName);
		}
		return nodesByName;
	}

	/**
	 * Labels commits with the name of the branch they belong to. The HEAD
	 * commit of each branch is labeled by the branch name and all following
	 * commits in the corresponding branch without branch names are labeled as
	 * well. If a node is the common ancestor of two branches the branch name of
	 * the first processed branch is chosen.
	 */
	private void labelCommitsWithBranchNames(Map<String, String> branchNamesByCommitName,
			Map<String, GitCommitGraphNode> nodesByName, PairList<String, String> branchesWithHeadCommit) {

		// The reversed list is walked so that a head commit shared by several branches ends up
		// labeled with the branch that sorts first, which is the main branch when present, because
		// later writes overwrite earlier ones.
		processBranchesWithHeadCommit(branchesWithHeadCommit.reverse(), nodesByName, (name, node) -> {
			node.setBranchName(name);
			branchNamesByCommitName.put(node.getName(), name);
		});

		// Second pass walks ancestors in sorted order, main branch first, so a common ancestor
		// keeps the first branch that reaches it; the main branch may overwrite labels set by
		// other branches.
		processBranchesWithHeadCommit(branchesWithHeadCommit, nodesByName, (name, node) -> {
			node = getParentNodeWithBranch(node, name);
			while (shouldSetBranchName(node, name)) {
				node.setBranchName(name);
				branchNamesByCommitName.put(node.getName(), name);

				node = getParentNodeWithBranch(node, name);
			}
		});
	}

	/**
	 * Returns the parent with the same branch name. If such a parent does not
	 * exist the first parent in the list is returned.
	 */
	private static GitCommitGraphNode getParentNodeWithBranch(GitCommitGraphNode node, String branchName) {
		for (GitCommitGraphNode parent : node.getParents()) {
			if (branchName.equals(parent.getBranchName())) {
				return parent;
			}
		}
		return node.getFirstParent();
	}

	/**
	 * Returns <code>true</code> if the given node can be labeled with the input
	 * branch name.
	 */
	private boolean shouldSetBranchName(GitCommitGraphNode node, String branchName) {
		// The main branch is allowed to relabel already named nodes, so its whole first-parent
		// history carries its name; other branches stop at the first labeled ancestor.
		return node != null && (node.getBranchName() == null || branchName.equals(getMainBranchName()));
	}

	/**
	 * Executes a consumer on all branches with head commit.
	 */
	private static void processBranchesWithHeadCommit(PairList<String, String> branchesWithEndCommit,
			Map<String, GitCommitGraphNode> nodesByName, BiConsumer<String, GitCommitGraphNode> consumer) {
		for (int i = 0; i < branchesWithEndCommit.size(); i++) {
			String branchName = branchesWithEndCommit.getFirst(i);

			GitCommitGraphNode node = nodesByName.get(branchesWithEndCommit.getSecond(i));
			CCSMAssert.isNotNull(node,
					"Expected commit " + branchesWithEndCommit.getSecond(i) + " on branch " + branchName + " to exist.");
			consumer.accept(branchName, node);
		}
	}

	/**
	 * All HEAD and parent commits without branch names are removed from the git
	 * tree because otherwise they would be included with an empty branch name
	 * in the Melnevo tree (via {@link #filterGitTree}).
	 */
	private void removeAllHeadCommitsAndParentsWithoutBranchName(Map<String, GitCommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		List<GitCommitGraphNode> headNodes = CollectionUtils.filter(nodesByName.values(), node -> node.isHead());
		filterNodes(headNodes, nodesByName, node -> !node.hasBranchNameSet() && node.isHead(),
				GitCommitGraphNode::getParents,
				node -> branchNamesByCommitName.remove(node.getName()));
	}

	/**
	 * Extracts pairs of branch names and HEAD commits. The list is sorted with
	 * the main branch at the beginning.
	 */
	private PairList<String, String> extractBranchesWithHeadCommit() throws RepositoryException {
		PairList<String, String> branchesWithHeadCommit = new PairList<>();
		List<Ref> branches = repository.getAllBranches();

		for (Ref branch : branches) {
			// Symbolic refs are skipped.
			if (branch.isSymbolic()) {
				continue;
			}

			// Annotated tags or nested refs may point to another object; peeling repeats until no
			// further object is found or peeling no longer changes the id, yielding the commit
			// name.
			String referencedCommitName = branch.getTarget().getObjectId().getName();
			while (true) {
				branch = repository.getRepository().peel(branch);
				if (branch.getPeeledObjectId() == null) {
					break;
				}
				String newName = branch.getPeeledObjectId().getName();
				if (newName.equals(referencedCommitName)) {
					break;
				}
				referencedCommitName = newName;
			}

			branchesWithHeadCommit.add(determineBranchName(branch), referencedCommitName);
		}

		// Sorting puts the main branch at index 0, which the labeling passes rely on for
		// precedence; the rest follow in natural string order.
		CollectionUtils.sortByFirst(branchesWithHeadCommit, this::compareBranchNames);
		return branchesWithHeadCommit;
	}

	/** Determines the full branch name of a Git Ref. */
	private static String determineBranchName(Ref branch) {
		String name = branch.getName();
		if (name.startsWith(GIT_REF_HEADS)) {
			return StringUtils.stripPrefix(name, GIT_REF_HEADS);
		} else if (name.startsWith(GIT_REF_REMOTES)) {
			// Remote refs keep the remote name, e.g. "refs/remotes/origin/dev" becomes
			// "remotes/origin/dev", so they never collide with a local "dev".
			return StringUtils.stripPrefix(name, GIT_REF);
		}
		// Any other ref keeps only its last segment, e.g. "refs/x/feature" becomes "feature".
		return StringUtils.getLastPart(branch.getName(), '/');
	}

	/** Compares two branch names placing the main branch at the beginning. */
	private int compareBranchNames(String branch1, String branch2) {
		// The main branch compares lowest even against itself, so this comparator is not symmetric
		// for two equal main names; a duplicate main name would order arbitrarily.
		if (getMainBranchName().equals(branch1)) {
			return -1;
		}
		if (getMainBranchName().equals(branch2)) {
			return 1;
		}
		return branch1.compareTo(branch2);
	}

	/**
	 * Labels commits without branch name with auto generated anonymous branch
	 * names. Starting with the most recent unlabeled commit, all its unlabeled
	 * first-parent ancestors receive the same anonymous name.
	 */
	private static void labelCommitsWithAnonymousBranchNames(Map<String, GitCommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		Set<String> existingBranchNames = new HashSet<>(
				CollectionUtils.map(nodesByName.values(), GitCommitGraphNode::getBranchName));

		List<GitCommitGraphNode> nodesWithoutBranch = CollectionUtils.filter(nodesByName.values(),
				node -> node.getBranchName() == null);
		// Newest first, so each anonymous chain starts at the most recent unlabeled commit and
		// absorbs its older first-parent ancestors.
		Collections.sort(nodesWithoutBranch,
				Comparator.comparingLong(GitCommitGraphNode::getCommitTimestamp).reversed());

		int anonCounter = 1;
		for (GitCommitGraphNode node : nodesWithoutBranch) {
			if (node.getBranchName() != null) {
				// Already labeled while walking the parents of a later commit
				continue;
			}
			String branchName = null;
			// Counter keeps climbing past names already used by real or earlier anonymous
			// branches, e.g. if "_anonymous_1" exists the first new name is "_anonymous_2".
			while (branchName == null || existingBranchNames.contains(branchName)) {
				branchName = ANONYMOUS_BRANCH_NAME + anonCounter++;
			}

			// The walk stops at the first labeled ancestor, so one anonymous name never spreads
			// into an already named line.
			while (node != null && node.getBranchName() == null) {
				node.setBranchName(branchName);
				branchNamesByCommitName.put(node.getName(), branchName);
				node = node.getFirstParent();
			}
		}
	}

	/**
	 * Filters all nodes outside the date range and those whose branch is not
	 * included.
	 */
	private void filterGitTree(Map<String, GitCommitGraphNode> nodesByName) {
		List<GitCommitGraphNode> rootNodes = new ArrayList<>();
		List<GitCommitGraphNode> headNodes = new ArrayList<>();
		// Topological order lets excluded branch nodes be dropped before root and head lists are
		// collected.
		for (GitCommitGraphNode node : GitCommitGraphNode.topSort(nodesByName.values(), logger)) {
			if (!isBranchNameIncludedOrMainBranch(node.getBranchName())) {
				node.remove();
				nodesByName.remove(node.getName());
			} else if (node.isHead()) {
				headNodes.add(node);
			} else if (node.isRoot()) {
				rootNodes.add(node);
			}
		}

		// Old roots are peeled off forward and newer heads backward; each step re-checks isRoot or
		// isHead, so trimming stops at nodes that still have other connections.
		filterNodes(rootNodes, nodesByName, node -> node.getCommitTimestamp() < startTimestamp && node.isRoot(),
				GitCommitGraphNode::getSuccessors);
		filterNodes(headNodes, nodesByName, node -> node.getCommitTimestamp() > endTimestamp && node.isHead(),
				GitCommitGraphNode::getParents);
	}

	/**
	 * Removes all nodes which match the condition in the adjacent direction
	 * determined by the <code>adjacentNodeSupplier</code>.
	 */
	public void filterNodes(List<GitCommitGraphNode> baseNodes, Map<String, GitCommitGraphNode> nodesByName,
			Predicate<GitCommitGraphNode> filterCondition,
			Function<GitCommitGraphNode, List<GitCommitGraphNode>> adjacentNodeSupplier) {
		filterNodes(baseNodes, nodesByName, filterCondition, adjacentNodeSupplier, null);
	}

	/**
	 * Removes all nodes which match the condition in the adjacent direction
	 * determined by the <code>adjacentNodeSupplier</code>.
	 */
	public void filterNodes(List<GitCommitGraphNode> baseNodes, Map<String, GitCommitGraphNode> nodesByName,
			Predicate<GitCommitGraphNode> filterCondition,
			Function<GitCommitGraphNode, List<GitCommitGraphNode>> adjacentNodeSupplier,
			Consumer<GitCommitGraphNode> nodeAction) {
		Stack<GitCommitGraphNode> nodesToProcess = new Stack<>();
		nodesToProcess.addAll(baseNodes);
		while (!nodesToProcess.isEmpty()) {
			GitCommitGraphNode node = nodesToProcess.pop();
			if (filterCondition.test(node)) {
				// Neighbours are taken before remove so the graph links are still intact when they
				// are collected; a node pushed twice is only removed if it still matches.
				nodesToProcess.addAll(adjacentNodeSupplier.apply(node));
				node.remove();

				if (nodeAction != null) {
					nodeAction.accept(node);
				}
				nodesByName.remove(node.getName());
			}
		}
	}

	/**
	 * Returns the commit names of all already imported commits. If some already
	 * imported commit is no longer present in the repository or is inconsistent
	 * with it, an exception is thrown indicating the need for a rollback.
	 */
	private Set<String> checkIfRollbackNeededAndGetExistingCommits(ICommitTree commitTree,
			Map<String, GitCommitGraphNode> nodesByName) throws StorageException, RepositoryNeedsRollbackException {
		List<ICommitTreeNode> allCommitTreeNodes = commitTree.getAllNodes();

		Map<String, Long> rollbackTo = new HashMap<>();
		Set<String> existingCommits = new HashSet<>();

		for (ICommitTreeNode commitNode : allCommitTreeNodes) {
			String commitName = commitNode.getRevision().getRevision();
			existingCommits.add(commitName);
			if (!isConsistent(commitNode, nodesByName.get(commitName))) {
				// For each branch the rollback target is the earliest inconsistent commit, one
				// millisecond before its adjusted timestamp, so that commit itself is re-imported.
				rollbackTo.merge(commitNode.getRevision().getBranchName(),
						commitNode.getAdjustedTimestamp().getAsLong() - 1, Math::min);
			}
		}

		if (!rollbackTo.isEmpty()) {
			throw new RepositoryNeedsRollbackException(
					"Git structure was changed. Probably a force push/rebase has been done.", rollbackTo);
		}

		return existingCommits;
	}

	private boolean isConsistent(ICommitTreeNode commitNode, GitCommitGraphNode gitNode) {
		if (gitNode == null) {
			getLogger().warn("Encountered commit that is not present in the git repository any more: " + commitNode);
			return false;
		}

		// Branch names must match exactly; a node relabeled by the main branch pass counts as a
		// structural change and triggers rollback.
		if (!commitNode.getRevision().getBranchName().equals(gitNode.getBranchName())) {
			getLogger().warn("Branch name inconsistent between commit tree and git: " + commitNode.toString() + " Git: "
					+ gitNode.toString());
			return false;
		}

		if (gitNode.isVirtual()) {
			// Virtual nodes cannot be compared with the commit tree.
			return true;
		}

		List<String> commitParents = CollectionUtils.map(commitNode.getParentRevisions(),
				CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils.map(gitNode.getParents(), GitCommitGraphNode::getName);

		// Parent order matters, since the first parent drives branch labeling.
		boolean parentListsEqual = commitParents.equals(gitParents);
		if (!parentListsEqual) {
			getLogger().warn("Parent commits in commit tree do not match parents in git. Commit tree:" + commitParents
					+ " vs Git: " + gitParents);
		}
		return parentListsEqual;
	}

	/** Inserts the filtered git commits into the commit tree. */
	private void insertNewNodesIntoCommitTree(ICommitTree commitTree, Map<String, GitCommitGraphNode> nodesByName,
			Set<String> existingCommits) {
		// Topological order ensures parents are added before children.
		for (GitCommitGraphNode node : GitCommitGraphNode.topSort(nodesByName.values(), logger)) {
			if (!existingCommits.contains(node.getName())) {
				List<CommitTreeRevision> parentRevisions = CollectionUtils.map(node.getParents(),
						n -> new CommitTreeRevision(n.getName(), n.getBranchName()));
				commitTree.addNode(new CommitTreeRevision(node.getName(), node.getBranchName()),
						node.getCommitTimestamp(), parentRevisions, logger::warn);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		// Only the first parent is diffed, so a merge commit reports changes relative to its first
		// parent.
		CCSMAssert.isFalse(parentRevisions.isEmpty(), "Must always be called with at least one parent");

		RevCommit commit = repository.getCommit(revision.getRevision());
		long commitTimestamp = new GitCommitGraphNode(commit).getCommitTimestamp();
		RepositoryChangeSet changes = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), commitTimestamp), commit.getAuthorIdent().getName(),
				commit.getFullMessage(), codePatternSupport, startTimestamp);
		CommitTreeRevision parent = parentRevisions.get(0);

		repository.createChangeEntries(commit, repository.getCommit(parent.getRevision()), changes,
				parent.getBranchName(), "", subModuleRecursionDepth);

		return changes;
	}

	/**
	 * Determines the change type of a diff, considering only regular files. The
	 * Git mode is a 16 bit vector whose upper 4 bits give the file type, e.g.
	 * regular file: 1000, symbolic link: 1010, gitlink (submodule): 1110.
	 */
	public Optional<ChangeType> determineChangeType(DiffEntry diff) {
		// A file turning into a symlink or submodule counts as a delete, the reverse as an add; if
		// neither side is a regular file the diff is ignored.
		if (!isIncludedMode(diff.getNewMode())) {
			if (!isIncludedMode(diff.getOldMode())) {
				return Optional.empty();
			}
			return Optional.of(ChangeType.DELETE);
		}
		if (!isIncludedMode(diff.getOldMode())) {
			return Optional.of(ChangeType.ADD);
		}
		return Optional.of(diff.getChangeType());
	}

	/** Returns <code>true</code> if the file mode is a regular file. */
	public boolean isIncludedMode(FileMode mode) {
		return isIncludedMode(mode.getBits());
	}

	/** Returns <code>true</code> if the file mode is a regular file. */
	public boolean isIncludedMode(int rawModeBits) {
		// Masks the upper 4 type bits, e.g. 0100644 gives 0x8000 and passes, 0120000 (symlink)
		// gives 0xA000 and fails.
		return (rawModeBits & 0xF000) == 0x8000;
	}

	/** Crawls the file set of a given revision. */
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		return crawl(repository.getCommit(revision.getRevision()));
	}

	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		return repository.crawl(commit, subModuleRecursionDepth);
	}

	/** Returns the content of the specified file for the given revision. */
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return repository.getContent(path, revision.getRevision(), subModuleRecursionDepth, getLogger())
				.orElseThrow(() -> new RepositoryException(
						"File " + path + " not found for revision " + revision.getRevision()));
	}

	/** {@inheritDoc} */
	@Override
	public String getMainBranchName() {
		// The constructor already replaces empty names with "master", so the default here only
		// matters if the field is ever null.
		return StringUtils.defaultIfNull(branchName, "master");
	}

}

package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.RichCommitDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Retrieves changes from a repository.
 */
@ASolmeRioProcessor(description = "Retrieves changes from a repository.")
public class RepositoryChangeRetriever extends SolmeRioProcessorBase {

	/**
	 * The commit of the revision currently processed.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.", optional = true)
	public CommitDescriptor inputCommit;

	/** Repository log index. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "rw-index", description = "The repository log index.")
	public RepositoryLogIndex globalLogIndex;

	/**
	 * The index containing changes retrieved from the repository.
	 */
	@ASolmeRioFieldParameter(parameter = "repository-changes", attribute = "rw-index", description = "The index containing changes retrieved from the repository")
	public RepositoryChangeIndex localChangeIndex;

	/**
	 * Commit tree index. The finished commits are written to this index upon
	 * completion of the processor.
	 */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index", description = "The index containing the commit tree.")
	public CommitTreeIndex commitTreeIndex;

	/**
	 * The timestamp correction index.
	 */
	@ASolmeRioFieldParameter(parameter = "timestamp-corrections", attribute = "rw-index", description = "The timestamp correction index.")
	public TimestampCorrectionIndex timestampCorrectionIndex;

	/** Repository connection. */
	@ASolmeRioFieldParameter(parameter = "repository", attribute = "connection", description = "The repository connection", optional = true)
	public IRepositoryConnection repositoryConnection;

	/**
	 * Whether this is a hidden element connector (i.e. no analysis code).
	 */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value", description = "Whether this is a hidden element connector (i.e. no analysis code).")
	public boolean hiddenElementConnector;

	/** Whether this should keep empty commits. */
	@ASolmeRioFieldParameter(parameter = "keep-empty-commits", attribute = "value", optional = true, description = "Whether this should keep empty commits.")
	public boolean keepEmptyCommits = false;

	/** Rules for branch renaming. */
	private final PairList<Pattern, String> branchRenameRules = new PairList<>();

	/** Rules for author renaming. */
	private final PairList<Pattern, String> authorRenameRules = new PairList<>();

	/** Facade for commit tree access. */
	private BranchRenamingCommitTreeFacade branchRenamingFacade;

	/** Adds a pattern for branch renaming. */
	@ASolmeRioParameter(name = "branch-rename", description = "Pattern for branch renaming.")
	public void addBranchRenameRule(
			@ASolmeRioAttribute(name = "pattern", description = "The regex pattern") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The pattern replacement") String replacement)
					throws SolmeRioException {
		// An invalid regex fails here, when parameters are set, instead of during processing.
		branchRenameRules.add(CommonUtils.compilePattern(regex), replacement);
	}

	/** Adds a pattern for author renaming. */
	@ASolmeRioParameter(name = "author-rename", description = "Pattern for author renaming.")
	public void addAuthorRenameRule(
			@ASolmeRioAttribute(name = "pattern", description = "The regex pattern") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The pattern replacement") String replacement)
					throws SolmeRioException {
		authorRenameRules.add(CommonUtils.compilePattern(regex), replacement);
	}

	/** {@inheritDoc} */
	@Override
	public CommitDescriptor process() throws SolmeRioException {
		// Kept before any work because findAndProcessNextCommitNode sets inputCommit to null after
		// an empty node, while every reset must target the commit this run was called with.
		CommitDescriptor originalInputCommit = inputCommit;

		if (repositoryConnection == null) {
			resetCommitTree(originalInputCommit);
			getLogger().error(
					"Repository connection not available (probably a problem during initialization). Resetting commit tree commit "
							+ originalInputCommit);
			return null;
		}

		try {
			branchRenamingFacade = new BranchRenamingCommitTreeFacade(getLogger(), branchRenameRules, commitTreeIndex);

			// The lambda cannot throw checked exceptions, so any failure while reading the main
			// branch name is rethrown unchecked and leaves this method unchanged.
			branchRenamingFacade.setMainBranchNameIfUnset(() -> {
				try {
					return repositoryConnection.getMainBranchName();
				} catch (Throwable e) {
					throw sneakyThrow(e);
				}
			});
			return findAndProcessNextCommitNode();
		} catch (RepositoryNeedsRollbackException e) {
			getLogger().warn(e.getMessage() + " Rollback requested to:\n" + e.getRollbackToAsSchedulingHints());
			resetCommitTree(originalInputCommit);
			return new RollbackRequestedCommitDescriptor(e.getRollbackToAsSchedulingHints());
		} catch (RepositoryException e) {
			// Logs with stack trace, so we can find out what's wrong
			resetCommitTree(originalInputCommit);
			getLogger().error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Resets the commit tree in {@link #commitTreeIndex} to the original input
	 * commit descriptor. Usually called when the retriever could not be executed
	 * at all.
	 */
	private void resetCommitTree(CommitDescriptor originalInputCommit) throws StorageException {
		resetCommitTree(originalInputCommit, commitTreeIndex, getLogger());
	}

	/**
	 * Resets a commit tree to the original input commit descriptor. Usually
	 * called when the retriever could not be executed at all.
	 */
	public static void resetCommitTree(CommitDescriptor originalInputCommit, CommitTreeIndex commitTreeIndex,
			ILogger logger) throws StorageException {
		if (originalInputCommit == null) {
			// this is the initial repository crawler run. There is no commit tree
			return;
		}

		CommitTree commitTree = commitTreeIndex.loadTree();
		if (commitTree.hasScheduledAdjustedCommit(originalInputCommit)) {
			try {
				CommitTreeNode scheduledNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(originalInputCommit,
						logger);

				if (scheduledNode != null) {
					scheduledNode.setState(ECommitTreeNodeState.UNPROCESSED);
				}
			} catch (RepositoryNeedsRollbackException e) {
				logger.error("Error during resetting commit tree to " + originalInputCommit + ": " + e.getMessage(), e);
			}
		}
		commitTree.persist();
	}

	/**
	 * Finds the next commit node with changes, processes it and returns the
	 * resulting commit. Nodes without changes are skipped.
	 */
	private RichCommitDescriptor findAndProcessNextCommitNode() throws RepositoryException, StorageException {
		// Loops until a node with changes is found or none remain. Each empty node is marked EMPTY
		// and skipped, so a long run of empty commits is handled in one call.
		while (true) {
			// crawl and adjust timestamps if no next changes are retrieved
			CommitTreeNode commitTreeNode = extractNextCommitTreeNode(branchRenamingFacade, inputCommit,
					repositoryConnection::expandCommitTree, timestampCorrectionIndex,
					repositoryConnection.getConnectionIdentifier(), getLogger());

			// all done, no more commits to crawl
			if (commitTreeNode == null) {
				// persist auto-renames
				branchRenamingFacade.persist();
				return null;
			}

			if (processAndStoreCommit(commitTreeNode)) {
				return extractResultCommitAndPersist(commitTreeNode, branchRenamingFacade, timestampCorrectionIndex,
						repositoryConnection.getConnectionIdentifier(), repositoryConnection::expandCommitTree,
						getLogger());
			}

			// processAndStoreCommit found no changes to commit
			inputCommit = null;
		}
	}

	/**
	 * Extracts the next {@link CommitTreeNode} to process, from either the given
	 * input commit or selects any unscheduled node in the
	 * {@link ICommitTree}.
	 */
	public static <X extends Exception> CommitTreeNode extractNextCommitTreeNode(
			IChangeRetrieverCommitTree commitTree, CommitDescriptor inputCommit,
			CollectionUtils.ConsumerWithException<ICommitTree, X> expandCommitTree,
			TimestampCorrectionIndex timestampCorrectionIndex, String connectionIdentifier, ILogger logger)
					throws X, StorageException, RepositoryNeedsRollbackException {
		CommitTreeNode commitTreeNode = null;

		if (inputCommit != null) {
			commitTreeNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(inputCommit, logger);
		}

		// The tree is expanded from the repository only when neither the input commit nor the
		// loaded tree gives a node. New nodes get adjusted timestamps before any of them can be
		// scheduled.
		if (commitTreeNode == null) {
			commitTreeNode = commitTree.getNextSchedulableNode();
			if (commitTreeNode == null) {
				expandCommitTree.accept(commitTree);
				adjustTimestamps(commitTree.getLoadedUnprocessedNodes(), timestampCorrectionIndex,
						connectionIdentifier);
				commitTreeNode = commitTree.getNextSchedulableNode();
			}
		}
		return commitTreeNode;
	}

	/**
	 * Extracts schedulables commits and then persists the commit tree.
	 */
	public static <X extends Exception> RichCommitDescriptor extractResultCommitAndPersist(CommitTreeNode commitTreeNode,
			IChangeRetrieverCommitTree commitTree, TimestampCorrectionIndex timestampCorrectionIndex,
			String connectionIdentifier, CollectionUtils.ConsumerWithException<ICommitTree, X> expandCommitTree,
			ILogger logger) throws StorageException, X {
		List<CommitDescriptor> schedulingHints = commitTree.getAndUpdateSchedulableCommits();

		// crawl and adjust timestamps if no next changes are retrieved
		if (schedulingHints.isEmpty() && !commitTree.hasScheduledNodes()) {
			expandCommitTree.accept(commitTree);
			adjustTimestamps(commitTree.getLoadedUnprocessedNodes(), timestampCorrectionIndex, connectionIdentifier);
			schedulingHints = commitTree.getAndUpdateSchedulableCommits();
		}

		List<CommitDescriptor> parentCommits = CollectionUtils.map(commitTreeNode.getNonEmptyParents(logger),
				CommitTreeNode::getAdjustedCommitDescriptor);
		// An injected parent is added after the real non-empty parents, so it is the last entry in
		// the parent list.
		if (commitTreeNode.getInjectedParent() != null) {
			parentCommits.add(commitTreeNode.getInjectedParent());
		}

		// Changes in repository itself have been completed, so we can now commit the
		// changes in the commit tree
		commitTree.persist();

		RichCommitDescriptor resultCommit = new RichCommitDescriptor(commitTreeNode.getAdjustedCommitDescriptor(),
				parentCommits, schedulingHints);
		validateCommit(resultCommit);
		return resultCommit;
	}

	/**
	 * Performs cheap assertions to prevent bad commits from entering the
	 * repository.
	 */
	private static void validateCommit(RichCommitDescriptor commit) {
		for (CommitDescriptor parent : commit.getParentCommits()) {
			CCSMAssert.isFalse(parent.equals(commit), "Commit may not be its own parent!");
		}
	}

	/**
	 * Stores an adjusted timestamp for all given nodes.
	 * 
	 * If a commit tree node already has an adjusted timestamp, the existing
	 * timestamp is kept. Otherwise the timestamp will be adjusted as follows:
	 * <ul>
	 * <li>Commits without parents get their original timestamp.
	 * <li>The timestamps of other commits are adjusted so that they occur after
	 * their parent commits in the Commit Tree.
	 * <li>The timestamps are adjusted so that there are no duplicate timestamps per
	 * branch (necessary because a Commit Descriptor of a commit consists of the
	 * branch and the timestamp)
	 * </ul>
	 */
	public static void adjustTimestamps(List<CommitTreeNode> nodes, TimestampCorrectionIndex timestampCorrectionIndex,
			String connectionIdentifier) throws StorageException {
		for (CommitTreeNode node : nodes) {
			ensureTimestampAdjusted(node, timestampCorrectionIndex, connectionIdentifier);
		}
	}

	/**
	 * Stores an adjusted timestamp for the given node, while also ensuring that its
	 * dependencies in the commit tree ({@link CommitTreeNode#getParents() parents})
	 * also have an adjusted timestamp.
	 */
	private static void ensureTimestampAdjusted(CommitTreeNode node, TimestampCorrectionIndex timestampCorrectionIndex,
			String connectionIdentifier) throws StorageException {
		if (node.getAdjustedTimestamp().isPresent()) {
			return;
		}
		// Walks parents depth first with an explicit stack, so deep histories cannot overflow the
		// call stack. A node is adjusted only after all its parents have been adjusted.
		Stack<CommitTreeNode> nodesToAdjust = new Stack<CommitTreeNode>();
		nodesToAdjust.push(node);
		// Uses identity, not equals. A node found again while it is still on the stack means the
		// parent links form a cycle.
		Set<CommitTreeNode> nodesInStack = new IdentityHashSet<>();
		nodesInStack.add(node);

		while (!nodesToAdjust.isEmpty()) {
			CommitTreeNode current = nodesToAdjust.peek();
			Optional<CommitTreeNode> unadjustedParent = current.getParents().stream()
					.filter(parent -> !parent.getAdjustedTimestamp().isPresent()).findAny();
			if (unadjustedParent.isPresent()) {
				nodesToAdjust.push(unadjustedParent.get());
				// The node is pushed before the check, so the reported path ends with the repeated
				// node.
				if (!nodesInStack.add(unadjustedParent.get())) {
					throwLoopDetected(nodesToAdjust, current);
				}
			} else {
				nodesInStack.remove(current);
				nodesToAdjust.pop();
				calculateAdjustedTimestamp(current, timestampCorrectionIndex, connectionIdentifier);
			}
		}
	}

	/**
	 * Throws an {@link AssertionError} when a loop was detected during traversal of
	 * the commit tree. This should never happen and must not occur.
	 */
	private static void throwLoopDetected(Stack<CommitTreeNode> nodesToAdjust, CommitTreeNode current)
			throws AssertionError {
		throw new AssertionError(
				"Loop detected in commit tree along the following path: " + CollectionUtils.map(nodesToAdjust,
						CommitTreeNode::getRevision) + " with parents for " + current.getRevision() + ": "
						+ current.getParentRevisions());
	}

	/** Calculates an adjusted timestamp for the given node. */
	private static void calculateAdjustedTimestamp(CommitTreeNode node,
			TimestampCorrectionIndex timestampCorrectionIndex, String connectionIdentifier) throws StorageException {
		if (node.getAdjustedTimestamp().isPresent()) {
			return;
		}
		long adjustedTimestamp = node.getOriginalTimestamp();
		// max must always be computed from all parents to account for multiple
		// roots
		// note that for nodes without parents, this is just 0, without side
		// effects
		long maxParentTimestamp = node.getParents().stream().mapToLong(parent -> parent.getAdjustedTimestamp().getAsLong())
				.max().orElse(0);
		adjustedTimestamp = Math.max(adjustedTimestamp, maxParentTimestamp + 1);

		// The index may move the value further so that it is unique per branch and connection,
		// because branch plus timestamp identifies a commit.
		node.setAdjustedTimestamp(timestampCorrectionIndex.obtainUniqueTimestamp(adjustedTimestamp,
				node.getRevision().getBranchName(), connectionIdentifier));
	}

	/**
	 * Processes the given node.
	 * 
	 * @param commitTreeNode
	 *            The node to process.
	 * @return <code>true</code> if changes were found at this commit and it
	 *         contained files that we are interested in, <code>false</code> if
	 *         changes were filtered out.
	 */
	private boolean processAndStoreCommit(CommitTreeNode commitTreeNode) throws StorageException, RepositoryException {
		boolean hadChanges;
		// A node without parents has no diff base, so every path in it is imported as an ADD.
		if (!commitTreeNode.hasParents()) {
			hadChanges = crawlRootCommit(commitTreeNode);
		} else {
			hadChanges = processChanges(commitTreeNode);
		}

		if (hadChanges) {
			commitTreeNode.setState(ECommitTreeNodeState.PROCESSED);
		} else {
			commitTreeNode.setState(ECommitTreeNodeState.EMPTY);
		}

		return hadChanges;
	}

	/** Perform a full crawl at the root commit. */
	private boolean crawlRootCommit(CommitTreeNode commitTreeNode) throws StorageException, RepositoryException {
		CommitTreeRevision revision = commitTreeNode.getRevision();
		getLogger().info("Performing full crawl on revision " + revision + " in repository "
				+ repositoryConnection.getConnectionIdentifier());

		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
				commitTreeNode.getAdjustedTimestamp().getAsLong());

		Set<String> paths = repositoryConnection.crawl(branchRenamingFacade.unrenameBranch(revision));
		// An empty crawl marks the root EMPTY, and nothing is written to either index.
		boolean hadChanges = !paths.isEmpty();
		if (hadChanges) {
			// The set removes duplicate entries before they are handed to the index as a list.
			Set<RepositoryChangeEntry> entries = new HashSet<>();
			for (String path : paths) {
				RepositoryChangeEntry entry = new RepositoryChangeEntry(path, revision.getRevision(),
						ERepositoryChangeType.ADD, commit, null, null);
				entries.add(entry);
			}
			localChangeIndex.addChangedFiles(new ArrayList<>(entries));

			// an artificial log message and author are used for the import
			globalLogIndex.setEntry(new RepositoryLogEntry(revision.getRevision(), commit,
					prefixCommitMessage("Melnevo import"), "Melnevo import", paths.size(), 0, 0,
					repositoryConnection.getConnectionIdentifier()));
		}
		return hadChanges;
	}

	/** Processes changes at the given commit. */
	private boolean processChanges(CommitTreeNode commitTreeNode) throws RepositoryException, StorageException {
		CommitTreeRevision revision = commitTreeNode.getRevision();

		getLogger().info("Scanning for changes at revision " + revision + " in "
				+ repositoryConnection.getLocationDescription());

		List<CommitTreeRevision> unrenamedParents = new ArrayList<>();
		for (CommitTreeRevision parent : commitTreeNode.getParentRevisions()) {
			unrenamedParents.add(branchRenamingFacade.unrenameBranch(parent));
		}

		RepositoryChangeSet changeSet = repositoryConnection
				.getChangeSet(branchRenamingFacade.unrenameBranch(revision), unrenamedParents);

		// A null change set is always treated as empty. An empty set is kept only when
		// keepEmptyCommits is true.
		if (changeSet == null || (changeSet.isEmpty() && !keepEmptyCommits)) {

			return false;
		}

		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
				commitTreeNode.getAdjustedTimestamp().getAsLong());

		// The branch and adjusted timestamp replace the connection's descriptor, so entries and
		// the log match the commit tree.
		changeSet.setCommit(commit);

		List<RepositoryChangeEntry> entries = new ArrayList<>();
		for (String path : changeSet.getChangePaths()) {
			RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path);

			RepositoryChangeEntry entry = new RepositoryChangeEntry(path,
					revision.getRevision(), commit, changeInfo);
			entries.add(entry);
		}
		localChangeIndex.addChangedFiles(entries);

		RepositoryLogEntry logEntry = changeSet.asRepositoryLogEntry(repositoryConnection.getConnectionIdentifier());
		logEntry.setMessage(prefixCommitMessage(logEntry.getMessage()));
		logEntry.setCommit(commit);
		// All author rules are applied in the order they were added, so later rules see the output
		// of earlier ones.
		String author = StringUtils.applyAllReplacements(logEntry.getAuthor(), authorRenameRules);
		logEntry.setAuthor(author);
		globalLogIndex.setEntry(logEntry);

		return true;
	}

	/**
	 * Adds a prefix to the commit message (for hidden element connectors only).
	 */
	private String prefixCommitMessage(String commitMessage) {
		if (hiddenElementConnector) {
			return "[Hidden Import] " + commitMessage;
		}
		return commitMessage;
	}

	/** Rethrows the given throwable without requiring it to be declared. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

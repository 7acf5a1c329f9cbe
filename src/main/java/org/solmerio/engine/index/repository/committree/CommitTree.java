/*
 * Keeps the state of a commit graph whose nodes live in a CommitTreeIndex and are loaded lazily
 * into a cache. The serialized fields hold only bookkeeping: known branches, the latest revision
 * added per branch, unprocessed revisions, and scheduled revisions keyed by adjusted commit
 * descriptor. Nodes report state changes through updateState, which keeps those sets in step and
 * marks the nodes dirty. persist writes the dirty nodes and then the tree itself. performRollback
 * deletes nodes newer than per-branch timestamps together with their descendants, and remembers
 * deleted scheduled commits so that a later lookup of one returns null instead of forcing another
 * rollback.
 */
package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Commit tree that tracks the state of its nodes and loads them lazily from
 * the commit tree index.
 */
public class CommitTree implements IChangeRetrieverCommitTree, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	
	/**
	 * Null until setMainBranchNameIfUnset first runs; this class never changes it afterwards.
	 */
	private String mainBranchName;

	
	/**
	 * Branches that have at least one node; after a rollback it is rebuilt from the surviving
	 * nodes.
	 */
	private final Set<String> knownBranchNames = new HashSet<>();

	
	/**
	 * Revisions of nodes in the UNPROCESSED state, kept by updateState so that scheduling does not
	 * need to load every node.
	 */
	private final Set<CommitTreeRevision> unprocessedRevisions = new HashSet<>();

	
	/**
	 * Branch name to the revision id of the node most recently added on that branch, which follows
	 * insertion order rather than timestamps.
	 */
	private final Map<String, String> latestContainedRevisionByBranch = new HashMap<>();

	
	/**
	 * Adjusted commit descriptor of each SCHEDULED node to its revision, kept by updateState.
	 */
	private final Map<CommitDescriptor, CommitTreeRevision> scheduledRevisionByAdjustedCommit = new HashMap<>();

	
	/**
	 * Descriptors of scheduled nodes removed by a rollback;
	 * findScheduledNodeByAdjustedCommitDescriptor consumes each entry on its first lookup.
	 */
	private final Set<CommitDescriptor> deletedScheduledAdjustedCommitDescriptors = new HashSet<>();

	
	private transient CommitTreeIndex commitTreeIndex;

	
	/**
	 * Cache of nodes by revision; it starts empty again after deserialization.
	 */
	private transient Map<CommitTreeRevision, CommitTreeNode> loadedNodes;

	
	/**
	 * Identity-based, so nodes are tracked by instance rather than by equals.
	 */
	private transient Set<CommitTreeNode> dirtyNodes;

	
	CommitTree(CommitTreeIndex commitTreeIndex) {
		initAfterDeserialization(commitTreeIndex);
	}

	
	/**
	 * Must run after deserialization and before any other call, because the transient fields are
	 * null until it does.
	 */
	void initAfterDeserialization(CommitTreeIndex commitTreeIndex) {
		this.commitTreeIndex = commitTreeIndex;
		this.loadedNodes = new HashMap<>();
		this.dirtyNodes = new IdentityHashSet<>();
	}

	
	/**
	 * Cached nodes come first and freshly loaded ones after them, so the result order can differ
	 * from the input order.
	 */
	List<CommitTreeNode> resolveNodes(Collection<CommitTreeRevision> revisions) throws StorageException {
		List<CommitTreeNode> nodes = new ArrayList<>();
		List<CommitTreeRevision> toBeLoaded = new ArrayList<>();

		for (CommitTreeRevision revision : revisions) {
			CommitTreeNode node = loadedNodes.get(revision);
			if (node != null) {
				nodes.add(node);
			} else {
				toBeLoaded.add(revision);
			}
		}

		for (CommitTreeNode node : commitTreeIndex.getNodes(toBeLoaded)) {
			// A revision that the bookkeeping knows but the index cannot return is treated as
			// corrupt storage.
			if (node == null) {
				throw new StorageException("Missing node encountered while loading from revision!");
			}
			// Every node entering the cache is adopted by this tree first, as in loadNode,
			// getAllNodesInternal and addNode.
			node.adopt(this);
			loadedNodes.put(node.getRevision(), node);
			nodes.add(node);
		}

		return nodes;

	}

	@Override
	public boolean nodeExists(CommitTreeRevision revision) throws StorageException {
		return resolveNode(revision) != null;
	}

	
	/**
	 * Returns null when the revision is neither cached nor stored; nodeExists relies on this.
	 */
	CommitTreeNode resolveNode(CommitTreeRevision revision) throws StorageException {
		CommitTreeNode node = loadedNodes.get(revision);
		if (node == null) {
			node = loadNode(revision);
		}
		return node;
	}

	
	private CommitTreeNode loadNode(CommitTreeRevision revision) throws StorageException {
		CommitTreeNode node = commitTreeIndex.getNode(revision);
		if (node == null) {
			return null;
		}
		node.adopt(this);
		loadedNodes.put(node.getRevision(), node);
		return node;
	}

	@Override
	public String getMainBranchName() {
		return mainBranchName;
	}

	@Override
	public void setMainBranchNameIfUnset(IFactory<String, RepositoryException> mainBranchNameFactory)
			throws RepositoryException {
		if (mainBranchName == null) {
			mainBranchName = mainBranchNameFactory.create();
		}
	}

	/**
	 * @throws RepositoryNeedsRollbackException if no scheduled node is known for
	 *                                          the given commit. The rollback goes
	 *                                          to just before the commit on its
	 *                                          branch.
	 */
	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit, ILogger logger)
			throws StorageException, RepositoryNeedsRollbackException {
		// Both lookups run before any branching, so the deleted marker is consumed even when a
		// revision is found.
		CommitTreeRevision revision = scheduledRevisionByAdjustedCommit.get(commit);
		boolean contained = deletedScheduledAdjustedCommitDescriptors.remove(commit);

		if (revision == null) {
			if (contained) {
				// The scheduled node of this commit was deleted by a rollback.
				return null;
			}

			// This scan only feeds the log message, and getAllNodesInternal may persist dirty
			// nodes first.
			Optional<CommitTreeNode> missingNode = getAllNodesInternal().stream()
					.filter(node -> node.getAdjustedTimestamp().isPresent() && node.getAdjustedCommitDescriptor().equals(commit))
					.findFirst();
			if (missingNode.isPresent()) {
				logger.error("Did not find scheduled revision for commit " + commit + ", but found node in state "
						+ missingNode.get().getState());
			} else {
				logger.error("Did not find scheduled revision for commit " + commit + " and also no dangling node!");
			}
			Map<String, Long> rollbackTo = new HashMap<>();
			// Rolls back to one unit before the commit on its branch, for example commit (main,
			// 1000) gives {main=999}.
			rollbackTo.put(commit.getBranchName(), commit.getTimestamp() - 1);

			throw new RepositoryNeedsRollbackException("Rolling back before " + commit, rollbackTo);
		}

		CommitTreeNode node = resolveNode(revision);
		return node;
	}

	@Override
	public CommitTreeNode getNextSchedulableNode() throws StorageException {
		// HashSet order decides which node is returned when several are schedulable.
		for (CommitTreeRevision revision : unprocessedRevisions) {
			CommitTreeNode node = resolveNode(revision);
			CCSMAssert.isNotNull(node, "Encountered missing node for revision " + revision);

			if (node.isSchedulable()) {
				return node;
			}
		}

		return null;
	}

	@Override
	public boolean hasScheduledNodes() {
		return !scheduledRevisionByAdjustedCommit.isEmpty();
	}

	@Override
	public List<CommitTreeNode> getLoadedUnprocessedNodes() {
		// Only considers cached nodes, not nodes that are stored but not yet loaded.
		return CollectionUtils.filter(loadedNodes.values(), node -> node.getState() == ECommitTreeNodeState.UNPROCESSED);
	}

	@Override
	public List<CommitDescriptor> getAndUpdateSchedulableCommits() throws StorageException {
		List<CommitDescriptor> commits = new ArrayList<>();

		// Iterates over the list that resolveNodes builds rather than over unprocessedRevisions
		// itself.
		for (CommitTreeNode node : resolveNodes(unprocessedRevisions)) {
			if (node.isSchedulable()) {
				node.setState(ECommitTreeNodeState.SCHEDULED);
				commits.add(node.getAdjustedCommitDescriptor());
			}
		}

		return commits;
	}

	
	void setDirty(CommitTreeNode node) {
		dirtyNodes.add(node);
	}

	@Override
	public void persist() throws StorageException {
		// Nodes are written before the tree, and the dirty set is cleared only after both calls
		// succeed, so a failure leaves the nodes to be written again.
		commitTreeIndex.setNodes(dirtyNodes);
		commitTreeIndex.storeTree(this);
		dirtyNodes.clear();
	}

	
	/**
	 * oldState is null for a brand-new node, as in addNode. A scheduled entry is removed by the
	 * node's current adjusted descriptor, so that descriptor must still match the one used when
	 * the entry was put.
	 */
	void updateState(CommitTreeNode node, ECommitTreeNodeState oldState, ECommitTreeNodeState newState) {
		if (oldState != null) {
			switch (oldState) {
			case UNPROCESSED:
				unprocessedRevisions.remove(node.getRevision());
				break;
			case SCHEDULED:
				scheduledRevisionByAdjustedCommit.remove(node.getAdjustedCommitDescriptor());
				break;
			default:
				// Nothing to do
			}
		}

		switch (newState) {
		case UNPROCESSED:
			unprocessedRevisions.add(node.getRevision());
			break;
		case SCHEDULED:
			scheduledRevisionByAdjustedCommit.put(node.getAdjustedCommitDescriptor(), node.getRevision());
			break;
		default:
			// Nothing to do
		}

		setDirty(node);
	}

	
	public UnmodifiableSet<String> getKnownBranchNames() {
		return CollectionUtils.asUnmodifiable(knownBranchNames);
	}

	
	private List<CommitTreeNode> getAllNodesInternal() throws StorageException {
		// Changes are written first so the index returns current versions; the freshly loaded
		// instances then replace the cached ones.
		if (!dirtyNodes.isEmpty()) {
			// We can only load the nodes, if all changes were flushed to the tree or nodes.
			persist();
		}

		List<CommitTreeNode> nodes = new ArrayList<>();
		for (CommitTreeNode node : commitTreeIndex.getAllNodes()) {
			node.adopt(this);
			loadedNodes.put(node.getRevision(), node);
			nodes.add(node);
		}
		return nodes;
	}

	@Override
	public List<ICommitTreeNode> getAllNodes() throws StorageException {
		return new ArrayList<>(getAllNodesInternal());
	}

	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler, CommitDescriptor injectedParent) {
		CommitTreeNode node = new CommitTreeNode(revision, timestamp, parentRevisions);
		if (injectedParent != null) {
			node.setInjectedParent(injectedParent);
		}
		node.adopt(this);
		// let its state be managed
		updateState(node, null, node.getState());

		CommitTreeRevision nodeRevision = node.getRevision();
		loadedNodes.put(nodeRevision, node);

		String branchName = nodeRevision.getBranchName();
		knownBranchNames.add(branchName);

		String latestRevision = latestContainedRevisionByBranch.get(branchName);
		// A new node should list the branch's previous latest revision as a parent. For example,
		// with latest a1 on main, adding a3 with parents [a2 on main] reports a message. The node
		// is still added and becomes the latest either way.
		if ((latestRevision != null)
				&& !node.getParentRevisions().contains(new CommitTreeRevision(latestRevision, branchName))) {
			CommitTreeRevision latest = new CommitTreeRevision(latestRevision, branchName);
			String message = buildBranchConsistencyWarningMessage(node, latest);
			errorHandler.accept(message);
		}

		latestContainedRevisionByBranch.put(branchName, nodeRevision.getRevision());
	}

	
	private static String buildBranchConsistencyWarningMessage(CommitTreeNode node, CommitTreeRevision latestRevision) {
		return "Added revision " + node.getRevision() + " should reference latest revision " + latestRevision
				+ " but does only reference " + node.getParentRevisions() + "!";
	}

	
	/**
	 * Returns null for a branch that has no recorded latest revision.
	 */
	private CommitTreeNode resolveLatestNodeForBranch(String branchName) throws StorageException {
		String revision = latestContainedRevisionByBranch.get(branchName);
		if (revision == null) {
			return null;
		}
		return resolveNode(new CommitTreeRevision(revision, branchName));
	}

	@Override
	public UnmodifiableMap<String, String> getLatestContainedRevisionByBranch() {
		return CollectionUtils.asUnmodifiable(latestContainedRevisionByBranch);
	}

	
	/**
	 * Repeats passes until one pass deletes nothing, because a child can come before its parent in
	 * the list. A node is deleted if it has no adjusted timestamp, is newer than its branch's
	 * limit, or has a deleted parent. For example, with {main=999}, a main node at 1200 goes, and
	 * so does a dev node whose parent it was.
	 */
	void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		Set<CommitTreeRevision> deletedRevisions = new HashSet<>();
		Set<CommitTreeNode> deletedNodes = new IdentityHashSet<>();

		List<CommitTreeNode> allNodes = getAllNodesInternal();

		// Rewind until nothing changes anymore
		boolean changed = true;
		while (changed) {
			changed = false;
			for (CommitTreeNode node : allNodes) {
				String branchName = node.getRevision().getBranchName();
				Long deletionTimestamp = timestampByBranch.get(branchName);

				if (containedInRollbackDeletion(node, deletionTimestamp, deletedRevisions)) {
					deletedRevisions.add(node.getRevision());
					deletedNodes.add(node);
					changed = true;
				}
			}

			// Deleted nodes are dropped from the list so later passes skip them.
			allNodes.removeAll(deletedNodes);
		}

		applyRollbackDeletions(allNodes, deletedRevisions, deletedNodes);
	}

	
	private void applyRollbackDeletions(List<CommitTreeNode> allNodes, Set<CommitTreeRevision> deletedRevisions,
			Set<CommitTreeNode> deletedNodes) throws StorageException {
		knownBranchNames.clear();
		for (CommitTreeNode node : allNodes) {
			knownBranchNames.add(node.getRevision().getBranchName());
		}

		// Must follow the rebuild of knownBranchNames and precede the cache removal below, because
		// it walks parents of deleted nodes through loadedNodes.
		rebuildLatestContainedRevision(deletedRevisions);

		unprocessedRevisions.removeAll(deletedRevisions);
		dirtyNodes.removeAll(deletedNodes);
		loadedNodes.keySet().removeAll(deletedRevisions);
		// Scheduled entries are dropped only for deleted nodes that have an adjusted timestamp,
		// since only those can have a descriptor.
		scheduledRevisionByAdjustedCommit.keySet()
				.removeAll(CollectionUtils.filterAndMap(deletedNodes, deletedNode -> deletedNode.getAdjustedTimestamp().isPresent(),
						CommitTreeNode::getAdjustedCommitDescriptor));

		// Storage deletion comes last, after all in-memory bookkeeping is updated.
		commitTreeIndex.deleteNodes(deletedRevisions);
	}

	
	private void rebuildLatestContainedRevision(Set<CommitTreeRevision> deletedRevisions) {
		// Iterate over copy to avoid concurrent modification exception
		for (String branchName : new ArrayList<>(latestContainedRevisionByBranch.keySet())) {
			if (!knownBranchNames.contains(branchName)) {
				latestContainedRevisionByBranch.remove(branchName);
				continue;
			}

			CommitTreeRevision latestRevision = new CommitTreeRevision(latestContainedRevisionByBranch.get(branchName),
					branchName);

			// Walks back along the first parent on the same branch until it reaches a surviving
			// revision. If no such parent exists, the branch loses its entry. The deleted nodes
			// are still cached here because getAllNodesInternal loaded all of them.
			while (deletedRevisions.contains(latestRevision)) {
				// The commit has been deleted due to the rollback, so we have to find its parent on the same branch.
				Optional<CommitTreeRevision> branchParentRevision = loadedNodes.get(latestRevision)
						.getParentRevisions().stream().filter(revision -> revision.getBranchName().equals(branchName)).findFirst();
				if (!branchParentRevision.isPresent()) {
					latestContainedRevisionByBranch.remove(branchName);
					latestRevision = null;
					break;
				}
				latestRevision = branchParentRevision.get();
			}

			if (latestRevision != null) {
				latestContainedRevisionByBranch.put(branchName, latestRevision.getRevision());
			}
		}
	}

	
	private boolean containedInRollbackDeletion(CommitTreeNode node, Long deletionTimestamp,
			Set<CommitTreeRevision> deletedRevisions) {
		// A node without an adjusted timestamp is always deleted.
		if (!node.getAdjustedTimestamp().isPresent()) {
			return true;
		}

		// Strictly greater: with a limit of 999, a node at 999 survives and a node at 1000 is
		// deleted.
		if ((deletionTimestamp != null) && (node.getAdjustedTimestamp().getAsLong() > deletionTimestamp)) {
			return true;
		}

		for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
			if (deletedRevisions.contains(parentRevision)) {
				// Only deletion through a deleted parent records the scheduled descriptor; nodes
				// deleted by timestamp are not recorded, so a later lookup of them triggers a
				// rollback.
				if (node.getState() == ECommitTreeNodeState.SCHEDULED) {
					deletedScheduledAdjustedCommitDescriptors.add(node.getAdjustedCommitDescriptor());
				}
				return true;
			}
		}

		return false;
	}

	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) throws StorageException {
		CommitTreeNode latestNode = resolveLatestNodeForBranch(branchName);
		if (latestNode == null) {
			return Optional.empty();
		}

		// Fast path when the branch's latest node is old enough. Otherwise every node is scanned
		// for the branch's highest original timestamp at or below the limit, and the result is
		// empty if none qualifies.
		if (latestNode.getOriginalTimestamp() <= timestamp) {
			return Optional.of(latestNode.getRevision().getRevision());
		}

		// In the case the revision is not the latest revision on the branch, we iterate over the nodes
		return getAllNodesInternal().stream().filter(
				node -> node.getRevision().getBranchName().equals(branchName) && node.getOriginalTimestamp() <= timestamp)
				.max(Comparator.comparing(CommitTreeNode::getOriginalTimestamp)).map(node -> node.getRevision().getRevision());
	}

	
	/**
	 * Also true for scheduled descriptors that a rollback deleted and that have not yet been
	 * consumed by a lookup.
	 */
	public boolean hasScheduledAdjustedCommit(CommitDescriptor adjustedCommit) {
		return scheduledRevisionByAdjustedCommit.containsKey(adjustedCommit)
				|| deletedScheduledAdjustedCommitDescriptors.contains(adjustedCommit);
	}

	@Override
	public Map<String, Integer> getUnprocessedRevisionsByBranch() {
		// Counts revisions per branch, for example two unprocessed on main and one on dev give
		// {main=2, dev=1}.
		return unprocessedRevisions.stream()
				.collect(Collectors.toMap(CommitTreeRevision::getBranchName, x -> 1, (a, b) -> a + b));
	}
}

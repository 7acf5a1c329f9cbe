package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A node in the commit tree index. Each node represents one commit, which is
 * uniquely identified using its revision.
 * 
 * During operation of the source traversal engine, some contextual information is attached to nodes.
 */
public class CommitTreeNode implements Serializable, ICommitTreeNode {

	/** Constant specifying attribute is not set. */
	private static final long NOT_SET = -1;

	/** Version of serialized format */
	private static final long serialVersionUID = 1L;

	/** The revision of the commit, which identifies this commit. */
	private final CommitTreeRevision revision;

	/**
	 * The timestamp of the commit, which is present in the repository, unchanged
	 * from a commit in the repository.
	 */
	private final long originalTimestamp;

	/**
	 * The adjusted timestamp of the commit, which may be generated if the revision
	 * time stamps are no longer unique. If adjusted timestamps are not present,
	 * this is set to <code>NOT_SET</code>.
	 */
	private long adjustedTimestamp = NOT_SET;

	/** Lists all parent revisions. */
	private final List<CommitTreeRevision> parentRevisions = new ArrayList<>();

	/** The state the node is currently in. */
	private ECommitTreeNodeState state = ECommitTreeNodeState.UNPROCESSED;

	/**
	 * The commit tree that this node has been adopted by. This may be
	 * <code>null</code> during runtime, e.g. in tasks.
	 */
	private transient CommitTree commitTree;

	/** An injected parent for this commit. May be <code>null</code>. */
	private CommitDescriptor injectedParent;

	/** Constructor. */
	public CommitTreeNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions) {
		// A node may not list itself as a parent, because parent traversal would then never reach
		// a processed node.
		CCSMAssert.isFalse(parentRevisions.contains(revision),
				"Parents may not contain revision: " + revision + " (Parents: " + parentRevisions + ")");

		this.revision = revision;
		originalTimestamp = timestamp;

		// The parents are copied, so later changes to the caller's list do not affect this node.
		this.parentRevisions.addAll(parentRevisions);
	}

	/** {@inheritDoc} */
	@Override
	public CommitTreeRevision getRevision() {
		return revision;
	}

	/** {@inheritDoc} */
	@Override
	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	/**
	 * The commit tree should call this method to adopt this node. This will set its
	 * reference to the tree and mark this instance as non-isolated.
	 */
	protected void adopt(CommitTree commitTree) {
		// A node belongs to at most one tree; a second adopt fails the assertion.
		CCSMAssert.isTrue(this.commitTree == null, "May not adopt twice!");
		this.commitTree = commitTree;
	}

	/**
	 * Returns all parent commits. Note that this method may only be called on a
	 * non-isolated node.
	 * 
	 * The system guarantees that a consistent tree state is kept, so the parent
	 * must be resolved successfully.
	 */
	public List<CommitTreeNode> getParents() throws StorageException {
		List<CommitTreeNode> parents = new ArrayList<>();
		for (CommitTreeRevision parentRevision : parentRevisions) {
			// Parents are resolved through the tree, so this fails the assertion on a node that
			// has not been adopted.
			CommitTreeNode parent = accessCommitTree().resolveNode(parentRevision);

			CCSMAssert.isTrue(parent != null, "Cannot resolve parent commit " + parentRevision + " for commit "
					+ toString());

			parents.add(parent);
		}
		return parents;
	}

	/** Returns the revisions of the parents as an unmodifiable list. */
	@Override
	public UnmodifiableList<CommitTreeRevision> getParentRevisions() {
		return CollectionUtils.asUnmodifiable(parentRevisions);
	}

	/**
	 * Accesses the {@link CommitTree}. This first verifies that the node is
	 * non-isolated and will throw an {@link AssertionError} otherwise. If everything
	 * works, the commit tree is returned without {@link java.util.Optional}, as it
	 * is guaranteed to be set.
	 * 
	 * @throws AssertionError
	 *             Thrown if the node is isolated.
	 */
	private CommitTree accessCommitTree() throws AssertionError {
		CCSMAssert.isNotNull(commitTree, "Operation not support on isolated nodes!");
		return commitTree;
	}

	/** Returns the state of the node. */
	public ECommitTreeNodeState getState() {
		return state;
	}

	/**
	 * Returns the adjusted timestamp of the commit, which may be present, if the
	 * original timestamp was adjusted.
	 */
	@Override
	public OptionalLong getAdjustedTimestamp() {
		if (adjustedTimestamp == NOT_SET) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(adjustedTimestamp);
	}

	/**
	 * Sets the adjusted timestamp.
	 * 
	 * Assumes node was adopted. Then marks the node as dirty, for later persistence
	 * of the commit tree. May only be called once.
	 * 
	 * @throws AssertionError
	 *             Thrown if the timestamp is negative, was already set or this
	 *             node was not adopted.
	 */
	public void setAdjustedTimestamp(long adjustedTimestamp) {
		// The check for a negative value comes first because NOT_SET is -1 and must never be set
		// as a real timestamp.
		CCSMAssert.isTrue(adjustedTimestamp >= 0, "May not set adjusted timestamp to negative value!!");
		CCSMAssert.isTrue(this.adjustedTimestamp == NOT_SET, "May not set adjusted timestamp for second time!");

		this.adjustedTimestamp = adjustedTimestamp;

		// The node is marked dirty only after the field has changed, so the tree persists the new
		// value.
		accessCommitTree().setDirty(this);
	}

	/**
	 * Retrieves non-empty parents. This applies some heuristics to weed out
	 * transitive dependencies.
	 * 
	 * Empty parents are those, which have same content as their parent. These are
	 * traversed up to and extracted.
	 * 
	 * @throws AssertionError
	 *             Thrown if node has any parents that are neither processed nor
	 *             empty.
	 */
	public List<CommitTreeNode> getNonEmptyParents(ILogger logger) throws StorageException {
		List<CommitTreeNode> nonEmptyParents = new ArrayList<>();

		// Only processed parents are kept; empty parents are replaced by their own parents until a
		// processed node is found.
		Deque<CommitTreeNode> nodesToProcess = new LinkedList<>(getParents());
		while (!nodesToProcess.isEmpty()) {
			CommitTreeNode current = nodesToProcess.poll();

			switch (current.getState()) {
			case PROCESSED:
				nonEmptyParents.add(current);
				break;
			case EMPTY:
				// traverse his parents
				List<CommitTreeNode> parents = current.getParents();

				// to keep ordering we push them in reverse order to our
				// mini-stack
				for (int i = parents.size() - 1; i >= 0; i--) {
					// Pushing in reverse onto the front of the deque means the first parent is
					// taken next, so the order of the ancestors is kept.
					nodesToProcess.push(parents.get(i));
				}
				break;
			default:
				// may not happen
				CCSMAssert.fail("May not receive non-empty parents, as there are non-processed parent nodes.");
				break;
			}
		}

		List<CommitTreeNode> reducedParents = eliminateTransitivelyDependentCommits(nonEmptyParents,
				revision.getBranchName());
		return recoverFromMultipleParentsFromSameBranch(logger, reducedParents);
	}

	/**
	 * Recovers from the case, where we find more than one parent for the commit
	 * node, which come from the same branch. This should never happen, as the
	 * {@link #eliminateTransitivelyDependentCommits(List, String)} method should
	 * filter all invalid commits. However, if a case occurs, we try to recover.
	 */
	private static List<CommitTreeNode> recoverFromMultipleParentsFromSameBranch(ILogger logger,
			List<CommitTreeNode> reducedParents) {
		long branchCount = reducedParents.stream().map(x -> x.getRevision().getBranchName()).distinct().count();
		// Fewer distinct branch names than parents means at least two parents share a branch.
		if (branchCount < reducedParents.size()) {
			logger.error("Had multiple parents from same branch, which should not happen: " + reducedParents);

			// eliminate from set the second parent within one branch
			Set<String> branches = new HashSet<>();
			reducedParents = CollectionUtils.filter(reducedParents,
					parent -> branches.add(parent.getRevision().getBranchName()));
			logger.error("Continuing with reduced set: " + reducedParents);
		}

		return reducedParents;
	}

	/**
	 * This method tries to filter out parent commits, which are parents to other
	 * parent commits somewhere upstream. So e.g. in the case of A -> B -> C, we
	 * will return just C as parent for a commit on a branch, which starts from A.
	 * 
	 * There are some limitations, which we might not be able to fix for now:
	 * <ul>
	 * <li>We cannot handle cases where e.g. A -> B and A->C on the same branch and
	 * both B & C are parents of commit X. The traversal would cause both of them to
	 * fail, which should not happen.</li>
	 * </ul>
	 * 
	 * To get around the above problem, we guarantee to keep exactly one parent for
	 * the branch that the current node belongs to.
	 */
	private static List<CommitTreeNode> eliminateTransitivelyDependentCommits(List<CommitTreeNode> nodes,
			String preserveBranchName) throws StorageException {

		if (nodes.isEmpty()) {
			// An empty list is returned as is, because taking the minimum timestamp below would
			// fail on an empty stream.
			return nodes;
		}

		// determine minimum timestamp
		long minAdjustedTimestamp = nodes.stream().mapToLong(node -> node.getAdjustedTimestamp().getAsLong()).min()
				.getAsLong();

		Set<CommitTreeRevision> seenRevisions = new HashSet<>();
		Deque<CommitTreeNode> toBeProcessed = new LinkedList<>(nodes);
		while (!toBeProcessed.isEmpty()) {
			CommitTreeNode node = toBeProcessed.poll();

			for (CommitTreeNode parent : node.getParents()) {
				// we only want to consider nodes, which have a timestamp equal or greater than the
				// minimum timestamp.
				if (parent.getAdjustedTimestamp().getAsLong() >= minAdjustedTimestamp
						&& seenRevisions.add(parent.getRevision())) {
					toBeProcessed.add(parent);
				}
			}
		}

		// seenRevisions holds every reachable ancestor, so add returns false for a candidate that
		// is an ancestor of another candidate and drops it. The add also drops duplicates after
		// their first occurrence.
		List<CommitTreeNode> result = CollectionUtils.filter(nodes, node -> seenRevisions.add(node.getRevision()));

		// This filter can remove every parent on the node's own branch, so one is put back
		// afterwards.
		ensureCommitFromBranchIsPreserved(nodes, preserveBranchName, result);

		return result;
	}

	/**
	 * Ensures that the commit from the given branch is contained, in case when
	 * operating in the context of a partial commit tree.
	 */
	private static void ensureCommitFromBranchIsPreserved(List<CommitTreeNode> nodes, String preserveBranchName,
			List<CommitTreeNode> result) {
		if (streamOfNodesWithBranchName(preserveBranchName, result).findAny().isPresent()) {
			return;
		}

		// add latest commit, which is from branch
		Optional<CommitTreeNode> additionalParent = streamOfNodesWithBranchName(preserveBranchName, nodes).max(
				Comparator.comparingLong(CommitTreeNode::getOriginalTimestamp));
		if (additionalParent.isPresent()) {
			// The preserved parent is placed first. The result list must be mutable for this
			// insert.
			result.add(0, additionalParent.get());
		}
	}

	/**
	 * Creates a stream of parents, which match the given branch name.
	 */
	private static Stream<CommitTreeNode> streamOfNodesWithBranchName(String branchName, List<CommitTreeNode> result) {
		return result.stream().filter(node -> node.getRevision().getBranchName().equals(branchName));
	}

	/**
	 * Craft object to query for this commit by adjusted timestamp.
	 */
	public CommitDescriptor getAdjustedCommitDescriptor() {
		// Before an adjusted timestamp is set this carries NOT_SET, which is -1.
		return new CommitDescriptor(revision.getBranchName(), adjustedTimestamp);
	}

	/** Returns whether node has any parents. */
	public boolean hasParents() {
		return !parentRevisions.isEmpty();
	}

	/**
	 * Update the state of the commit. Note that state transitions are not verified
	 * by this method.
	 */
	public void setState(ECommitTreeNodeState state) {
		// The tree is told the old and the new state before the field changes, so it can move the
		// node between its state groups; this fails on a node that has not been adopted.
		accessCommitTree().updateState(this, this.state, state);
		this.state = state;
	}

	/**
	 * This method checks whether this node is now schedulable, i.e. could be
	 * processed.
	 * 
	 * A node is schedulable, if all its parents are processed. Note that timestamps
	 * are not verified, as the invariant enforced by the {@link CommitTree} makes
	 * this unnecessary.
	 * 
	 * Note: This method performs potentially slow operations (at least on the
	 * commit tree). It is also not thread-safe.
	 */
	public boolean isSchedulable() throws StorageException {
		CCSMAssert.isTrue(getAdjustedTimestamp().isPresent(),
				"Expecting adjusted timestamp to be present at this point!");

		// A node with no parents is always schedulable.
		for (CommitTreeNode parent : getParents()) {
			if (!parent.isProcessed()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only processed or empty commits are considered processed. All other
	 * commits, including not scheduled commits are to be considered unprocessed.
	 * 
	 * This method is not thread-safe.
	 */
	private boolean isProcessed() {
		// Empty commits count as processed, so their children can be scheduled.
		return state == ECommitTreeNodeState.PROCESSED || state == ECommitTreeNodeState.EMPTY;
	}

	/**
	 * @return An injected parent for this commit or <code>null</code>.
	 */
	public CommitDescriptor getInjectedParent() {
		return injectedParent;
	}

	void setInjectedParent(CommitDescriptor injectedParent) {
		this.injectedParent = injectedParent;
	}

	@Override
	public String toString() {
		return "CommitTreeNode [revision=" + revision + ", originalTimestamp=" + originalTimestamp
				+ ", adjustedTimestamp=" + adjustedTimestamp + ", parentRevisions=" + parentRevisions + ", state="
				+ state + "]";
	}
}

package com.melnevo.index.repository.git;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Basic graph structure for a Git commit that holds information about the parent and successor nodes and the
 * underlying commit.
 */
public class GitCommitGraphNode implements Comparable<GitCommitGraphNode> {

	private final RevCommit commit;

	private String branchName;
	protected List<GitCommitGraphNode> parents = new ArrayList<>();
	protected List<GitCommitGraphNode> successors = new ArrayList<>();

	public GitCommitGraphNode(RevCommit commit) {
		this.commit = commit;
	}

	public String getName() {
		return commit.getName();
	}

	public long getCommitTimestamp() {
		return commit.getCommitterIdent().getWhen().getTime();
	}

	public String getBranchName() {
		return branchName;
	}

	public boolean hasBranchNameSet() {
		return !StringUtils.isEmpty(branchName);
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	/**
	 * Helper for resolving the parent and commit references. Augments {@link #parents} and {@link #successors}.
	 * Parents that are not contained in the given nodes are ignored.
	 */
	public void resolve(Map<String, GitCommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		// Overwrites any earlier branch name, possibly with null when the commit has no entry in
		// the map.
		branchName = branchNamesByCommitName.get(getName());
		if (commit.getParents() == null) {
			return;
		}
		// Parents outside nodesByName are skipped, so a node can be a root here while its commit
		// still has parents.
		for (RevCommit parent : commit.getParents()) {
			GitCommitGraphNode parentNode = nodesByName.get(parent.getName());
			if (parentNode != null) {
				parents.add(parentNode);
				// Both directions are linked here; the rest of the class relies on parents and
				// successors mirroring each other.
				parentNode.successors.add(this);
			}
		}
	}

	@Override
	public int compareTo(GitCommitGraphNode other) {
		// Orders by commit name only, while equals also compares the branch name, so two nodes for
		// one commit on different branches compare as 0 but are not equal.
		return getName().compareTo(other.getName());
	}

	/**
	 * Fetches the first parent of this node. If there is no parent (e.g. if this is the root), then null is returned.
	 */
	public GitCommitGraphNode getFirstParent() {
		// The first resolved parent; if the commit's first parent was skipped in resolve, this
		// returns another parent.
		return parents.stream().findFirst().orElse(null);
	}

	/** Get all parents of this node. */
	public UnmodifiableList<GitCommitGraphNode> getParents() {
		return CollectionUtils.asUnmodifiable(parents);
	}

	/** Get all successors of this node. */
	public List<GitCommitGraphNode> getSuccessors() {
		return CollectionUtils.asUnmodifiable(successors);
	}

	/** Return true, iff this node does not have a parent */
	public boolean isRoot() {
		return parents.isEmpty();
	}

	/** Return true, iff this node does not have any successors. */
	public boolean isHead() {
		return successors.isEmpty();
	}

	/**
	 * Removes this node from the graph and modifies the references to/from other nodes accordingly.
	 */
	public void remove() {
		// Unlinks this node on both sides so no neighbour keeps a reference to it.
		for (GitCommitGraphNode parent : parents) {
			parent.successors.remove(this);
		}
		parents.clear();

		for (GitCommitGraphNode successor : successors) {
			successor.parents.remove(this);
		}
		successors.clear();
	}

	/**
	 * Performs a topological sort of the input nodes, connected by pointers of {@link #parents}.
	 * 
	 * @return the nodes in topological order. Fails with an assertion error if not all nodes could be sorted, which
	 *         indicates a cycle.
	 */
	public static List<GitCommitGraphNode> topSort(Collection<GitCommitGraphNode> allNodes, ILogger logger) {
		List<GitCommitGraphNode> result = new ArrayList<>();

		// remaining parents for each node that is not yet processed
		Map<GitCommitGraphNode, Integer> parentCounts = new IdentityHashMap<>();

		// nodes with zero remaining parents (and thus ready to be processed)
		Queue<GitCommitGraphNode> toBeProcessed = new LinkedList<>();

		for (GitCommitGraphNode node : allNodes) {
			int parentCount = node.parents.size();
			parentCounts.put(node, parentCount);
			if (parentCount == 0) {
				toBeProcessed.add(node);
			}
		}

		while (!toBeProcessed.isEmpty()) {
			GitCommitGraphNode next = toBeProcessed.poll();
			result.add(next);
			for (GitCommitGraphNode successor : next.successors) {
				// A successor outside allNodes cannot be counted down, so the graph must be closed
				// over successors.
				if (!parentCounts.containsKey(successor)) {
					CCSMAssert.fail("Could not resolve reference to node: " + successor);
				}

				int parentCount = parentCounts.get(successor) - 1;
				parentCounts.put(successor, parentCount);

				if (parentCount == 0) {
					toBeProcessed.add(successor);
				}
			}
		}

		// Fewer sorted than given means some nodes never reached zero remaining parents, i.e. they
		// lie on or behind a cycle.
		if (result.size() != allNodes.size()) {
			logTopSortDebugInfoAndThrowAssertionError(result, allNodes, logger);
		}

		return result;
	}

	/** Throw an assertion and log to the given logger instance the differences between the sorted and unsorted sets. */
	private static void logTopSortDebugInfoAndThrowAssertionError(List<GitCommitGraphNode> result,
			Collection<GitCommitGraphNode> allNodes, ILogger logger) throws AssertionError {
		HashSet<GitCommitGraphNode> difference = CollectionUtils.differenceSet(allNodes, result);
		logger.error("Nodes that could not be sorted: " + difference);
		logger.error("All Nodes: " + allNodes);
		logger.error("Sorted result subset: " + result);
		CCSMAssert.fail("Not all nodes could be top-sorted, which means that the input graph contained cycles!");
	}

	/** Return the underlying raw commit, if one is associated. */
	public RevCommit getCommit() {
		return commit;
	}

	/**
	 * Return true, iff this node is purely virtual, i.e. not synchronized with any true commit.
	 */
	public boolean isVirtual() {
		return false;
	}

	/** Replaces the old successor node with the new one in this nodes successor reference pointers. */
	public void replaceSuccessor(GitCommitGraphNode originalSuccessor, GitCommitGraphNode newSuccessor) {
		// Only the last occurrence is replaced; parents or successors listed twice keep their
		// first entry.
		int toReplaceIndex = successors.lastIndexOf(originalSuccessor);
		CCSMAssert.isTrue(toReplaceIndex > -1, "Expected successor not found");
		successors.set(toReplaceIndex, newSuccessor);
	}

	/** Replaces the old parent node with the new one in this nodes parent reference pointers. */
	public void replaceParent(GitCommitGraphNode originalParent, GitCommitGraphNode newParent) {
		int toReplaceIndex = parents.lastIndexOf(originalParent);
		CCSMAssert.isTrue(toReplaceIndex > -1, "Expected parent not found");
		parents.set(toReplaceIndex, newParent);
	}

	/** Removes the given node from this node's successors. */
	public void removeSuccessor(GitCommitGraphNode successorToRemove) {
		successors.remove(successorToRemove);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GitCommitGraphNode)) {
			return false;
		}

		GitCommitGraphNode other = (GitCommitGraphNode) obj;
		// Nodes are equal only if both commit name and branch name match; because branchName is
		// mutable, a node must not change its branch name while stored in a hash-based collection.
		return Objects.equals(branchName, other.branchName) && Objects.equals(getName(), other.getName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, getName());
	}

	@Override
	public String toString() {
		return "GitCommitGraphNode [commit=" + commit + ", branchName=" + branchName + "]";
	}
}

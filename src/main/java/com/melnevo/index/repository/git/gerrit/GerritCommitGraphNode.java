package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitCommitGraphNode;

import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Commit graph node for a commit on a Gerrit branch. Wraps an original {@link GitCommitGraphNode} and is always
 * virtual.
 */
public class GerritCommitGraphNode extends GitCommitGraphNode {

    private GerritCommitGraphNode(GitCommitGraphNode originalCommitGraphNode,
            Map<String, GitCommitGraphNode> nodesByName) {
        super(originalCommitGraphNode.getCommit());
        // Parents and successors are resolved by the hash extracted from each neighbor's name; a
        // neighbor missing from nodesByName becomes a null entry.
        this.parents = CollectionUtils.map(originalCommitGraphNode.getParents(),
                parent -> nodesByName.get(GerritRepositoryConnection.extractCommitHash(parent)));
        this.successors = CollectionUtils.map(originalCommitGraphNode.getSuccessors(),
                successor -> nodesByName.get(GerritRepositoryConnection.extractCommitHash(successor)));
        // The branch name is copied so the wrapper stays on the same branch as the wrapped node.
        setBranchName(originalCommitGraphNode.getBranchName());
    }

    /**
     * Sets the given {@code newParent} of this node and removes all other old parents.
     */
    public void setNewParent(GerritCommitGraphNode newParent) {
        // Replaces all existing parents, leaving exactly the given one.
        parents.clear();
        addNewParent(newParent);
    }

    /**
     * Adds the given {@code newParent} to the parents of this node.
     */
    public void addNewParent(GerritCommitGraphNode newParent) {
        parents.add(newParent);
    }

    /**
     * Sets the given {@code newSuccessor} of this node and removes all other old successors.
     */
    public void setNewSuccessor(GerritCommitGraphNode newSuccessor) {
        // Replaces all existing successors, leaving exactly the given one.
        successors.clear();
        addNewSuccessor(newSuccessor);
    }

    /**
     * Adds the given {@code newSuccessor} to the successors of this node.
     */
    public void addNewSuccessor(GerritCommitGraphNode newSuccessor) {
        successors.add(newSuccessor);
    }

    /**
     * Clears successors from this node.
     */
    public void clearSuccessors() {
        successors.clear();
    }

    @Override
    public boolean isVirtual() {
        // Every Gerrit node reports itself as virtual, whatever the wrapped node was.
        return true;
    }

    /** Wraps an original {@link GitCommitGraphNode} into a {@link GerritCommitGraphNode}. */
    public static GerritCommitGraphNode fromNode(GitCommitGraphNode node,
            Map<String, GitCommitGraphNode> nodesByName) {
        // Nodes that are already wrapped are returned as they are, so wrapping twice never nests
        // and keeps the earlier graph links.
        return node instanceof GerritCommitGraphNode ? (GerritCommitGraphNode) node :
                new GerritCommitGraphNode(node, nodesByName);
    }

    /**
     * Replaces the given {@code commitNode} with this commit in all parent-commits.
     */
    public void replaceSuccessorInParents(GitCommitGraphNode commitNode) {
        // Only the parents' successor links are updated; this node's own parent list must already
        // contain those parents.
        for (GitCommitGraphNode parent : getParents()) {
            parent.replaceSuccessor(commitNode, this);
        }
    }

    /**
     * Replaces the given {@code commitNode} with this commit in all child-commits.
     */
    public void replaceParentInSuccessors(GitCommitGraphNode commitNode) {
        // Only the children's parent links are updated; this node's own successor list must
        // already contain those children.
        for (GitCommitGraphNode childNode : getSuccessors()) {
            childNode.replaceParent(commitNode, this);
        }
    }
}

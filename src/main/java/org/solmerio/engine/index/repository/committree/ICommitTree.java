package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A interface definition for a commit tree. This is used to provide a
 * dependency to the {@link CommitTree} via interfaces.
 */
public interface ICommitTree {

	/** Check, whether the given revision is in this tree. **/
	boolean nodeExists(CommitTreeRevision revision) throws StorageException;

	/**
	 * Retrieves the entire tree. Note that this method may require a very long time
	 * for huge repositories and blow up memory on the system.
	 */
	List<ICommitTreeNode> getAllNodes() throws StorageException;

	/**
	 * Adds a node to the tree, which has the given parents.
	 * 
	 * <p>
	 * An additional <code>injectedParent</code> may be injected. If this value is
	 * absent, the parents must be provided according to the repositories
	 * information.
	 */
	void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler, CommitDescriptor injectedParent);

	/** @see #addNode(CommitTreeRevision, long, List, Consumer, CommitDescriptor) */
	default void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler) {
		// The three-argument form passes no injected parent, so the parents must come from the
		// repository.
		addNode(revision, timestamp, parentRevisions, errorHandler, null);
	}

	/** @see #addNode(CommitTreeRevision, long, List, Consumer, CommitDescriptor) */
	default void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions) {

		// Without an error handler, any error reported while adding fails an assertion instead of
		// being passed on.
		addNode(revision, timestamp, parentRevisions, CCSMAssert::fail, null);
	}

	/**
	 * Returns a map of latest containing revisions of any branch in this tree by
	 * branch name.
	 */
	Map<String, String> getLatestContainedRevisionByBranch();

	/**
	 * Given a branch name and a timestamp, the method resolves the latest revision
	 * on the given branch before the given timestamp.
	 * 
	 * If no such revision exists, the method returns an absent optional.
	 */
	Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) throws StorageException;

	/** Retrieves the number of unprocessed nodes, grouped by the branch name. */
	Map<String, Integer> getUnprocessedRevisionsByBranch();
}

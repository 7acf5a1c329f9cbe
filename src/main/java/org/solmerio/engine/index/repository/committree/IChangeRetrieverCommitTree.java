package org.solmerio.engine.index.repository.committree;

import java.util.List;

import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Interface definition for the type of commit tree, which is used by the change
 * retriever. To be independent of implementation specifics of the
 * {@link CommitTree}, we use an interface in this place.
 */
public interface IChangeRetrieverCommitTree extends ICommitTree {

	/**
	 * Returns the name of the main branch, i.e. the name from
	 * {@link #setMainBranchNameIfUnset(IFactory)}. Must not be called before this
	 * method.
	 */
	String getMainBranchName();

	/**
	 * Sets the main branch name, if it is not already set. If not, the provided
	 * {@link IFactory#create(Object)} is called and the result is set.
	 */
	void setMainBranchNameIfUnset(IFactory<String, RepositoryException> mainBranchNameFactory)
			throws RepositoryException;

	/**
	 * Persists changes.
	 */
	void persist() throws StorageException;

	/**
	 * Looks up a node by the adjusted commit descriptor, ensuring its state is
	 * {@link ECommitTreeNodeState#SCHEDULED}.
	 */
	CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commitDescriptor, ILogger logger)
			throws StorageException, RepositoryNeedsRollbackException;

	/**
	 * Provides an arbitrary scheduled node, which has all of its parents in
	 * {@link ECommitTreeNodeState#PROCESSED} state.
	 */
	CommitTreeNode getNextSchedulableNode() throws StorageException;

	/** Returns whether there are scheduled nodes. */
	boolean hasScheduledNodes();

	/** Returns a list of loaded unprocessed nodes in this tree. */
	List<CommitTreeNode> getLoadedUnprocessedNodes();

	/**
	 * Returns commit descriptors, which may be schedulable. This method also
	 * updates nodes to schedulable state, so don't forget to call
	 * {@link #persist()}.
	 */
	List<CommitDescriptor> getAndUpdateSchedulableCommits() throws StorageException;
}

/*
 * Wraps another commit tree and translates branch names at its boundary. Names going into the
 * wrapped tree are rewritten by the regex rename rules, and names coming out (map keys and node
 * revisions) are mapped back to their originals. The translation uses two in-memory maps that
 * renameBranch fills lazily. They are loaded from, and stored back to, the commit tree index as a
 * sorted pair list kept under this class's simple name. Scheduling queries pass through
 * untranslated, and with an empty rule list every translation returns its input unchanged.
 */
package org.solmerio.engine.index.repository.committree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Facade for a commit tree that renames branches according to the configured
 * rename rules and keeps the mapping between original and renamed names.
 */
public class BranchRenamingCommitTreeFacade implements IChangeRetrieverCommitTree {

	
	/**
	 * The wrapped tree, which is handed renamed branch names.
	 */
	private final IChangeRetrieverCommitTree commitTree;
	
	
	private final ILogger logger;

	
	/**
	 * Pattern and replacement pairs that StringUtils.applyAllReplacements uses to derive each
	 * renamed name.
	 */
	private final PairList<Pattern, String> branchRenameRules;

	
	private final CommitTreeIndex commitTreeIndex;

	
	/**
	 * Original name to renamed name; filled by renameBranch and by loadRenameMapping, and the only
	 * map that persistRenameMapping writes.
	 */
	private final Map<String, String> renameMapping = new HashMap<>();

	
	/**
	 * Renamed name to original name, the reverse of renameMapping; when two originals rename to
	 * the same name, the later one is kept here.
	 */
	private final Map<String, String> unrenameMapping = new HashMap<>();

	
	public BranchRenamingCommitTreeFacade(ILogger logger, PairList<Pattern, String> branchRenameRules,
			CommitTreeIndex commitTreeIndex) throws StorageException {
		// Loads the wrapped tree from the same index before delegating to the full constructor.
		this(commitTreeIndex.loadTree(), logger, branchRenameRules, commitTreeIndex);
	}

	
	public BranchRenamingCommitTreeFacade(IChangeRetrieverCommitTree commitTree, ILogger logger,
			PairList<Pattern, String> branchRenameRules, CommitTreeIndex commitTreeIndex) throws StorageException {
		this.commitTree = commitTree;
		this.logger = logger;
		this.branchRenameRules = branchRenameRules;
		this.commitTreeIndex = commitTreeIndex;

		// Runs last because it reads from commitTreeIndex, which must already be assigned.
		loadRenameMapping();
	}

	
	private void loadRenameMapping() throws StorageException {
		// The stored value is the pair list written by persistRenameMapping under the same key;
		// null means nothing has been stored yet, and both maps then stay empty.
		PairList<String, String> sortedMapping = (PairList<String, String>) commitTreeIndex
				.getAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName());
		if (sortedMapping == null) {
			return;
		}

		for (int i = 0; i < sortedMapping.size(); i++) {
			renameMapping.put(sortedMapping.getFirst(i), sortedMapping.getSecond(i));
			unrenameMapping.put(sortedMapping.getSecond(i), sortedMapping.getFirst(i));
		}
	}

	@Override
	public String getMainBranchName() {
		return commitTree.getMainBranchName();
	}

	@Override
	public void setMainBranchNameIfUnset(IFactory<String, RepositoryException> mainBranchNameFactory)
			throws RepositoryException {
		// The wrapped tree decides whether to call the factory, so the rename happens only if it
		// does, and it then stores the renamed main branch name.
		commitTree.setMainBranchNameIfUnset(() -> renameBranch(mainBranchNameFactory.create()));
	}

	@Override
	public void persist() throws StorageException {
		commitTree.persist();
		// The mapping is written after the wrapped tree, so an exception from the tree leaves the
		// mapping unstored.
		persistRenameMapping();
	}

	
	private void persistRenameMapping() throws StorageException {
		PairList<String, String> sortedMapping = new PairList<>();

		for (Map.Entry<String, String> entry : renameMapping.entrySet()) {
			sortedMapping.add(entry.getKey(), entry.getValue());
		}

		// Sorting by original name makes the stored list independent of HashMap iteration order.
		CollectionUtils.sortByFirst(sortedMapping);

		commitTreeIndex.storeAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName(), sortedMapping);
	}

	@Override
	public boolean nodeExists(CommitTreeRevision revision) throws StorageException {
		return commitTree.nodeExists(renameBranch(revision));
	}

	@Override
	public List<ICommitTreeNode> getAllNodes() throws StorageException {
		// Each node is wrapped so that the revisions it reports carry original branch names.
		return CollectionUtils.map(commitTree.getAllNodes(), node -> new BranchRenamingCommitTreeNode(node));
	}

	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler, CommitDescriptor injectedParent) {
		// The revision, every parent and the injected parent are all renamed, so the wrapped tree
		// only sees names from one naming scheme.
		commitTree.addNode(renameBranch(revision), timestamp, renameBranch(parentRevisions), errorHandler,
				renameBranch(injectedParent));
	}

	/**
	 * A null injected parent stays null; the timestamp is copied and only the branch name is
	 * renamed.
	 */
	private CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		if (commitDescriptor == null) {
			return null;
		}
		return new CommitDescriptor(renameBranch(commitDescriptor.getBranchName()), commitDescriptor.getTimestamp());
	}

	@Override
	public Map<String, String> getLatestContainedRevisionByBranch() {
		Map<String, String> result = new HashMap<String, String>();
		// Keys come back as original names; unrenameBranch asserts that each renamed key has a
		// known original.
		for (Map.Entry<String, String> entry : commitTree.getLatestContainedRevisionByBranch().entrySet()) {
			result.put(unrenameBranch(entry.getKey()), entry.getValue());
		}
		return result;
	}

	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) throws StorageException {
		// Only the branch name is translated; the timestamp is passed as is.
		return commitTree.resolveLatestRevisionBefore(renameBranch(branchName), timestamp);
	}

	
	/**
	 * Applies the rules once per distinct name and caches the result in both maps. If a new
	 * renamed name is already claimed by another original, a warning is logged and unrenameMapping
	 * is pointed at the newer original.
	 */
	public String renameBranch(String branchName) {
		// With no rules, names pass through and nothing is recorded in either map.
		if (branchRenameRules.isEmpty()) {
			return branchName;
		}
		String renamed = renameMapping.get(branchName);
		if (renamed == null) {
			renamed = StringUtils.applyAllReplacements(branchName, branchRenameRules);
			renameMapping.put(branchName, renamed);
			// Checked before the put below, so that the earlier original is still available for
			// the message.
			if (unrenameMapping.containsKey(renamed)) {
				logger.warn("Encountered different branches that lead to same renamed branch name '" + renamed
						+ "': '" + branchName + "' and '" + unrenameMapping.get(renamed) + "'");
			}
			unrenameMapping.put(renamed, branchName);
		}
		return renamed;
	}

	
	/**
	 * Reverses only names that renameBranch produced, either in this run or loaded from the index;
	 * any other name fails the assertion.
	 */
	private String unrenameBranch(String branchName) {
		if (branchRenameRules.isEmpty()) {
			return branchName;
		}
		String original = unrenameMapping.get(branchName);
		CCSMAssert.isNotNull(original, "Did not find original branch name for renamed branch " + branchName);
		return original;
	}

	
	/**
	 * Keeps the revision id and replaces only the branch name.
	 */
	private CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		if (branchRenameRules.isEmpty()) {
			return revision;
		}
		return new CommitTreeRevision(revision.getRevision(), renameBranch(revision.getBranchName()));
	}

	
	/**
	 * Public counterpart used by the node wrapper, turning a renamed revision back into its
	 * original branch name.
	 */
	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		if (branchRenameRules.isEmpty()) {
			return revision;
		}
		return new CommitTreeRevision(revision.getRevision(), unrenameBranch(revision.getBranchName()));
	}

	
	/**
	 * Renames element by element into a new list; with no rules the same list instance is
	 * returned.
	 */
	private List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions) {
		if (branchRenameRules.isEmpty()) {
			return revisions;
		}
		return CollectionUtils.map(revisions, this::renameBranch);
	}

	
	private List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		if (branchRenameRules.isEmpty()) {
			return revisions;
		}
		return CollectionUtils.map(revisions, this::unrenameBranch);
	}

	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit, ILogger logger)
			throws StorageException, RepositoryNeedsRollbackException {
		// The descriptor is handed on without branch translation.
		return commitTree.findScheduledNodeByAdjustedCommitDescriptor(commit, logger);
	}

	@Override
	public List<CommitDescriptor> getAndUpdateSchedulableCommits() throws StorageException {
		return commitTree.getAndUpdateSchedulableCommits();
	}

	@Override
	public List<CommitTreeNode> getLoadedUnprocessedNodes() {
		return commitTree.getLoadedUnprocessedNodes();
	}

	@Override
	public CommitTreeNode getNextSchedulableNode() throws StorageException {
		return commitTree.getNextSchedulableNode();
	}

	@Override
	public Map<String, Integer> getUnprocessedRevisionsByBranch() {
		// Same translation of keys as getLatestContainedRevisionByBranch; counts are copied
		// unchanged.
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (Map.Entry<String, Integer> entry : commitTree.getUnprocessedRevisionsByBranch().entrySet()) {
			result.put(unrenameBranch(entry.getKey()), entry.getValue());
		}
		return result;
	}

	@Override
	public boolean hasScheduledNodes() {
		return commitTree.hasScheduledNodes();
	}

	/**
	 * Read-only view of a wrapped node. Revisions and parent revisions are translated back to
	 * original branch names, while timestamps and toString come straight from the wrapped node.
	 */
	private class BranchRenamingCommitTreeNode implements ICommitTreeNode {

		private final ICommitTreeNode node;

		public BranchRenamingCommitTreeNode(ICommitTreeNode node) {
			this.node = node;
		}

		

		@Override
		public CommitTreeRevision getRevision() {
			return unrenameBranch(node.getRevision());
		}

		@Override
		public long getOriginalTimestamp() {
			return node.getOriginalTimestamp();
		}

		@Override
		public List<CommitTreeRevision> getParentRevisions() {
			return unrenameBranch(node.getParentRevisions());
		}

		@Override
		public OptionalLong getAdjustedTimestamp() {
			return node.getAdjustedTimestamp();
		}

		@Override
		public String toString() {
			return node.toString();
		}

	}

}

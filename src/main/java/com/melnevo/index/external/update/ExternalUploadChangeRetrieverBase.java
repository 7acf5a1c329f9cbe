package com.melnevo.index.external.update;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryChangeRetriever;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.TimestampCorrectionIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for retrieving changes from a commit-index for external uploads.
 */
public abstract class ExternalUploadChangeRetrieverBase<T extends Serializable> extends SolmeRioProcessorBase {

	/**
	 * Interval for the periodic trigger set in createPeriodicTrigger; it is passed as a string
	 * scheduling parameter.
	 */
	private static final String SCHEDULING_INTERVAL_IN_SECONDS = "60";
	/**
	 * Caps how many new revisions per branch go into the commit tree in one expansion, so a large
	 * upload backlog is taken in stages.
	 */
	private static final Integer MAX_UNPROCESSED_COMMITS_PER_BRANCH = 20;

	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.", optional = true)
	public CommitDescriptor inputCommit;

	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "rw-index", description = "The repository log index.")
	public RepositoryLogIndex logIndex;

	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "rw-index", description = "The repository log file index.")
	public RepositoryLogFileIndex logFileIndex;

	@ASolmeRioFieldParameter(parameter = "timestamp-corrections", attribute = "rw-index", description = "The timestamp correction index.")
	public TimestampCorrectionIndex timestampCorrectionIndex;

	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "rw-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** Name of the default branch. */
	protected String mainBranchName;

	@Override
	public CommitDescriptor process() throws StorageException {
		// Without a known default branch, artificial and normal branch names can't be mapped, so
		// nothing is processed.
		if (!commitDescriptorIndex.hasDefaultBranchName()) {
			return null;
		}
		mainBranchName = commitDescriptorIndex.getDefaultBranchName();
		CommitTreeIndex commitTreeIndex = getCommitTreeIndex();

		try {
			CommitTree commitTree = commitTreeIndex.loadTree();
			CommitTreeNode commitTreeNode = RepositoryChangeRetriever.extractNextCommitTreeNode(commitTree,
					inputCommit,
					tree -> expandCommitTree(tree),
					timestampCorrectionIndex, getRepositoryIdentifier(), getLogger());
			// No node is ready, but the tree may have been expanded, so it is still persisted.
			if (commitTreeNode == null) {
				commitTree.persist();
				return null;
			}
			return processCommitTreeNode(commitTreeNode, commitTree);
		} catch (StorageException e) {
			getLogger().error("Processing failed: " + e.getMessage(), e);
			return null;
		} catch (RepositoryNeedsRollbackException e) {
			getLogger().warn(e.getMessage() + " Rollback requested to:\n" + e.getRollbackToAsSchedulingHints());
			RepositoryChangeRetriever.resetCommitTree(inputCommit, commitTreeIndex, getLogger());
			return new RollbackRequestedCommitDescriptor(e.getRollbackToAsSchedulingHints());
		}
	}

	private CommitDescriptor processCommitTreeNode(CommitTreeNode commitTreeNode, CommitTree commitTree)
			throws StorageException {
		// Uploads to the default branch are stored under an artificial branch name, so the tree's
		// normal name must be mapped back before reading the upload store.
		CommitDescriptor artificialCommitDescriptor = ExternalUploadServiceBase.resolveNormalToArtificialBranchName(
				new CommitDescriptor(commitTreeNode.getRevision().getBranchName(), commitTreeNode
						.getOriginalTimestamp()), mainBranchName);

		byte[] commitName = BranchedStoreUtils.createCommitName(artificialCommitDescriptor.getBranchName(),
				artificialCommitDescriptor.getTimestamp());

		ConvenientStore accessStore = new ConvenientStore(new BranchCommitReadingStore(getUploadStore(), commitName));
		// The upload store holds each commit's serialized payload under this fixed key; T must
		// match the type that was written there.
		@SuppressWarnings("unchecked")
		T commit = (T) StorageUtils.deserialize(accessStore.getWithString("#-#commit#-#"));

		processCommit(commit, artificialCommitDescriptor);

		// The node is marked processed only after processCommit returns, so a failure leaves it to
		// be retried.
		commitTreeNode.setState(ECommitTreeNodeState.PROCESSED);
		return RepositoryChangeRetriever.extractResultCommitAndPersist(commitTreeNode, commitTree,
				timestampCorrectionIndex, getRepositoryIdentifier(), tree -> expandCommitTree(tree),
				getLogger());
	}

	private void expandCommitTree(ICommitTree commitTree) throws StorageException {
		IStore rawUploadStore = getUploadStore();
		// The raw store uses artificial branch names, while the tree holds normal ones; mapping
		// here keeps branch keys comparable.
		List<ParentedCommitDescriptor> commits = resolveArtificialToNormalBranchName(HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(rawUploadStore));

		// This map is updated below, so the per-branch cap also counts commits added during this
		// loop.
		Map<String, Integer> unprocessedByBranch = commitTree.getUnprocessedRevisionsByBranch();

		for (ParentedCommitDescriptor commit : commits) {
			if (unprocessedByBranch
					.getOrDefault(commit.getBranchName(), 0) >= MAX_UNPROCESSED_COMMITS_PER_BRANCH) {
				continue;
			}

			// Revisions are timestamps as strings, and a missing branch defaults to "0", so every
			// commit with a positive timestamp counts as new.
			String latestRevision = commitTree.getLatestContainedRevisionByBranch()
					.getOrDefault(commit.getBranchName(), "0");
			long timestamp = Long.parseLong(latestRevision);

			// Commits at or before the newest known revision of their branch are already in the
			// tree.
			if (commit.getTimestamp() <= timestamp) {
				continue;
			}

			unprocessedByBranch.merge(commit.getBranchName(), 1, (oldCount, increment) -> oldCount + increment);

			List<CommitTreeRevision> parentRevisions = new ArrayList<>();
			// Only the first parent is linked; a commit without one becomes a root node.
			if (commit.getFirstParentCommit() != null) {
				parentRevisions.add(toCommitTreeRevision(commit.getFirstParentCommit()));
			}

			addNode(commitTree, commit, parentRevisions);
		}
	}

	/**
	 * Add new revision to CommitTree by calling {@link ICommitTree#addNode(CommitTreeRevision, long, List)}. In order
	 * to customize the first parent commit, this method allows it to be changed (e.g. replace by null).
	 *
	 * @param commitTree      CommitTree that the node will be added to.
	 * @param commit          The commit that the node will represent.
	 * @param parentRevisions List of parent revisions that the node will have. In order to customize the
	 *                        first parent commit, this method allows it to be changed (e.g. replace by null).
	 */
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
						   List<CommitTreeRevision> parentRevisions) throws StorageException {
		commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions);
	}

	/**
	 * Resolves artificial branch names in the given commits to normal ones.
	 *
	 * @param commits The commits to resolve.
	 * @return The commits with normal branch names.
	 */
	private List<ParentedCommitDescriptor> resolveArtificialToNormalBranchName(
			List<ParentedCommitDescriptor> commits) {
		return (CollectionUtils.map(commits, commit -> ExternalUploadServiceBase
				.resolveArtificialToNormalBranchName(commit, mainBranchName)));
	}

	/**
	 * Creates a CommitTreeRevision from a CommitDescriptor.
	 * Revision is the timestamp as string, branch is branch name.
	 *
	 * @param commit the commit to create the revision from.
	 * @return the matching CommitTreeRevision
	 */
	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		// The same timestamp and branch always give the same revision, so parent links built this
		// way match nodes added earlier.
		return new CommitTreeRevision(Long.toString(commit.getTimestamp()), commit.getBranchName());
	}

	/**
	 * Writes the repository log entry to the index.
	 *
	 * @param artificialCommit  artificial commit.
	 * @param revisionPrefix    prefix of the revision (prefix will be combined with the resolved commit's
	 *                          branch and timestamp).
	 * @param commitMessage     commit message.
	 * @param commitUser        commit user.
	 * @param numAddedFiles     number of added files.
	 * @param numEditedFiles    number of edited files.
	 * @param numDeletedFiles   number of deleted files.
	 * @return                  the written repository change entry.
	 * @throws StorageException when a storage error occurs when writing the repository change entry to the index.
	 */
	protected RepositoryLogEntry writeRepositoryLogEntry(CommitDescriptor artificialCommit, String revisionPrefix,
														 String commitMessage, String commitUser, int numAddedFiles,
														 int numEditedFiles, int numDeletedFiles)
			throws StorageException {
		CommitDescriptor commit = ExternalUploadServiceBase.resolveArtificialToNormalBranchName(artificialCommit,
				mainBranchName);
		// The log entry gets a timestamp made unique per branch and repository, while the revision
		// text keeps the uncorrected commit.
		long correctedTimestamp = timestampCorrectionIndex.obtainUniqueTimestamp(commit.getTimestamp(),
				commit.getBranchName(), getRepositoryIdentifier());
		// The revision is the prefix, a colon and the commit's string form, e.g. "upload:" plus
		// the resolved commit.
		String revision = revisionPrefix + ":" + commit.toString();

		RepositoryLogEntry logEntry = new RepositoryLogEntry(revision,
				new CommitDescriptor(commit.getBranchName(), correctedTimestamp), commitMessage, commitUser,
				numAddedFiles,
				numEditedFiles, numDeletedFiles, getRepositoryIdentifier());
		logIndex.setEntry(logEntry);
		return logEntry;
	}

	/**
	 * Writes the repository log file entries (changed files) to the index.
	 *
	 * @param artificialCommit     artificial commit.
	 * @param addedOrChangedFiles  list of added and changed files (uniform file paths).
	 * @param deletedFiles         list of deleted files (uniform file paths).
	 * @throws StorageException    when a storage error occurs when writing the repository change file entries
	 *                             to the index.
	 */
	protected void writeRepositoryLogFileEntries(CommitDescriptor artificialCommit, List<String> addedOrChangedFiles,
												 List<String> deletedFiles) throws StorageException {
		CommitDescriptor commit = ExternalUploadServiceBase.resolveArtificialToNormalBranchName(artificialCommit,
				mainBranchName);
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();

		for (String uniformPath : addedOrChangedFiles) {
			// The flag marks deletion: false for added or changed, true for deleted.
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, false));
		}
		for (String uniformPath : deletedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, true));
		}

		logFileIndex.insertEntries(logFileEntries);
	}

	/** Getter that returns the commit tree index to store the CommitTree in. */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/** Getter that returns the store providing the external upload data. */
	protected abstract IStore getUploadStore();

	/** Getter that returns the identifier of the originating repository. */
	protected abstract String getRepositoryIdentifier();

	/** Process a commit that has just been retrieved from the upload queue. */
	protected abstract void processCommit(T commit, CommitDescriptor artificialCommit)
			throws StorageException;

	/**
	 * Creates a trigger with default scheduling parameters for this change retriever. Specifically, the trigger will
	 * execute every {@value SCHEDULING_INTERVAL_IN_SECONDS} seconds, will be set to low priority and run isolated.
	 */
	public static void createTrigger(String blockName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Uses a new builder for the block name with the default periodic parameters.
		createPeriodicTrigger(proxy, new TriggerBuilder(blockName));
	}

	/**
	 * Creates a trigger with default scheduling parameters for this change retriever. Specifically, the trigger will
	 * execute every {@value SCHEDULING_INTERVAL_IN_SECONDS} seconds, will be set to low priority and run isolated.
	 */
	public static void createPeriodicTrigger(ProjectCreationProxy proxy, TriggerBuilder changeTrigger)
			throws ProjectConfigurationException {
		changeTrigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, SCHEDULING_INTERVAL_IN_SECONDS);
		// OUTPUT_ISOLATED concurrency keeps this trigger from running alongside others that write
		// the same output.
		changeTrigger.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED.name());
		changeTrigger.setSchedulingParameter(ESchedulingParameter.LOW_PRIO, Boolean.toString(true));
		proxy.createTrigger(changeTrigger);
	}
}

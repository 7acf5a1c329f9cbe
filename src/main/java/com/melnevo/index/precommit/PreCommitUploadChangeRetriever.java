/*
 * Turns each pre-commit upload into repository history. processCommit writes a log entry with the
 * counts of new, changed and deleted files, then adds one change entry per path to the change
 * index. addNode reads the upload's stored commit info from the raw staging store and adds a node
 * for it to the commit tree. The remaining overrides supply the "precommit" identifier, the commit
 * tree index and the raw store to ExternalUploadChangeRetrieverBase.
 */
package com.melnevo.index.precommit;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/** Update so uploaded data becomes searchable. */
@ASolmeRioProcessor(description = "Loads changes from an pre-commit upload index.")
public class PreCommitUploadChangeRetriever extends ExternalUploadChangeRetrieverBase<PreCommitUploadCommit> {

	/** The store containing uploaded pre-commit data. */
	@ASolmeRioFieldParameter(parameter = "pre-commit-staging", attribute = "raw-store", description = "The store containing uploaded pre-commit data.")
	public IStore preCommitUploadRawStore;

	/** The index containing changes */
	@ASolmeRioFieldParameter(parameter = "precommit-upload-changes", attribute = "rw-index", description = "The index containing changes")
	public RepositoryChangeIndex changeIndex;

	/** The index containing commit tree */
	@ASolmeRioFieldParameter(parameter = "precommit-commit-tree", attribute = "rw-index", description = "The index containing commit tree")
	public CommitTreeIndex commitTreeIndex;

	/** Constant indicating that a data set comes from a pre-commit upload. */
	private static final String REVISION_PREFIX = "Pre-Commit-Upload:";

	/** Key referring to data from pre-commit uploads. */
	public static final String REPOSITORY_IDENTIFIER = "precommit";

	/** {@inheritDoc} */
	@Override
	protected void processCommit(PreCommitUploadCommit uploadInfo, CommitDescriptor commit) throws StorageException {
		// The log entry's revision is the prefixed timestamp string, and the three counts are the
		// sizes of the new, changed and deleted file lists.
		RepositoryLogEntry logEntry = writeRepositoryLogEntry(commit, REVISION_PREFIX, toRevisionString(commit),
				uploadInfo.getUsername(), uploadInfo.getNewFiles().size(), uploadInfo.getChangedFiles().size(),
				uploadInfo.getDeletedFiles().size());

		List<RepositoryChangeEntry> changeEntries = new ArrayList<>();

		// New and changed files are pair lists of path and content, so only their first elements,
		// the paths, are taken; deleted files are already plain paths. Entries end up ordered ADD,
		// then EDIT, then DELETE, each group in the order stored in the upload.
		insertChangeEntries(changeEntries, logEntry, uploadInfo.getNewFiles().extractFirstList(),
				ERepositoryChangeType.ADD, uploadInfo);
		insertChangeEntries(changeEntries, logEntry, uploadInfo.getChangedFiles().extractFirstList(),
				ERepositoryChangeType.EDIT, uploadInfo);
		insertChangeEntries(changeEntries, logEntry, uploadInfo.getDeletedFiles(), ERepositoryChangeType.DELETE,
				uploadInfo);

		// All entries are written in one call once the list is complete.
		changeIndex.addChangedFiles(changeEntries);
	}

	/**
	 * Create a string encoding the given commit (containing also a prefix by which
	 * changes from this storage can be identified)
	 */
	static String toRevisionString(CommitDescriptor commit) {
		// The result is the prefix followed by the UI-formatted commit timestamp.
		// PreCommitUploadPersister calls this as well, so its change entries carry revisions built
		// the same way.
		return REVISION_PREFIX + DateUtils.getUiFormattedDateString(commit.getTimestamp());
	}

	/** Add all given entries to the list of {@link RepositoryChangeEntry}. */
	private static void insertChangeEntries(List<RepositoryChangeEntry> changeEntries, RepositoryLogEntry logEntry,
			List<String> uniformPaths, ERepositoryChangeType changeType, PreCommitUploadCommit uploadInfo) {
		// Every entry shares the log entry's revision and the upload's own commit. An empty path
		// list adds nothing.
		for (String uniformPath : uniformPaths) {
			changeEntries.add(new RepositoryChangeEntry(uniformPath, logEntry.getRevision(), changeType,
					uploadInfo.getCommit()));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException {
		// Builds a view of the raw store at the commit whose name is derived from the branch name
		// and timestamp of the commit being added.
		BranchCommitReadingStore storeForCommit = new BranchCommitReadingStore(preCommitUploadRawStore,
				BranchedStoreUtils.createCommitName(commit.getBranchName(),
						commit.getTimestamp()));
		// The upload info is read back from the staging index to get the parent commit, which is
		// passed as the last argument when the node is added.
		PreCommitUploadCommit commitInfo = new PreCommitUploadStagingIndex(storeForCommit).getCommitInfo();
		commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions,
				CCSMAssert::fail, commitInfo.getParentCommit());
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return REPOSITORY_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getUploadStore() {
		return preCommitUploadRawStore;
	}

}

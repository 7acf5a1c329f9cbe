/*
 * For each architecture upload, compares the uploaded paths with the architecture paths recorded
 * at the parent commit of the upload store, writes one repository log entry with counts of added,
 * edited and deleted architectures, and adds one change entry per affected path to the change
 * index. listExistingArchitectures reads the parent snapshot through a BranchCommitReadingStore,
 * so the current upload's own paths never count as already existing. The three overridden getters
 * hand the upload store, commit tree index and identifier to the inherited base class, and branch
 * names are mapped back using the inherited mainBranchName.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Loads changes for external uploaded paths into the change index. */
@ASolmeRioProcessor(description = "Loads changes from an ExternalArchitectureUploadIndex.")
public class ExternalArchitectureUploadChangeRetriever
		extends ExternalUploadChangeRetrieverBase<ArchitectureUploadInfo> {

	/** Prefix used for {@link RepositoryLogEntry RepositoryLogEntries} corresponding to uploaded architectures. */
	private static final String REVISION_PREFIX = "Architecture-Analysis";

	/** Identifier for this type of external upload. */
	public static final String REPOSITORY_IDENTIFIER = "architecture upload";

	/** The external architecture upload store */
	@ASolmeRioFieldParameter(parameter = "external-architecture-uploads", attribute = "raw-store", description = "The store containing uploaded architectures.")
	public IStore externalArchitectureUploadStore;

	/** The change index */
	@ASolmeRioFieldParameter(parameter = "external-architecture-upload-changes", attribute = "rw-index", description = "The index containing changes")
	public RepositoryChangeIndex changeIndex;

	/** The commit tree index */
	@ASolmeRioFieldParameter(parameter = "external-architecture-commit-tree", attribute = "rw-index", description = "The index containing commit tree")
	public CommitTreeIndex commitTreeIndex;

	/**
	 * Builds the change set of one upload commit; the existing set is read before anything is
	 * classified, because edit versus add depends on it.
	 */
	@Override
	protected void processCommit(ArchitectureUploadInfo commit, CommitDescriptor artificialCommitDescriptor)
			throws StorageException {

		List<String> existingArchitectures = listExistingArchitectures(artificialCommitDescriptor);

		ArchitectureUploadInfo uploadInfo = commit;

		List<String> uniformPaths = uploadInfo.getUniformPaths();

		// Check which of the uploaded architectures are already in the external upload store. These will be
		// marked as edited.
		Set<String> editedArchitectures = new HashSet<>(uniformPaths);
		// The intersection of uploaded and previously existing paths gives the edits; for example,
		// uploads [a, b] with existing [b, c] yield edited {b}.
		editedArchitectures.retainAll(existingArchitectures);

		// Added count is uploaded minus edited, and deleted count is the raw size of the deletion
		// list, which also includes paths that never existed; with uploads [a, b], existing [b, c]
		// and deletions [c] the counts are 1, 1, 1.
		RepositoryLogEntry logEntry = writeRepositoryLogEntry(artificialCommitDescriptor, REVISION_PREFIX,
				uploadInfo.getMessage(), uploadInfo.getUsername(),
				uniformPaths.size() - editedArchitectures.size(), editedArchitectures.size(),
				uploadInfo.getDeletedArchitectures().size());

		List<RepositoryChangeEntry> changeEntries = new ArrayList<>();
		// Iterating the union gives a path that is both uploaded and deleted only one change
		// entry.
		for (String uniformPath : CollectionUtils.unionSet(uniformPaths, uploadInfo.getDeletedArchitectures())) {
			ERepositoryChangeType changeType = ERepositoryChangeType.ADD;
			// Edit is checked before delete, so an existing path that is both uploaded and deleted
			// counts as EDIT, while a new path that is both uploaded and deleted counts as DELETE.
			if (editedArchitectures.contains(uniformPath)) {
				changeType = ERepositoryChangeType.EDIT;
			} else if (uploadInfo.getDeletedArchitectures().contains(uniformPath)) {
				changeType = ERepositoryChangeType.DELETE;
			}

			// Every entry carries the log entry's revision, tying it to the log entry written
			// above, and the artificial upload branch is mapped back to its normal branch name.
			changeEntries.add(new RepositoryChangeEntry(uniformPath, logEntry.getRevision(), changeType,
					ExternalUploadServiceBase.resolveArtificialToNormalBranchName(artificialCommitDescriptor, mainBranchName)));
		}

		changeIndex.addChangedFiles(changeEntries);
	}

	/** Returns a list of the paths of all external architectures that were uploaded prior to the current one. */
	private List<String> listExistingArchitectures(
			CommitDescriptor artificialCommit) throws StorageException {
		// The commit name is built from branch and timestamp to look up this upload's own commit
		// record, whose parent pointer tells where the prior state lives.
		byte[] commitName = BranchedStoreUtils.createCommitName(artificialCommit.getBranchName(),
				artificialCommit.getTimestamp());

		BranchCommitInfo readCommit = BranchedStoreUtils.readCommit(commitName, externalArchitectureUploadStore);
		IStore innerStore;
		// Without a parent, an empty in-memory store makes the index report no paths.
		if (readCommit.getParentCommitName() == null) {
			// Without a parent commit, no architectures have been uploaded before.
			innerStore = new InMemoryStore();
		} else {
			// Reading through the parent commit excludes paths added by the current upload.
			innerStore = new BranchCommitReadingStore(externalArchitectureUploadStore, readCommit.getParentCommitName());
		}

		ExternalArchitectureUploadIndex externalArchitectureUploadIndex = new ExternalArchitectureUploadIndex(
				innerStore);

		// The path list comes from the single key that ExternalArchitectureUploadIndex maintains.
		return externalArchitectureUploadIndex.getAllArchitecturePaths();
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
		return externalArchitectureUploadStore;
	}
}

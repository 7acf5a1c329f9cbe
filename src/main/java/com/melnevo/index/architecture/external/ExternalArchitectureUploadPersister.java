package com.melnevo.index.architecture.external;

import com.melnevo.index.external.update.ExternalUploadPersisterBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.UploadedArchitectureTokenElementDetail;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Reads uploaded architectures and persists them into the {@link TokenElementIndex content index}. */
@ASolmeRioProcessor(description = "Reads uploaded architectures and persists them into the content index.")
public class ExternalArchitectureUploadPersister
		extends ExternalUploadPersisterBase<ArchitectureUploadInfo> {

	/** The {@link KeyDelta} which controls which stores have been changed and what storage changes exist. */
	@ASolmeRioFieldParameter(parameter = "external-architecture-upload-changes", attribute = "delta", description = "The delta for changes retrieved from the repository")
	public KeyDelta changeIndexDelta;

	/** Content index */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "rw-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The external architecture upload store */
	@ASolmeRioFieldParameter(parameter = "external-architecture-uploads", attribute = "raw-store", description = "The index used for reading the uploads from.")
	public IStore externalArchitectureUploadRawStore;

	/** The index storing the architecture analysis state. */
	@ASolmeRioFieldParameter(parameter = "architecture-upload-state", attribute = "rw-index", description = "The index storing the architecture analysis state.")
	public ArchitectureUploadAnalysisStateIndex uploadStateIndex;

	/** {@inheritDoc} */
	@Override
	public void processCommit(ArchitectureUploadInfo uploadInfo) throws SolmeRioException {

		// The commit info of the current upload is read only to reach its parent commit and thus
		// the earlier architecture set.
		byte[] commitKey = BranchedStoreUtils.commitKey(BranchedStoreUtils
				.createCommitName(currentCommit.getBranchName(), currentCommit.getTimestamp()));
		BranchCommitInfo commitInfo = StorageUtils
				.deserialize(externalArchitectureUploadRawStore.get(commitKey));

		Set<String> existingArchitectures = getExistingArchitectures(commitInfo);

		PairList<String, TokenElementInfo> contentValues = new PairList<String, TokenElementInfo>();
		PairList<String, ElementHistoryEntry> historyValues = new PairList<String, ElementHistoryEntry>();
		updateContentAndHistoryValues(uploadInfo, existingArchitectures, contentValues, historyValues);

		// Deletions are handled after additions; both append to the same historyValues list before
		// it is written.
		handleDeletions(uploadInfo, existingArchitectures, historyValues);

		// Content and history are written together at the end so that both indexes reflect the
		// same set of processed paths.
		contentIndex.setValues(contentValues);
		elementHistoryIndex.setValues(historyValues);
	}

	/**
	 * Writes all architectures in the uploadInfo object into the contentValues and historyValues collections. Existing
	 * uploaded elements are overwritten and new elements are added. Attempts to overwrite repository architectures and
	 * uploads identical to the existing architecture are treated as ignored; for these, the entries in the
	 * {@link ArchitectureUploadAnalysisStateIndex} up to the current commit are removed.
	 */
	private void updateContentAndHistoryValues(ArchitectureUploadInfo uploadInfo, Set<String> existingArchitectures,
			PairList<String, TokenElementInfo> contentValues, PairList<String, ElementHistoryEntry> historyValues)
			throws StorageException, SolmeRioException {
		List<String> changedPaths = uploadInfo.getUniformPaths();
		List<String> architectures = uploadInfo.getArchitectures();

		List<String> ignoredArchitectures = new ArrayList<>();
		for (int i = 0; i < changedPaths.size(); i++) {
			String uniformPath = changedPaths.get(i);
			ERepositoryChangeType changeType = ERepositoryChangeType.ADD;

			TokenElementInfo existingElement = contentIndex.getValue(uniformPath);
			if (existingArchitectures.contains(uniformPath)) {
				changeType = ERepositoryChangeType.EDIT;
				// Unchanged text counts as ignored, but the loop still writes a history and
				// content entry for it.
				if (existingElement != null && existingElement.getText() != null && existingElement.getText()
						.equals(architectures.get(i))) {
					// The architecture is already stored and nothing changes.
					ignoredArchitectures.add(uniformPath);
				}
			} else {
				// When we retrieve the uploaded analyses an architecture a user attempts to overwrite with an
				// external upload will already have an entry in the external upload store. Because of this we can
				// ignore the architecture here.
				// However, a user can, in principle, attempt to overwrite a repository architecture with an
				// external upload. As it is undefined which of the two sources is used - external upload or
				// repository - we ignore and warn about these attempts.
				if (existingElement != null) {
					ignoredArchitectures.add(uniformPath);
					getLogger()
							.warn("Ignored attempt to overwrite repository architecture with path " + uniformPath);
					// Skipping here keeps the repository version in the content index and writes
					// no history entry for this path.
					continue;
				}
			}

			historyValues.add(uniformPath, new ElementHistoryEntry(changeType, currentCommit));

			// Uploaded architectures are always stored as XML content with the detail marking them
			// as uploaded, which distinguishes them from repository elements.
			TokenElementInfo tokenElementInfo = new TokenElementInfo(uniformPath, ELanguage.XML, architectures.get(i),
					CollectionUtils.emptyList(),
					Collections.singletonList(new UploadedArchitectureTokenElementDetail()));
			contentValues.add(uniformPath, tokenElementInfo);
		}

		// Ignored paths will not be analyzed again, so their pending analysis-state entries up to
		// this commit are dropped; the key uses the normal branch name to match stored keys.
		uploadStateIndex.removeValuesAndPredecessors(ignoredArchitectures,
				resolveArtificialToNormalCommitDescriptor(currentCommit));
	}

	/** Resolves an artificial branch component of a CommitDescriptor to the normal version. */
	private CommitDescriptor resolveArtificialToNormalCommitDescriptor(CommitDescriptor commit)
			throws StorageException {
		// Uploads on the artificial main branch are mapped to the default branch; other branches
		// pass through unchanged.
		if (commit.getBranchName().equals("##ext-main-branch##")) {
			return new CommitDescriptor(commitDescriptorIndex.getDefaultBranchName(), commit.getTimestamp());
		}
		return commit;
	}

	/**
	 * Reads all architectures from previous commits and returns a set of their uniform paths. Returns an empty set if
	 * there is no such set (i.e., the current commit is the first entry in the store.)
	 */
	private Set<String> getExistingArchitectures(BranchCommitInfo commitInfo) throws StorageException {
		// The first commit in the upload store has no parent and therefore no earlier
		// architectures.
		if (commitInfo.getParentCommitName() == null) {
			return new HashSet<String>();
		}
		ExternalArchitectureUploadIndex externalArchitectureUploadPrevIndex = createExternalUploadIndex(
				new BranchCommitReadingStore(externalArchitectureUploadRawStore,
						commitInfo.getParentCommitName()));

		return new HashSet<>(externalArchitectureUploadPrevIndex.getAllArchitecturePaths());
	}

	/**
	 * Records the deletions of previously existing architectures in the history values and removes them from the
	 * content index. Additionally writes warnings for invalid deletion attempts.
	 */
	private void handleDeletions(ArchitectureUploadInfo uploadInfo, Set<String> existingArchitectures,
			PairList<String, ElementHistoryEntry> historyValues) throws SolmeRioException, StorageException {
		List<String> deletedPaths = new ArrayList<>(uploadInfo.getDeletedArchitectures());
		warnForInvalidDeletions(existingArchitectures, deletedPaths);

		// Only paths that existed before are recorded as deleted and removed from the content
		// index; unknown paths were only warned about.
		deletedPaths.retainAll(existingArchitectures);
		for (String deletedPath : deletedPaths) {
			historyValues.add(deletedPath, new ElementHistoryEntry(ERepositoryChangeType.DELETE, currentCommit));
		}

		contentIndex.removeValues(deletedPaths);
	}

	/**
	 * Warns about deletions which are not allowed, i.e., where the architecture didn't exist previously.
	 */
	private void warnForInvalidDeletions(Set<String> existingArchitectures, List<String> deletedPaths) {
		// Unknown paths are warned about once as a set, and duplicates in the deletion list
		// collapse.
		Set<String> invalidDeletions = CollectionUtils.subtract(deletedPaths, existingArchitectures);
		if (!invalidDeletions.isEmpty()) {
			getLogger().warn("Ignoring deletion of previously unseen architecture(s): " + invalidDeletions);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getExternalUploadRawStore() {
		return externalArchitectureUploadRawStore;
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalArchitectureUploadIndex getExternalUploadIndex() throws StorageException {
		return (ExternalArchitectureUploadIndex) super.getExternalUploadIndex();
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalArchitectureUploadIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		return new ExternalArchitectureUploadIndex(store);
	}

}

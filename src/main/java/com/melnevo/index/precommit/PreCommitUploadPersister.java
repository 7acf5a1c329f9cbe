/*
 * Copies the files of a pre-commit upload into the content index and records their history, change
 * and log-file relations. processCommit gathers entries for new and changed files into shared
 * lists and writes the content. It then appends deletion entries and removes deleted paths.
 * Finally it writes the history, log-file and change entries and merges the pre-commit commit tree
 * into the project change index. The last two overrides give ExternalUploadPersisterBase the raw
 * staging store and a way to open a staging index for each commit store.
 */
package com.melnevo.index.precommit;

import com.melnevo.index.external.update.ExternalUploadPersisterBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Update so uploaded data becomes searchable. */
@ASolmeRioProcessor(description = "Reads uploaded precommit uploads and persists them into the content index.")
public class PreCommitUploadPersister extends ExternalUploadPersisterBase<PreCommitUploadCommit> {

	/** The delta for changes retrieved from the repository */
	@ASolmeRioFieldParameter(parameter = "precommit-upload-changes", attribute = "delta", description = "The delta for changes retrieved from the repository")
	public KeyDelta changeIndexDelta;

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index", description = "The content index.")
	public BasicTokenElementIndex basicElementIndex;

	/** The project changes. */
	@ASolmeRioFieldParameter(parameter = "project-repositorychanges", attribute = "rw-index", description = "The project changes.")
	public ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	/** The index storing repository log/file relations. */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "rw-index", description = "The index storing repository log/file relations.")
	public RepositoryLogFileIndex logFileIndex;

	/** The index containing commit tree */
	@ASolmeRioFieldParameter(parameter = "precommit-commit-tree", attribute = "r-index", description = "The index containing commit tree")
	public CommitTreeIndex commitTreeIndex;

	/** The index used for reading the uploads from. */
	@ASolmeRioFieldParameter(parameter = "pre-commit-staging", attribute = "raw-store", description = "The index used for reading the uploads from.")
	public IStore preCommitUploadStagingIndexRawStore;

	/** {@inheritDoc} */
	@Override
	public void processCommit(PreCommitUploadCommit uploadInfo) throws SolmeRioException {
		// insertFiles and handleDeletions fill these four collections, which are written out only
		// at the end, so each index gets one batch per upload.
		PairList<String, BasicTokenElementInfo> contentValues = new PairList<>();
		PairList<String, ElementHistoryEntry> historyValues = new PairList<>();
		List<RepositoryChangeEntry> changeEntries = new ArrayList<>();
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();

		// New files are processed before changed ones, so within each list ADD entries come before
		// EDIT entries.
		insertFiles(uploadInfo, contentValues, historyValues, changeEntries, repositoryLogFileEntries, ERepositoryChangeType.ADD,
				uploadInfo.getNewFiles());
		insertFiles(uploadInfo, contentValues, historyValues, changeEntries, repositoryLogFileEntries, ERepositoryChangeType.EDIT,
				uploadInfo.getChangedFiles());

		// Content is written before deletions are handled. A path listed both as new or changed
		// and as deleted therefore ends up removed, because removeValues runs afterwards.
		basicElementIndex.setValues(contentValues);
		// This call must come before the next three writes, because it appends DELETE entries to
		// the same history, change and log-file lists. If it ran later, those entries would not be
		// written.
		handleDeletions(uploadInfo, historyValues, changeEntries, repositoryLogFileEntries);
		elementHistoryIndex.setValues(historyValues);
		logFileIndex.insertEntries(repositoryLogFileEntries);
		projectRepositoryChangeIndex.addChangedFiles(changeEntries);
		// The commit tree is loaded from the read-only pre-commit tree index and merged after the
		// change entries have been added.
		projectRepositoryChangeIndex.mergeCommitTree(commitTreeIndex.loadTree());
	}

	/** Insert data into the content index, change data and history data. */
	private void insertFiles(PreCommitUploadCommit uploadInfo,
			PairList<String, BasicTokenElementInfo> contentValues,
			PairList<String, ElementHistoryEntry> historyValues, List<RepositoryChangeEntry> changeEntries,
			List<RepositoryLogFileEntry> repositoryLogFileEntries, ERepositoryChangeType changeType, PairList<String, String> pathAndContent) {

		// Each path produces one entry in each of the four collections, all tagged with the given
		// change type.
		pathAndContent.forEach((uniformPath, content) -> {
			try {
				// currentCommit comes from the base class. The checked exception from the entry
				// constructor is caught here and reported through CCSMAssert.fail.
				historyValues.add(uniformPath, new ElementHistoryEntry(changeType, currentCommit));
			} catch (SolmeRioException e) {
				CCSMAssert.fail("Can not happen: " + e.getMessage());
			}
			// The language is derived from the file extension of the path; the filter deletions and
			// the element details are left empty.
			contentValues.add(uniformPath, new BasicTokenElementInfo(uniformPath,
					ELanguage.fromPath(uniformPath),
					content, CollectionUtils.emptyList(), CollectionUtils.emptyList()));
			// The revision string is built the same way as in PreCommitUploadChangeRetriever, from
			// the upload's commit.
			changeEntries.add(new RepositoryChangeEntry(uniformPath,
					PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()), changeType,
					uploadInfo.getCommit()));
			// The boolean is false for added or edited files and true for the entries written in
			// handleDeletions.
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(currentCommit, uniformPath, false));
		});
	}

	/** Handle all file deletions that happened in this upload. */
	private void handleDeletions(PreCommitUploadCommit uploadInfo, PairList<String, ElementHistoryEntry> historyValues,
			List<RepositoryChangeEntry> changeEntries, List<RepositoryLogFileEntry> repositoryLogFileEntries) throws SolmeRioException, StorageException {
		// Deleted files get history, change and log-file entries, but no content entry.
		for (String deletedPath : uploadInfo.getDeletedFiles()) {
			historyValues.add(deletedPath, new ElementHistoryEntry(ERepositoryChangeType.DELETE, currentCommit));
			changeEntries.add(new RepositoryChangeEntry(deletedPath,
					PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()), ERepositoryChangeType.DELETE,
					uploadInfo.getCommit()));
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(currentCommit, deletedPath, true));
		}
		// Deleted paths are removed from the content index in a single call after the loop.
		basicElementIndex.removeValues(uploadInfo.getDeletedFiles());
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getExternalUploadRawStore() {
		return preCommitUploadStagingIndexRawStore;
	}

	/** {@inheritDoc} */
	@Override
	protected PreCommitUploadStagingIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		// A new staging index wraps each commit store handed in by the base class.
		return new PreCommitUploadStagingIndex(store);
	}

}

/*
 * Records each external analysis upload commit as repository log entries under the artificial
 * commit descriptor it is given. The processCommit override writes one summary entry carrying the
 * number of touched files, then per-file entries for added or changed and deleted paths. The
 * getter overrides hand the base class the commit tree index and the raw upload store that are
 * injected into the two public fields.
 */
package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

@ASolmeRioProcessor(description = "Loads changes from an ExternalAnalysisResultIndex.")
public class ExternalAnalysisResultsChangeRetriever
		extends ExternalUploadChangeRetrieverBase<ExternalAnalysisCommitInfo> {

	/** Index ID used by this class. */
	public static final String COMMIT_TREE_INDEX_NAME = "external-analysis-commit-tree";

	private static final String REVISION_PREFIX = "EA";

	@ASolmeRioFieldParameter(parameter = "external-analysis-results", attribute = "raw-store", description = "The store containing external analysis results.")
	public IStore externalAnalysisResultStore;

	@ASolmeRioFieldParameter(parameter = "external-analysis-commit-tree", attribute = "rw-index", description = "The index containing the commit tree.")
	public CommitTreeIndex commitTreeIndex;

	@Override
	protected void processCommit(ExternalAnalysisCommitInfo commit, CommitDescriptor artificialCommitDescriptor)
			throws StorageException {
		KeyDelta fileDelta = commit.getFileDelta();
		// Counts added or changed plus deleted keys, so a delta with 3 added or changed and 1
		// deleted file yields 4.
		int numberOfChangedFiles = fileDelta.getAddedOrChangedKeys().size() + fileDelta.getDeletedKeys().size();

		writeRepositoryLogEntry(artificialCommitDescriptor, REVISION_PREFIX, commit.getMessage(),
				commit.getUsername(), 0, numberOfChangedFiles, 0);
		// Lists both kinds of path as strings, in the same grouping as the count above.
		writeRepositoryLogFileEntries(artificialCommitDescriptor, fileDelta.getAddedOrChangedKeysAsStrings(),
				fileDelta.getDeletedKeysAsStrings());
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IStore getUploadStore() {
		return externalAnalysisResultStore;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return "external analysis";
	}

}

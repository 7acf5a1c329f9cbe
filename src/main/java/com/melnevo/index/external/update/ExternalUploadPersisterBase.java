/*
 * Loads the commit info that an external upload stored for the commit being processed and hands it
 * to a subclass hook. process first rewrites a default-branch commit to the artificial branch name
 * under which uploads are kept. getExternalUploadIndex then opens a read view of the raw upload
 * store at that branch and timestamp, and the subclass wraps it in an index. Subclasses supply the
 * raw store, the index factory and the processing step.
 */
package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalUploadIndexBase;

import java.io.Serializable;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;

/**
 * Base class for persisting data from an {@link ExternalUploadIndexBase}.
 */
public abstract class ExternalUploadPersisterBase<T extends Serializable> extends SolmeRioProcessorBase {

	/**
	 * process may replace this field, so after it runs the field can hold the artificial branch
	 * name instead of the real one.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor currentCommit;

	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "rw-index", description = "The index used for storing the element history.")
	public ElementHistoryIndex elementHistoryIndex;

	@Override
	public Object process() throws SolmeRioException {
		String mainBranchName = commitDescriptorIndex.getDefaultBranchName();

		// Uploads for the default branch are stored under an artificial branch name
		if (currentCommit.getBranchName().equals(mainBranchName)) {
			// For example, a commit on the default branch at timestamp 1000 becomes
			// "##ext-main-branch##" at 1000. This rewrite must happen before
			// getExternalUploadIndex reads the field.
			currentCommit = new CommitDescriptor("##ext-main-branch##", currentCommit.getTimestamp());
		}

		T commit = getExternalUploadIndex().getCommitInfo();
		// A missing commit info aborts the run with an exception rather than being skipped.
		if (commit == null) {
			throw new SolmeRioException("No commit found for commit " + currentCommit);
		}
		processCommit(commit);
		return null;
	}

	/** Getter that returns the store providing the external upload data. */
	protected abstract IStore getExternalUploadRawStore();

	/** Returns the external upload index for the current commit. */
	protected ExternalUploadIndexBase<T> getExternalUploadIndex() throws StorageException {
		String branch = currentCommit.getBranchName();
		long timestamp = currentCommit.getTimestamp();
		// The commit name joins branch and timestamp and selects which commit of the branched raw
		// store the read view exposes.
		byte[] commitName = BranchedStoreUtils.createCommitName(branch, timestamp);
		BranchCommitReadingStore branchCommitReadingStore = new BranchCommitReadingStore(getExternalUploadRawStore(),
				commitName);
		return createExternalUploadIndex(branchCommitReadingStore);
	}

	/** Getter that returns the index relevant for the external upload. */
	protected abstract ExternalUploadIndexBase<T> createExternalUploadIndex(BranchCommitReadingStore branchCommitReadingStore);

	/** Perform action on a commit-info. */
	protected abstract void processCommit(T commit) throws SolmeRioException;
}

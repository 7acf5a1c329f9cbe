/*
 * Declares the branched, compressed, no-rollback project index named "pre-commit-staging", which
 * holds PreCommitUploadCommit data. The retriever and the persister use the same name as their
 * raw-store parameter and read uploads through this index for each commit.
 */
package com.melnevo.index.precommit;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Project staging index for external uploads to the pre-commit process. */
@AIndex(name = PreCommitUploadStagingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class PreCommitUploadStagingIndex
		extends CommitAssociatedExternalUploadIndexBase<PreCommitUploadCommit> implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "pre-commit-staging";

	/** Constructor. */
	public PreCommitUploadStagingIndex(IStore store) {
		// All reading and writing of upload data comes from
		// CommitAssociatedExternalUploadIndexBase, which receives the store here.
		super(store);
	}

}

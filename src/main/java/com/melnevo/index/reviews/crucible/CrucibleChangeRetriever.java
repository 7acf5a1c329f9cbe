package com.melnevo.index.reviews.crucible;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.Arrays;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;

/**
 * Retrieves Crucible "Change" data.
 *
 * Stores fake commits in the change and file-change data indexes.
 *
 */
@ASolmeRioProcessor(description = "Retrieves Crucible change data.")
public class CrucibleChangeRetriever extends ExternalUploadChangeRetrieverBase<ReviewUpload> {

    /**
     * Replacement text for the removed {@link RepositoryChangeEntry} that had
     * to be embedded into the index
     */
    private static final String CRUCIBLE_REPOSITORY_CHANGE_ENTRY = "DUMMY_ENTRY";

    /** The name of the index containing the review changes. */
    public static final String REVIEW_CHANGES_INDEX_NAME = "external-review-changes";

    /** The name of the index containing the commit tree. */
    public static final String COMMIT_TREE_INDEX_NAME = "external-review-commit-tree";

    /** The name of the corresponding importer */
    public static final String BLOCK_NAME = "com.melnevo.index.reviews.CrucibleChangeRetriever";

    /** The index containing the raw data. */
    @ASolmeRioFieldParameter(parameter = "external-review-index", attribute = "raw-store", description = "The index mapping review IDs to reviews")
    public IStore externalReviewStore;

    /** The index containing all changes of the reviews */
    @ASolmeRioFieldParameter(parameter = "external-review-changes", attribute = "rw-index", description = "The index containing changes")
    public RepositoryChangeIndex changeIndex;

    /** The index containing the commit tree. */
    @ASolmeRioFieldParameter(parameter = "external-review-commit-tree", attribute = "rw-index", description = "The index containing the commit tree")
    public CommitTreeIndex commitTreeIndex;

    /** Repository identifier */
    private static final String CRUCIBLE_REPOSITORY_IDENTIFER = "Crucible review uploads";

    /** {@inheritDoc} */
    @Override
    protected CommitTreeIndex getCommitTreeIndex() {
        return commitTreeIndex;
    }

    /** {@inheritDoc} */
    @Override
    protected IStore getUploadStore() {
        return externalReviewStore;
    }

    /** {@inheritDoc} */
    @Override
    protected String getRepositoryIdentifier() {
        return CRUCIBLE_REPOSITORY_IDENTIFER;
    }

    /**
     * Inserts a fake commit for the upload into the repository change index.
     */
    @Override
    protected void processCommit(ReviewUpload commit, CommitDescriptor artificialCommitDescriptor)
            throws StorageException {

        // Correct timestamp, add redundant data
        long correctedTimestamp = timestampCorrectionIndex.obtainUniqueTimestamp(
                artificialCommitDescriptor.getTimestamp(), artificialCommitDescriptor.getBranchName(),
                CRUCIBLE_REPOSITORY_IDENTIFER);
        // The corrected timestamp doubles as the revision string, so two uploads on the same
        // branch never get the same revision.
        String revision = Long.toString(correctedTimestamp);

        // The change is recorded on the normal branch that the artificial upload branch resolves
        // to, not on the artificial branch itself.
        String resolvedBranchName = ExternalUploadServiceBase
                .resolveArtificialToNormalBranchName(artificialCommitDescriptor, mainBranchName).getBranchName();
        // The entry is a single placeholder ADD; it marks that the upload happened, not which
        // files were changed.
        RepositoryChangeEntry changeEntry = new RepositoryChangeEntry(
                CRUCIBLE_REPOSITORY_CHANGE_ENTRY, revision, ERepositoryChangeType.ADD,
                new CommitDescriptor(resolvedBranchName, correctedTimestamp)
        );

        // Exactly one change entry is written for each upload commit.
        changeIndex.addChangedFiles(Arrays.asList(changeEntry));
    }

}

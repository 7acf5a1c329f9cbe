package com.melnevo.index.reviews.crucible;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;
import com.melnevo.index.reviews.crucible.data.Repository;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index containing data about external code reviews.
 */
@AIndex(name = ExternalReviewIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class ExternalReviewIndex extends CommitAssociatedExternalUploadIndexBase<ReviewUpload>
		implements IProjectIndex {

	/** Key to store repository mappings under */
	public static final String REPOSITORY_MAPPING_KEY = "#-#repository-mapping#-#";

	/** Index name in config file. */
	public static final String INDEX_NAME = "external-review-index";

	/** Constructor */
	public ExternalReviewIndex(IStore store) {
		super(store);
	}

	/** Stores the given review upload as the current one. */
	public void setCurrentReviewUpload(ReviewUpload reviewUpload) throws StorageException {
		// Each call replaces the previously stored upload; only one upload is kept per history
		// timestamp.
		store.putWithString("#-#commit#-#", StorageUtils.serialize(reviewUpload));
	}

	/** Stores the repository mapping. */
	public void setRepositoryMapping(HashMap<String, Repository> repositoryMapping) throws StorageException {
		// Stored separately from the upload so it can be updated without a review upload.
		store.putWithString(REPOSITORY_MAPPING_KEY, StorageUtils.serialize(repositoryMapping));
	}

	/** Returns the current review upload, or null if none is stored. */
	public ReviewUpload getCurrentReviewUpload() throws StorageException {
		// The key must match the one used when writing the upload above.
		return (ReviewUpload) StorageUtils.deserialize(store.getWithString("#-#commit#-#"));
	}

	/** Returns the stored repository mapping. */
	@SuppressWarnings("unchecked")
	public Map<String, Repository> getRepositoryMapping() throws StorageException {
		// The cast matches the HashMap type written by setRepositoryMapping.
		return (HashMap<String, Repository>) StorageUtils.deserialize(store.getWithString(REPOSITORY_MAPPING_KEY));
	}

}

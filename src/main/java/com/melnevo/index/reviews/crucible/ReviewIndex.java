package com.melnevo.index.reviews.crucible;

import com.melnevo.index.reviews.crucible.data.DetailedReviewData;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index mapping review ids to the persisted {@link DetailedReviewData}. */
@AIndex(name = ReviewIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ReviewIndex extends SerializationBasedValueIndexBase<DetailedReviewData> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "reviews";

	/** Constructor. */
	public ReviewIndex(IStore store) {
		super(store);
	}

	/** Stores the given review under its id, replacing a previous version. */
	public void addReview(DetailedReviewData review) throws StorageException {
		// The key is getId(), which is null when the JSON had no permaId, so reviews stored here
		// need an id. Storing the same id again overwrites the earlier entry.
		setValue(review.getId(), review);
	}
}

package com.melnevo.index.reviews.crucible;

import com.melnevo.index.reviews.crucible.data.DetailedReviewData;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;

/** The detailed reviews fetched from Crucible in one synchronization, stored as one upload commit. */
public class ReviewUpload extends CommitAssociatedObjectBase {

	/** SolmeRio serialization ID */
	private static final long serialVersionUID = 1L;

	/** The fetched reviews. */
	private final ArrayList<DetailedReviewData> detailedReviewData;

	/** Constructor. */
	public ReviewUpload(List<DetailedReviewData> detailedReviewData, long timestamp) {
		super(timestamp);
		// Only the list is copied, so later changes to the caller's list do not reach this upload.
		// The review objects themselves are shared.
		this.detailedReviewData = new ArrayList<>(detailedReviewData);
	}

	/** Returns the fetched reviews. */
	public List<DetailedReviewData> getDetailedReviewData() {
		// Returns the internal list itself, so changes made by callers alter this upload.
		return detailedReviewData;
	}
}

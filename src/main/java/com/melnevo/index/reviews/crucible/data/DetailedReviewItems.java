package com.melnevo.index.reviews.crucible.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The items of a detailed Crucible review (JSON object "reviewItems"). */
public class DetailedReviewItems implements Serializable {

	/** SolmeRio serialization ID */
	private static final long serialVersionUID = 1L;

	/** The review items. */
	private List<DetailedReviewItem> reviewItem;

	/** Returns the review items (never null). */
	public List<DetailedReviewItem> getReviewItem() {
		if (reviewItem == null) {
			// Returns a fresh empty list when the JSON had no items, so adding to it changes
			// nothing stored.
			return new ArrayList<>();
		}
		return reviewItem;
	}
}

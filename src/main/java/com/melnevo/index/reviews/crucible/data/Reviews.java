package com.melnevo.index.reviews.crucible.data;

import java.util.ArrayList;
import java.util.List;

/** List of reviews returned by the Crucible review filters, mapped from JSON. */
public class Reviews {

	/** The reviews. */
	private List<ReviewData> reviewData;

	/** Returns the reviews (a new modifiable list). */
	public List<ReviewData> getReviewData() {
		// Never returns null, and the copy keeps callers' edits away from this object.
		if (reviewData == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(reviewData);
	}
}

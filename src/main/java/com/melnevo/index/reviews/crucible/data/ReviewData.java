package com.melnevo.index.reviews.crucible.data;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;

/** Summary of a Crucible review as returned by the review filters, mapped from JSON. */
public class ReviewData implements Serializable {

	/** SolmeRio serialization ID */
	private static final long serialVersionUID = 1L;

	/** Crucible state of reviews that are finished. */
	private static final String STATE_CLOSED = "Closed";

	/** Crucible states of reviews that were abandoned. */
	private static final String[] DELETED_STATES = { "Dead", "Rejected" };

	/** The permanent id object of the review (JSON: {"id": "CR-1"}). */
	private Map<String, String> permaId;

	/** The name of the review. */
	private String name;

	/** The Crucible state of the review. */
	private String state;

	/** The creation date of the review. */
	private LocalDateTime createDate;

	/** Returns the permanent id of the review, e.g. "CR-1". */
	public String getId() {
		if (permaId == null) {
			return null;
		}
		// Returns null when the map has no "id" entry.
		return permaId.get("id");
	}

	/** Returns the creation date of the review. */
	public LocalDateTime getCreateDate() {
		return createDate;
	}

	/** Returns whether the review is dead or rejected. */
	public boolean isDeleted() {
		for (String deletedState : DELETED_STATES) {
			// The call runs on the constant, so a null state counts as not deleted. Letter case is
			// ignored.
			if (deletedState.equalsIgnoreCase(state)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the review is closed. */
	public boolean isCompleted() {
		// A null state gives false. Letter case is ignored.
		return STATE_CLOSED.equalsIgnoreCase(state);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// A null id or field is printed as "null".
		return getId() + " (" + name + ", " + state + ")";
	}
}

package com.melnevo.index.repository.git.gerrit;

/** Votes Melnevo gives in the review label of a Gerrit change. */
public enum EGerritReviewVote {

	/** The change looks good (+1). */
	RECOMMEND("+1"),

	/** The change should be improved (-1). */
	DISLIKE("-1");

	/** The label value sent to Gerrit. */
	private final String label;

	/** Constructor. */
	EGerritReviewVote(String label) {
		// The label text is sent to Gerrit unchanged, e.g. "+1" for RECOMMEND.
		this.label = label;
	}

	/** Returns the label value sent to Gerrit. */
	public String getLabel() {
		return label;
	}
}

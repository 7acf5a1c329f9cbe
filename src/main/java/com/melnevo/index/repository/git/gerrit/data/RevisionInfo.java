package com.melnevo.index.repository.git.gerrit.data;

/**
 * POJO class for parsing the gerrit responses regarding the list of revisions in a change
 */
public class RevisionInfo implements Comparable<RevisionInfo> {
	public int _number;

	@Override
	public int compareTo(RevisionInfo other) {
		// Orders revisions by patch set number, so the maximum is the newest revision.
		return Integer.compare(this._number, other._number);
	}
}

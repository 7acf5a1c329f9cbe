package com.melnevo.index.reviews.crucible.data;

import com.melnevo.index.reviews.crucible.FileInRevision;

import java.util.HashSet;
import java.util.Set;

/**
 * Review data including the review items, mapped from the JSON of the Crucible review details.
 * Additionally keeps the files in revisions that lie in the revision ranges of the review, which
 * are computed during persisting.
 */
public class DetailedReviewData extends ReviewData {

	/** SolmeRio serialization ID */
	private static final long serialVersionUID = 1L;

	/** The review items (may be null). */
	private DetailedReviewItems reviewItems;

	/** Files in revisions found in the revision ranges of the review items (not part of the JSON). */
	private HashSet<FileInRevision> fileInRevisionsInRange;

	/** Returns the review items (may be null). */
	public DetailedReviewItems getReviewItems() {
		return reviewItems;
	}

	/** Adds the given files in revisions that lie in the revision ranges of the review. */
	public void addFileInRevisionsInRange(Set<FileInRevision> filesInRevisions) {
		// Created on first use. It stays null after JSON mapping and for reviews that never get
		// range files.
		if (fileInRevisionsInRange == null) {
			fileInRevisionsInRange = new HashSet<>();
		}
		// The argument must not be null, since addAll on null throws.
		fileInRevisionsInRange.addAll(filesInRevisions);
	}

	/**
	 * Returns all files in revisions of the review: those of the expanded revisions of all items and
	 * those in the revision ranges.
	 */
	public Set<FileInRevision> extractFilesInRevisions() {
		Set<FileInRevision> result = new HashSet<>();
		// Both sources may be null. Entries present in both collapse into one, because
		// FileInRevision compares by path and revision.
		if (reviewItems != null) {
			for (DetailedReviewItem item : reviewItems.getReviewItem()) {
				for (ExpandedRevision revision : item.getExpandedRevisions()) {
					result.add(new FileInRevision(revision.getPath(), revision.getRevision()));
				}
			}
		}
		if (fileInRevisionsInRange != null) {
			result.addAll(fileInRevisionsInRange);
		}
		return result;
	}
}

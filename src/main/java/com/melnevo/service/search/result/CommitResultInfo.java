package com.melnevo.service.search.result;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

/** Information on a found commit: revision, author and the number of added, changed and deleted files. */
public class CommitResultInfo {

	/** The revision. */
	private final String revision;

	/** The author. */
	private final String author;

	/** The number of added files. */
	private final int addedFiles;

	/** The number of changed files. */
	private final int changedFiles;

	/** The number of deleted files. */
	private final int deletedFiles;

	/** Constructor; the entry may be null if the commit is not in the repository log (then all is empty). */
	public CommitResultInfo(RepositoryLogEntry entry) {
		// A commit missing from the log gives null revision and author and zero file counts.
		if (entry == null) {
			revision = null;
			author = null;
			addedFiles = changedFiles = deletedFiles = 0;
			return;
		}
		revision = entry.getRevision();
		author = entry.getAuthor();
		addedFiles = entry.getNumAddedFiles();
		changedFiles = entry.getNumChangedFiles();
		deletedFiles = entry.getNumDeletedFiles();
	}
}

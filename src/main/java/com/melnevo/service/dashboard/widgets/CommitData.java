package com.melnevo.service.dashboard.widgets;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

/** The data of the commit chart: the time range covered and the commits of each shown author, in display order. */
public class CommitData {

	/** Timestamp of the first commit. */
	private final long firstCommitTimestamp;

	/** Timestamp of the last commit. */
	private final long lastCommitTimestamp;

	/** The commits by author; the map order is the display order. */
	private final Map<String, List<RepositoryLogEntry>> commitsByAuthors;

	/** Constructor. */
	public CommitData(long firstCommitTimestamp, long lastCommitTimestamp,
			Map<String, List<RepositoryLogEntry>> commitsByAuthors) {
		// The map is stored as given, not copied. Its iteration order stays the display order, and
		// later changes by the caller show through.
		this.firstCommitTimestamp = firstCommitTimestamp;
		this.lastCommitTimestamp = lastCommitTimestamp;
		this.commitsByAuthors = commitsByAuthors;
	}
}

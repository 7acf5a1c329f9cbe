package org.solmerio.engine.service.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Summary of the commit activity of a project. */
public class RepositoryActivitySummary implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Number of commits in the last 24 hours. */
	private final int commitsLast24Hours;

	/** Number of commits in the last 7 days. */
	private final int commitsLast7Days;

	/** Number of commits in the last 30 days. */
	private final int commitsLast30Days;

	/** Total number of commits. */
	private final int commitsTotal;

	/** Timestamp of the first commit. */
	private final long firstCommitTimestamp;

	/** Timestamp of the newest commit. */
	private final long newestCommitTimestamp;

	/** The first and the most recent revision of each repository. */
	private final List<RevisionRange> repositoryRevisionRanges = new ArrayList<>();

	/** Constructor. */
	public RepositoryActivitySummary(int commitsLast24Hours, int commitsLast7Days, int commitsLast30Days,
			int commitsTotal, long firstCommitTimestamp, long newestCommitTimestamp) {
		// Values are stored as given; no ordering between the 24-hour, 7-day, 30-day and total
		// counts is checked.
		this.commitsLast24Hours = commitsLast24Hours;
		this.commitsLast7Days = commitsLast7Days;
		this.commitsLast30Days = commitsLast30Days;
		this.commitsTotal = commitsTotal;
		this.firstCommitTimestamp = firstCommitTimestamp;
		this.newestCommitTimestamp = newestCommitTimestamp;
	}

	/** Adds the first and the most recent revision of a repository. */
	public void addRepositoryRevisionRange(String repository, String firstRevision, String mostRecentRevision) {
		// Ranges keep insertion order and duplicates, so adding the same repository twice stores
		// two ranges.
		repositoryRevisionRanges.add(new RevisionRange(repository, firstRevision, mostRecentRevision));
	}

	/** The revisions of one repository. */
	private static class RevisionRange implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The repository. */
		private final String repository;

		/** The first revision. */
		private final String firstRevision;

		/** The most recent revision. */
		private final String mostRecentRevision;

		/** Constructor. */
		private RevisionRange(String repository, String firstRevision, String mostRecentRevision) {
			// RevisionRange must stay Serializable because the summary serializes its list of
			// ranges.
			this.repository = repository;
			this.firstRevision = firstRevision;
			this.mostRecentRevision = mostRecentRevision;
		}
	}
}

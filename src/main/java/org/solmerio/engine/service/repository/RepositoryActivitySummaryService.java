/*
 * Builds a summary of commit activity from the repository log index. It counts commits in three
 * windows that all end at the same current time. It also reads every log entry to get a total
 * count and each repository's first-seen and last-seen revision, and takes the oldest and newest
 * timestamps from the index. getFirstCommitDate reuses the oldest-timestamp lookup for callers
 * outside a request and treats 0 as "no commits".
 */
package org.solmerio.engine.service.repository;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Provides summary information about the commit activity in the project.
 */
@ASolmeRioService(id = "repository-activity-summary", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Provides summary information about the commit activity in a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryActivitySummary", description = "Returns a RepositoryActivitySummary object containing information about the commit activity in the project.")
public class RepositoryActivitySummaryService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		RepositoryLogIndex index = openProjectIndex(RepositoryLogIndex.class,
				null);

		// The current time is captured once, so all three windows share the same end point.
		long now = System.currentTimeMillis();
		long last24Hours = now - DateUtils.daysToMilliseconds(1);
		long last7Days = now - DateUtils.daysToMilliseconds(7);
		long last30Days = now - DateUtils.daysToMilliseconds(30);

		// Each window is queried on its own and they overlap: a commit from an hour ago counts in
		// all three, so the 24-hour count is never larger than the 7-day count, and that is never
		// larger than the 30-day count.
		int commitsLast24Hours = index.getEntries(last24Hours, now).size();
		int commitsLast7Days = index.getEntries(last7Days, now).size();
		int commitsLast30Days = index.getEntries(last30Days, now).size();

		Map<String, String> firstRevisionMapping = new HashMap<>();
		Map<String, String> mostRecentRevisionMapping = new HashMap<>();

		// The two maps are filled as a side effect; the returned list is the full log, and its
		// size becomes the total commit count.
		List<RepositoryLogEntry> allEntries = collectRevisionMappings(index,
				firstRevisionMapping, mostRecentRevisionMapping);

		RepositoryActivitySummary summary = new RepositoryActivitySummary(
				commitsLast24Hours, commitsLast7Days, commitsLast30Days,
				allEntries.size(), getFirstCommitTimestamp(index),
				getNewestCommitTimestamp(index));

		// Looking up only the keys of the first-revision map is enough, because
		// collectRevisionMappings puts every repository identifier into both maps, so the
		// most-recent lookup never misses.
		for (String repository : firstRevisionMapping.keySet()) {
			summary.addRepositoryRevisionRange(repository,
					firstRevisionMapping.get(repository),
					mostRecentRevisionMapping.get(repository));
		}

		return serializeObjectToHttp(summary, query);
	}

	/** Calculates the date of the first commit in the given storage system. */
	public static Optional<Date> getFirstCommitDate(
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		RepositoryLogIndex index = projectStorageSystem.openProjectIndex(
				RepositoryLogIndex.class, null);
		long timestamp = getFirstCommitTimestamp(index);
		// A timestamp of 0 is taken to mean the index has no commits, and it becomes an empty
		// Optional instead of a Date at the epoch.
		if (timestamp != 0) {
			return Optional.of(new Date(timestamp));
		}
		return Optional.empty();
	}

	/** Calculates the timestamp of the first commit. */
	private static long getFirstCommitTimestamp(RepositoryLogIndex index)
			throws StorageException {
		return index.getOldestTimestamp();
	}

	/** Calculates the timestamp of the newest commit. */
	private static long getNewestCommitTimestamp(RepositoryLogIndex index)
			throws StorageException {
		return index.getNewestTimestamp();
	}

	/** Collects the first and last revision of each repository. */
	private static List<RepositoryLogEntry> collectRevisionMappings(
			RepositoryLogIndex index, Map<String, String> firstRevisionMapping,
			Map<String, String> mostRecentRevisionMapping)
			throws StorageException {
		// The range from 0 to Long.MAX_VALUE covers every non-negative timestamp, so this reads
		// the whole log in one query.
		List<RepositoryLogEntry> allEntries = index.getEntries(0,
				Long.MAX_VALUE);
		for (RepositoryLogEntry entry : allEntries) {
			// The first revision is stored only the first time a repository is seen, so it is the
			// earliest in the order getEntries returns entries. For entries A/r1, B/r7, A/r2 this
			// gives {A: r1, B: r7}.
			if (!firstRevisionMapping.containsKey(entry
					.getRepositoryIdentifier())) {
				firstRevisionMapping.put(entry.getRepositoryIdentifier(),
						entry.getRevision());
			}
			// This is overwritten on every entry, so the last one seen wins. The same example
			// gives {A: r2, B: r7}.
			mostRecentRevisionMapping.put(entry.getRepositoryIdentifier(),
					entry.getRevision());
		}
		// The list is returned so the caller can use its size without querying the index a second
		// time.
		return allEntries;
	}

}

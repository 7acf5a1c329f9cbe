/*
 * Answers a commit-chart request by building a sorted map from author name to that author's
 * repository log entries, plus the first and last commit timestamps. processQuery reads the path,
 * minimum commit count and sort order, then expands the path to architecture-free source paths. It
 * fetches log entries along the first-parent history between start and end, and keeps only entries
 * whose commits touched those paths. The kept entries are grouped by resolved author name, authors
 * below the minimum are dropped, and the remaining map is sorted and wrapped in CommitData. When
 * no author remains, an empty int array is serialized instead, so callers receive two different
 * response shapes.
 */
package com.melnevo.service.dashboard.widgets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ESortingOrder;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Generates data for a commit chart. The commit chart shows for a given path in a range in the history which authors
 * made how many commits.
 */
@ASolmeRioService(id = CommitTrackingService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Collects all commits done by specific users")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, List<RepositoryLogEntry>>", description = "Returns a map with all commiting users as keys and their commits as corresponding list")
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(name = "path", description = "the path which should be tracked", required = true),
        @ASolmeRioServiceParameterDoc(name = "commits", description = "the minimal number of commits, an author needs to be included. Defaults to 0.", required = false),
        @ASolmeRioServiceParameterDoc(name = "order", description = "the order, how the authors should be sorted. Defaults to sorting by Time. Accepts values of ESortingOrder.", required = false) })

public class CommitTrackingService extends TimeRangeResourceServiceBase {

    // The tracked path comes from this query parameter, not from the uniformPath argument that
    // processQuery receives.
    private static final String PATH_PARAMETER = "path";

    /**
     * The service name.
     */
    public static final String SERVICE_NAME = "commit-chart";

    /**
     * Collects all commits done in the timespan between the given start and end date. Collects data from the
     * repository log index and the ArchitectureMetricsUtils. Returns the commits of all authors.
     */
    @Override
    protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
            HistoryAccessOption historyAccessOption) throws ServiceException, StorageException {

        query.requireParameter(PATH_PARAMETER);
        String path = query.getStringParameter(PATH_PARAMETER);
        // With the default of 0 no author is dropped for having too few commits, because a list
        // size is never below zero.
        int numberOfCommits = query.getIntParameter("commits", 0);
        // The order string is parsed only later, in sortAuthors; the default is the TIME
        // constant's name.
        String sortingOrder = query.getStringParameter("order",
                ESortingOrder.TIME.name());

        // Expands the requested path into the source paths used to test which commits touched it.
        List<String> allPaths = ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(path, getProjectStorageSystem(),
                historyAccessOption);
        List<RepositoryLogEntry> repositoryEntries = retrieveCommits(start, end);
        // Filtering by path happens before grouping, so authors with no commits on these paths
        // never appear as keys.
        List<RepositoryLogEntry> repositoryEntriesInPaths = filterPaths(allPaths, repositoryEntries);

        Map<String, List<RepositoryLogEntry>> commitsByAuthors = mapCommitsToAuthors(repositoryEntriesInPaths);
        Map<String, List<RepositoryLogEntry>> filteredEntries = filterAuthors(numberOfCommits, commitsByAuthors);
        // An empty result gives the client an empty JSON array rather than a CommitData object.
        if (filteredEntries.isEmpty()) {
            int[] emptyArray = new int[0];
            return serializeObjectToHttp(emptyArray, query);
        }
        // The first timestamp comes from the first entry of whichever author list
        // CollectionUtils.getAny yields. The last timestamp comes from the last entry of the last
        // author in insertion order. Both are read before sortAuthors reorders the map.
        long firstCommitTimestamp = CollectionUtils.getAny(filteredEntries.values()).get(0).getTimestamp();
        long lastCommitTimestamp = CollectionUtils.getLast(
                        CollectionUtils.getLast(new ArrayList<>(filteredEntries.values())))
                .getTimestamp();
        // Sorting rebuilds the map, so the result replaces commitsByAuthors, which filterAuthors
        // has already mutated in place.
        commitsByAuthors = sortAuthors(filteredEntries, sortingOrder);

        return new CommitData(firstCommitTimestamp, lastCommitTimestamp, commitsByAuthors);
    }

    /**
     * Collects commits from the repository log of the repository log index as RepositoryLogEntry objects in the
     * timespan between the given start and end date. Returns a list of entry objects which contains all needed data.
     */
    private List<RepositoryLogEntry> retrieveCommits(CommitDescriptor start, CommitDescriptor end)
            throws StorageException, BadRequestException {
        // All three indexes in this class are opened with a null history access option, unlike the
        // architecture lookup, which receives the caller's option.
        CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
        // Looks for a commit on end's branch no earlier than start's timestamp; finding none means
        // the timespan is empty, and this is reported as a bad request naming the branch and both
        // timestamps.
        Optional<CommitDescriptor> firstCommit = commitIndex.getFirstActualCommitBefore(end, start.getTimestamp());
        if (!firstCommit.isPresent()) {
            throw new BadRequestException(
                    "Could not find any commit on branch " + end.getBranchName() + " in the timespan "
                            + start.getTimestamp() + " - " + end.getTimestamp());
        }
        // Walks the first-parent chain back from that commit as far as start's timestamp, so
        // commits reachable only through merged side branches are not included.
        List<CommitDescriptor> commitHistory = commitIndex.getCommitHistoryWithFirstParentCommits(firstCommit.get(),
                start.getTimestamp());
        RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
        return logIndex.getEntries(commitHistory);
    }

    /**
     * Filters commits by relevant paths.
     */
    private List<RepositoryLogEntry> filterPaths(List<String> paths, List<RepositoryLogEntry> unfilteredEntries)
            throws StorageException {
        // Projects each entry to its commit so the file index can test all commits in one call.
        List<CommitDescriptor> unfilteredCommits = CollectionUtils.map(unfilteredEntries,
                CommitAssociatedObjectBase::getCommit);
        Set<CommitDescriptor> commitsInPaths = filterCommitsByPaths(paths, unfilteredCommits);
        // The set lookup keeps each entry whose commit touched at least one of the paths, in the
        // original order.
        return CollectionUtils.filter(unfilteredEntries, commit -> commitsInPaths.contains(commit.getCommit()));
    }

    /**
     * Filters commits by paths.
     */
    private Set<CommitDescriptor> filterCommitsByPaths(List<String> paths, List<CommitDescriptor> commits)
            throws StorageException {

        RepositoryLogFileIndex logIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
        return logIndex.getCommitsWithEntriesAtPaths(commits, paths);
    }

    /**
     * Groups the given repository log entries by the full name of their author, resolved via the user aliases.
     */
    private Map<String, List<RepositoryLogEntry>> mapCommitsToAuthors(List<RepositoryLogEntry> repositoryEntries)
            throws StorageException {

        // LinkedHashMap keeps authors in the order they first appear, which the last-timestamp
        // lookup in processQuery relies on.
        LinkedHashMap<String, List<RepositoryLogEntry>> commitsByAuthors = new LinkedHashMap<>();
        UserAliasLookup userLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
        for (RepositoryLogEntry entry : repositoryEntries) {
            // Resolving aliases merges entries from several aliases of one person under a single
            // full-name key.
            String firstAndLastName = userLookup.resolveAliasToFullName(entry.getAuthor());
            if (!commitsByAuthors.containsKey(firstAndLastName)) {
                List<RepositoryLogEntry> entriesOfCurrentAuthor = new ArrayList<>();
                entriesOfCurrentAuthor.add(entry);
                commitsByAuthors.put(firstAndLastName, entriesOfCurrentAuthor);
            } else {
                commitsByAuthors.get(firstAndLastName).add(entry);
            }
        }
        return commitsByAuthors;
    }

    /**
     * Filters authors by a given minimum of needed commits inside the timespan. Removes all authors with fewer commits
     * than the given minimum number of commits.
     */
    private static Map<String, List<RepositoryLogEntry>> filterAuthors(int minimumCommits,
            Map<String, List<RepositoryLogEntry>> commitsByAuthors) {
        // filter out "Melnevo import" entries unless they are the only ones
        if (commitsByAuthors.size() > 1) {
            // The import pseudo-author is removed only when at least one other author exists; for
            // example, {Melnevo import: 3, X: 2} becomes {X: 2}, while {Melnevo import: 3} stays
            // unchanged.
            commitsByAuthors.remove("Melnevo import");
        }

        // Removing through the values iterator deletes the whole map entry without a
        // ConcurrentModificationException. For example, with a minimum of 2, an author with a
        // single entry is dropped.
        Iterator<List<RepositoryLogEntry>> iterator = commitsByAuthors.values().iterator();
        while(iterator.hasNext()) {
            List<RepositoryLogEntry> logEntries = iterator.next();
            if (logEntries.size() < minimumCommits) {
                iterator.remove();
            }
        }
        return commitsByAuthors;
    }

    /**
     * Sorts the authors by a given frontend value. Returns one of three types of sorted authors map.
     */
    private static Map<String, List<RepositoryLogEntry>> sortAuthors(
            Map<String, List<RepositoryLogEntry>> commitsByAuthors, String sortingOrder) {

        // The order is matched case-insensitively against ESortingOrder constants; TIME and any
        // other value not handled by a named case use the default branch.
        ESortingOrder order = EnumUtils.valueOfIgnoreCase(ESortingOrder.class, sortingOrder);

        Comparator<Map.Entry<String, List<RepositoryLogEntry>>> comparator;
        switch (order) {
            case NUMBER_OF_COMMITS:
                // Ascending by commit count, so the author with the fewest commits comes first;
                // subtracting list sizes cannot overflow because both are non-negative.
                comparator = (author1, author2) -> author1.getValue().size() - author2.getValue().size();
                break;
            case ALPHABETICALLY:
                // The arguments are swapped, so authors sort case-insensitively in reverse
                // alphabetical order, for example "zoe" before "Adam".
                comparator = (author1, author2) -> author2.getKey().toLowerCase()
                        .compareTo(author1.getKey().toLowerCase());
                break;
            default:
                // Ascending by the timestamp of each author's last entry, so the author whose
                // latest listed commit is oldest comes first.
                comparator = (author1, author2) -> Long.compare(
                        author1.getValue().get(author1.getValue().size() - 1).getTimestamp(),
                        author2.getValue().get(author2.getValue().size() - 1).getTimestamp());
                break;
        }

        List<Map.Entry<String, List<RepositoryLogEntry>>> sortedList = CollectionUtils.sort(commitsByAuthors.entrySet(),
                comparator);

        // A fresh LinkedHashMap preserves the sorted order when the map is serialized.
        commitsByAuthors = new LinkedHashMap<>();

        for (Map.Entry<String, List<RepositoryLogEntry>> entry : sortedList) {
            commitsByAuthors.put(entry.getKey(), entry.getValue());
        }

        return commitsByAuthors;
    }
}

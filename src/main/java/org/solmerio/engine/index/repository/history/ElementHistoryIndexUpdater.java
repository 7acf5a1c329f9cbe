/*
 * Turns the current commit's repository changes into element history entries and writes them all
 * to the element history index with one setValues call. extractAddedAndDeletedPaths first checks
 * each change against the path's last indexed change type. It puts EDIT entries straight into a
 * shared PairList and gathers ADD and DELETE paths into two sets. applyHistoryMatchingHeuristics
 * then runs the registered matchers over those sets, letting them replace added paths with their
 * own entries. It finally appends default ADD and DELETE entries for whatever is left.
 * Inconsistent change sequences are only logged, and logging is skipped for merge commits.
 */
package org.solmerio.engine.index.repository.history;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.history.match.IElementHistoryMatcher;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An element history index updater which updates the element history at the
 * index accordingly with the changes of the current revision.
 */
@ASolmeRioProcessor(description = "Updates the history of an element based on the repository changes.")
public class ElementHistoryIndexUpdater extends RepositoryChangesDeltaProcessorBase {

    /** {@link CommitDescriptor} holding the current commit. */
    @ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
    public CommitDescriptor commit;

    /** The element history index. */
    @ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "rw-index", description = "The index used for storing the element history.")
    public ElementHistoryIndex index;

    /** The heuristic for matching moves. */
    private final List<IElementHistoryMatcher> matchers = new ArrayList<>();

    /** Adds a new match heuristic for detecting moves. */
    @ASolmeRioParameter(name = "matcher", description = "Adds a heuristic for matching elements.")
    public void addMatcher(@ASolmeRioAttribute(name = "ref", description = "The matcher.") IElementHistoryMatcher matcher) {
        // Matchers run in registration order. Each later matcher sees the added paths already
        // claimed by earlier ones removed.
        matchers.add(matcher);
    }

    /** {@inheritDoc} */
    @Override
    public Object process() throws SolmeRioException {
        Set<String> addedPaths = new HashSet<>();
        Set<String> deletedPaths = new HashSet<>();

        PairList<String, ElementHistoryEntry> values = new PairList<>();
        extractAddedAndDeletedPaths(addedPaths, deletedPaths, values);

        // This step must follow the extraction because it consumes the sets and the PairList that
        // extraction filled.
        applyHistoryMatchingHeuristics(addedPaths, deletedPaths, values);
        // Nothing is written until all matchers have run. An exception thrown earlier leaves the
        // index untouched.
        index.setValues(values);
        return null;
    }

    /** Extracts the paths of added and deleted elements */
    private void extractAddedAndDeletedPaths(Set<String> addedPaths, Set<String> deletedPaths,
            PairList<String, ElementHistoryEntry> values) throws SolmeRioException {
        List<RepositoryChangeEntry> changeEntries = getChangeEntries();
        List<String> changedPaths = CollectionUtils.map(changeEntries, RepositoryChangeEntry::getPath);
        // The lookup uses the same path list, so lastEntries.get(i) belongs to
        // changeEntries.get(i). A null element means the path has no history.
        List<ElementHistoryEntry> lastEntries = index.getValues(changedPaths);
        // The commit is the same for every entry, so the merge check is done once.
        boolean mergeCommit = isMergeCommit(commit);

        for (int i = 0; i < changeEntries.size(); i++) {
            RepositoryChangeEntry changeEntry = changeEntries.get(i);
            String path = changeEntry.getPath();
            ElementHistoryEntry historyEntry = lastEntries.get(i);
            ERepositoryChangeType lastChange = null; // if null, the resource is
                                                     // "unknown"
            if (historyEntry != null) {
                lastChange = historyEntry.getChangeType();
            }

            ERepositoryChangeType change = changeEntry.getChangeType();
            switch (change) {
            case ADD:
                // An ADD for a path whose last change was ADD or EDIT means it already exists.
                // This is only a warning, and the path is still treated as added.
                if (!mergeCommit && (ERepositoryChangeType.ADD == lastChange || ERepositoryChangeType.EDIT == lastChange)) {
                    logUnexpectedChangeTypeError(ELogLevel.WARN, path, lastChange, change);
                }
                addedPaths.add(path);
                break;
            case DELETE:
                // Deleting an unknown or already deleted path is logged as an error. The path is
                // still collected for a DELETE entry.
                if (!mergeCommit && (lastChange == null || lastChange == ERepositoryChangeType.DELETE)) {
                    logUnexpectedChangeTypeError(ELogLevel.ERROR, path, lastChange, change);
                }
                deletedPaths.add(path);
                break;
            case EDIT:
                values.add(changeEntry.getPath(), new ElementHistoryEntry(changeEntry.getChangeType(), commit));
                // An EDIT is expected only on a path that currently exists. For example, an EDIT
                // after DELETE logs at ERROR level but the entry is kept.
                if (!mergeCommit && (lastChange == null || lastChange == ERepositoryChangeType.DELETE)) {
                    logUnexpectedChangeTypeError(ELogLevel.ERROR, path, lastChange, change);
                }
                values.add(path, new ElementHistoryEntry(change, commit));
                break;
            default:
                // Any other change type aborts processing before anything is written to the index.
                throw new AssertionError("RepositoryChangeEntry should not contain ORIGIN_CHANGE entries!");
            }
        }
    }

    /** If a commit merges in content, we do not expect perfect consistency. */
    private static boolean isMergeCommit(CommitDescriptor commit) {

        // A commit without parent information is never treated as a merge.
        if (commit instanceof ParentedCommitDescriptor) {
            ParentedCommitDescriptor parentedCommitDescriptor = (ParentedCommitDescriptor) commit;
            // Two or more parents make this a merge commit.
            if (parentedCommitDescriptor.getParentCommits().size() > 1) {
                return true;
            }
            
            // A single parent on another branch also counts as merging in content. For example,
            // parent on "main" and commit on "feature" gives true. No parents gives false.
            if (!parentedCommitDescriptor.getParentCommits().isEmpty()) {
                return !commit.getBranchName().equals(parentedCommitDescriptor.getParentCommits().get(0).getBranchName());
            }
        }
        return false;
    }

    /** Logs an error message constructed from the given args. */
    private void logUnexpectedChangeTypeError(ELogLevel level, String path, ERepositoryChangeType lastChangeType,
            ERepositoryChangeType changeType) {
        String message;
        if (lastChangeType != null) {
            message = "Obtained " + changeType + " after " + lastChangeType + " for ";
        } else {
            message = "Obtained " + changeType + " for previously unseen path ";
        }

        // For example, this produces "Obtained DELETE after DELETE for a/B.java. Check for
        // potential overlap of repository connectors".
        getLogger().log(level, message + path + ". Check for potential overlap of repository connectors");
    }

    /** Apply all matching heuristic which may override the current entries. */
    private void applyHistoryMatchingHeuristics(Set<String> addedPaths, Set<String> deletedPaths,
            PairList<String, ElementHistoryEntry> values) throws SolmeRioException {

        for (IElementHistoryMatcher matcher : matchers) {
            // The matcher receives the live sets. deletedPaths is not changed here, so the origin
            // of a detected move still gets its DELETE entry below.
            Map<String, ElementHistoryEntry> result = matcher.match(addedPaths, deletedPaths, commit);
            for (Map.Entry<String, ElementHistoryEntry> entry : result.entrySet()) {
                values.add(entry.getKey(), entry.getValue());
                // Removing the matched path keeps it from also getting a default ADD entry, and
                // hides it from later matchers.
                addedPaths.remove(entry.getKey());
            }
        }

        // default ADD, DELETE entries which are not removed by a matcher above
        for (String added : addedPaths) {
            values.add(added, new ElementHistoryEntry(ERepositoryChangeType.ADD, commit));
        }
        for (String deleted : deletedPaths) {
            values.add(deleted, new ElementHistoryEntry(ERepositoryChangeType.DELETE, commit));
        }
    }

}

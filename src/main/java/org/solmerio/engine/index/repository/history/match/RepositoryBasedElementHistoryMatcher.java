/*
 * Matches added paths using origin (copy or move) information that the version control system
 * recorded in the project repository change index. match reads only the keys that the index delta
 * reports as added or changed and turns them into path-and-revision identifiers. It loads those
 * change entries and maps every added path that has an origin to a history entry. That entry links
 * the origin path and origin commit to the current commit. match relies on the index and delta
 * given to setRepositoryChangesInput, so the setter has to run first. The deletedPaths argument is
 * not used.
 */
package org.solmerio.engine.index.repository.history.match;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A element history matcher which uses copy and move information of the
 * underlying version control system.
 */
@ASolmeRioProcessor(description = "A element history matcher picking information from the repository.")
public class RepositoryBasedElementHistoryMatcher extends ElementHistoryMatcherBase {

    /** The repository change index. */
    private ProjectRepositoryChangeIndex changeIndex;

    /** The delta of the repository change index. */
    private KeyDelta changeDelta;

    /** Sets the repository change index input. */
    @ASolmeRioParameter(name = "project-repositorychanges", minOccurrences = 1, maxOccurrences = 1, description = "Sets the source for the repository changes.")
    public void setRepositoryChangesInput(
            @ASolmeRioAttribute(name = "r-index", description = "The index used for the repository changes.") ProjectRepositoryChangeIndex index,
            @ASolmeRioAttribute(name = "delta", description = "The delta of the changes in the content store.") KeyDelta delta) {
        // Both values are kept as a pair because match reads entries from this index using keys
        // taken from this delta.
        changeIndex = index;
        changeDelta = delta;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, ElementHistoryEntry> match(Set<String> addedPaths, Set<String> deletedPaths,
            CommitDescriptor commit) throws StorageException {
        // Only keys touched in the current run are considered, not the whole change index.
        List<String> pathAndRevisions = RepositoryChangeIndexBase
                .getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
        List<RepositoryChangeEntry> entries = changeIndex.getEntries(pathAndRevisions, false);

        Map<String, ElementHistoryEntry> matches = new HashMap<>();
        for (RepositoryChangeEntry changeEntry : entries) {
            // Entries without an origin path are plain changes. Entries whose path is not in
            // addedPaths are skipped, for example paths already claimed by an earlier matcher.
            if (changeEntry.getOriginPath() != null && addedPaths.contains(changeEntry.getPath())) {
                // When several entries carry the same path, the last one put wins.
                matches.put(changeEntry.getPath(),
                        new ElementHistoryEntry(changeEntry.getOriginPath(), changeEntry.getOriginCommit(), commit));
            }
        }
        // The map is empty when no added path has recorded origin information.
        return matches;
    }
}

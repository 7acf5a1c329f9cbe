/*
 * For each path changed in the current revision, reads the list of timestamp strings that the
 * directory timestamps index holds for that path, adds the current commit's timestamp, and writes
 * the list back. The change entries come from the inherited getChangeEntries, and the work is done
 * through index side effects.
 */
package org.solmerio.engine.index.repository.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.DirectoryTimestampsIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An index updater which records the timestamp of the current revision for
 * every path changed in it.
 */
@ASolmeRioProcessor(description = "Updates the history of an element based on the repository changes.")
public class DirectoryHistoryIndexUpdater extends RepositoryChangesDeltaProcessorBase {

    /** {@link CommitDescriptor} holding the current commit. */
    @ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
    public CommitDescriptor commit;

    /** The directory timestamps index. */
    @ASolmeRioFieldParameter(parameter = "directory-timestamps", attribute = "rw-index", description = "The index used for storing timestamps where the paths are affected.")
    public DirectoryTimestampsIndex index;

    /** {@inheritDoc} */
    @Override
    public Object process() throws SolmeRioException {

        List<RepositoryChangeEntry> changeEntries = getChangeEntries();

        for (int i = 0; i < changeEntries.size(); i++) {
            RepositoryChangeEntry changeEntry = changeEntries.get(i);

            String path = changeEntry.getPath();

            ArrayList<String> indexedTimestamps = index.getValue(path);
            // The index stores timestamps as strings, so the commit's numeric timestamp is
            // converted before it is compared or stored.
            String stringTimestamp = String.valueOf(commit.getTimestamp());

            // A null list means the path has no timestamps yet, so a new one-element list is
            // stored.
            if (indexedTimestamps == null) {
                index.setValue(path, new ArrayList<String>(Arrays.asList(stringTimestamp)));
            } else {
                // Going through a set drops duplicates. For example, stored ["100","200"] plus
                // "200" stays two entries, so processing the same commit twice adds nothing. The
                // written list follows hash-set order, not insertion order.
                HashSet<String> indexedTimestampsSet = CollectionUtils
                        .asHashSet(index.getValue(path).toArray(new String[0]));
                indexedTimestampsSet.add(stringTimestamp);
                index.setValue(path, new ArrayList<String>(indexedTimestampsSet));
            }
        }

        // There is no result value; the outcome is the updated index.
        return null;
    }
}

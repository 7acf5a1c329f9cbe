package org.solmerio.engine.index.repository.history.match;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for element history matching. These matchers may override the
 * default elements changes and can therefore log move and copy.
 */
public interface IElementHistoryMatcher {

    /**
     * Invoke a match process using the given data sets. Return a potentially
     * empty map of paths mapped to entries.
     */
    Map<String, ElementHistoryEntry> match(Set<String> addedPaths, Set<String> deletedPaths, CommitDescriptor commit)
            throws StorageException;
}

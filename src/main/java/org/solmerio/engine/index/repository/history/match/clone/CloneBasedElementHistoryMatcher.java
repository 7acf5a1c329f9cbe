package org.solmerio.engine.index.repository.history.match.clone;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.code_clones.index.CloneIndex;
import org.solmerio.engine.code_clones.index.PersistedOptions;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.RawCloneIndex;
import org.solmerio.engine.index.repository.history.match.ElementHistoryMatcherBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.transaction.TransactionalStore;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * A element history matcher using copy and move information from cloning.
 */
@ASolmeRioProcessor(description = "A element history matcher using content similarity based on cloning information.")
public class CloneBasedElementHistoryMatcher extends ElementHistoryMatcherBase {

    /** threshold for the clone coverage of the added element */
    private static final double CLONE_THRESHOLD_1 = 0.7;

    /** threshold for the clone coverage in the cross check */
    private static final double CLONE_THRESHOLD_2 = 0.6;

    /** {@link CommitDescriptor} holding the current commit. */
    @ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
    public CommitDescriptor commit;

    /** Map from file path to the file's size in units. */
    private final Map<String, Integer> fileSizeInUnits = new HashMap<>();

    /** Transactional store used for rollbacks */
    private TransactionalStore transactionalCloneStore;

    /** CloneIndexStore. */
    private ICloneIndexStore cloneIndexStore;

    /** Clone Index where chunks and clones are stored. */
    private CloneIndex cloneIndex;

    /** Persisted options for the clone index. */
    private PersistedOptions cloneIndexOptions;

    /** Flag to indicate that this is not the first run */
    private boolean notIntialRun = true;

    /** Map mapping from path to token elements */
    private Map<String, ITokenElement> tokenElementMap;

    /** The resource tree containing all resources to be analyzed for cloning. */
    @ASolmeRioFieldParameter(parameter = "input", attribute = "ref", description = "The input this processor works on.")
    public ITokenResource input;

    /** Sets the clone chunks and previous index for comparison. */
    @ASolmeRioParameter(name = "clone-chunks", minOccurrences = 1, maxOccurrences = 1, description = "The connection to the clone chunks.")
    public void setCloneIndex(
            @ASolmeRioAttribute(name = "r-prev-index", description = "The previous revision of the raw clone index.") RawCloneIndex rawCloneIndex)
                    throws StorageException {
        // The store is made transactional so files inserted for matching can be rolled back after
        // each check.
        transactionalCloneStore = rawCloneIndex.makeTransactional();
        cloneIndexStore = rawCloneIndex.createCloneIndexStore();
        // A chunk length of zero or below means the previous clone index holds no chunks yet, so
        // there is nothing to compare against and match returns no matches.
        if (PersistedOptions.readChunkLength(cloneIndexStore) <= 0) {
            notIntialRun = false;
        }
        cloneIndexOptions = new PersistedOptions(cloneIndexStore);
        cloneIndex = new CloneIndex(cloneIndexStore, getLogger());
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, ElementHistoryEntry> match(Set<String> addedPaths, Set<String> deletedPaths,
            CommitDescriptor commit) {
        Map<String, ElementHistoryEntry> matches = new HashMap<>();

        if (!notIntialRun) {
            // there is no linking possible with this processor in the initial
            // run.
            return matches;
        }

        // The first threshold applies to the coverage of the added file, the second to the
        // coverage in the cross check; both must be strictly exceeded.
        CloneMatcher cloneMatcher = new CloneMatcher(cloneIndexStore, cloneIndexOptions, CLONE_THRESHOLD_1,
                CLONE_THRESHOLD_2, fileSizeInUnits, getLogger());

        // Rebuilt on every call so lookups reflect the current input tree.
        tokenElementMap = ResourceTraversalUtils.createUniformPathToElementMap(input, ITokenElement.class);

        try {
            // Only code paths are checked; other added paths keep their default ADD entries. A
            // SolmeRioException stops the remaining paths, but matches found so far are still
            // returned.
            detectCopies(TokenElementIndexDeltaScope.reduceToCodePaths(addedPaths), cloneMatcher, matches);
        } catch (SolmeRioException e) {
            getLogger().error(e.getMessage(), e);
        }

        return matches;
    }

    /** Detect copies based on clones. */
    private void detectCopies(Set<String> addedPaths, CloneMatcher cloneMatcher, Map<String, ElementHistoryEntry> matches)
            throws SolmeRioException {
        for (String addedPath : addedPaths) {
            try {
                // Each added file is inserted on its own and rolled back in the finally block, so
                // added files never match each other and the store returns to the previous
                // revision even if insertion or matching fails.
                insertFileIntoCloneIndex(addedPath);
                cloneMatcher.findMatch(addedPath, matches, commit);
            } finally {
                transactionalCloneStore.rollback();
            }
        }

    }

    /** Insert given path into clone store. */
    private void insertFileIntoCloneIndex(String path) throws SolmeRioException {
        // A path without a token element throws, which ends detection for all remaining added
        // paths.
        ITokenElement element = tokenElementMap.get(path);
        if (element == null) {
            throw new SolmeRioException("Did not find content for: " + path + " at timestamp: " + commit.getTimestamp());
        }
        // The size in units is kept in the map shared with CloneMatcher, which uses it as the
        // denominator of the coverage.
        fileSizeInUnits.put(path, cloneIndex.insertFile(element));
    }
}

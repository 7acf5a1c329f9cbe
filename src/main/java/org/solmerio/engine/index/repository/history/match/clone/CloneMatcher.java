package org.solmerio.engine.index.repository.history.match.clone;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.code_clones.index.Chunk;
import org.solmerio.engine.code_clones.index.ChunkList;
import org.solmerio.engine.code_clones.index.ChunkUtils;
import org.solmerio.engine.code_clones.index.PersistedOptions;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A matcher for detecting copies based on cloning. Files are searched for
 * matching clones of existing files at another storage.
 */
public class CloneMatcher {

    /** CloneIndexStore. */
    private final ICloneIndexStore cloneIndexStore;

    /** index options */
    private final PersistedOptions options;

    /** lowest necessary threshold for clone matching, used for initial linkage */
    private final double threshold1;

    /** lowest necessary threshold for clone matching, used for second linkage */
    private final double threshold2;

    /** File size map which contains the element's size in units per path. */
    private final Map<String, Integer> fileSizeInUnits;

    /** Logger for error messages. */
    private final ILogger logger;

    /** Constructs an clone matcher. */
    public CloneMatcher(ICloneIndexStore cloneIndexStore, PersistedOptions options, double threshold1, double threshold2,
            Map<String, Integer> fileSizeInUnits, ILogger logger) {
        this.cloneIndexStore = cloneIndexStore;
        this.options = options;
        this.threshold1 = threshold1;
        this.threshold2 = threshold2;
        this.fileSizeInUnits = fileSizeInUnits;
        this.logger = logger;
    }

    /** Tries to find a match via two way clone detection. */
    public boolean findMatch(String file, Map<String, ElementHistoryEntry> matches, CommitDescriptor commit)
            throws SolmeRioException {
        // A null chunk list means the file produced no chunks, so there is nothing to match.
        List<Chunk> chunks = cloneIndexStore.getChunksByOrigin(file);
        if (chunks == null) {
            return false;
        }
        // For each other origin, counts the distinct unit indices covered by its chunks;
        // overlapping chunks count each unit once.
        Map<String, Integer> cloneMap = createCloneMap(file, ChunkUtils.obtainOrderedChunks(cloneIndexStore, chunks));
        Map<String, Double> cloneCoverageMap = createCloneCoverageMap(file, cloneMap);
        String bestMatch = findMaximumCoverage(cloneCoverageMap);

        // The best match must exceed the first threshold, and the cross check must also pass, so
        // the match holds in both directions.
        if (bestMatch == null || cloneCoverageMap.get(bestMatch) <= threshold1 || !crossCheck(file, bestMatch)) {
            return false;
        }
        // The match points at the first parent, the revision the compared clone index belongs to.
        CommitDescriptor previousRevision = getPreviousRevision(commit);
        if (previousRevision == null) {
            // this should not ever happen and points to a deeper design failure
            logger.error("Found a history match but corresponding commit " + commit
                    + " had no parents. This hints at some deeper problem! Skipping history matching for " + file);
            return false;
        }
        matches.put(file, new ElementHistoryEntry(bestMatch, previousRevision, commit));
        return true;
    }

    /**
     * Yield the main parent commit for a given commit and all its parent
     * commits.
     */
    private static CommitDescriptor getPreviousRevision(CommitDescriptor commit) {
        // Only a ParentedCommitDescriptor has parents; any other commit or an empty parent list
        // yields null.
        if (commit instanceof ParentedCommitDescriptor) {
            List<CommitDescriptor> parents = ((ParentedCommitDescriptor) commit).getParentCommits();
            if (parents.isEmpty()) {
                return null;
            }
            return parents.get(0);
        }
        return null;
    }

    /** Creates a map with file name mapping to the corresponding clone size */
    private Map<String, Integer> createCloneMap(String file, List<ChunkList> orderedChunks) throws StorageException {
        Map<String, Set<Integer>> clonedUnits = new HashMap<>();
        for (ChunkList chunkList : orderedChunks) {
            for (Chunk chunk : chunkList) {
                if (!chunk.getOriginId().equals(file)) {
                    clonedUnits.put(chunk.getOriginId(), getOrCreateUnitIndicesForChunk(chunk, clonedUnits));
                }
            }
        }
        Map<String, Integer> cloneMap = new HashMap<>();
        for (String key : clonedUnits.keySet()) {
            cloneMap.put(key, clonedUnits.get(key).size());
        }
        return cloneMap;
    }

    /**
     * Creates a map with String keys representing file paths and Double values
     * representing the file's clone coverage
     */
    private Map<String, Double> createCloneCoverageMap(String file, Map<String, Integer> cloneMap)
            throws SolmeRioException {
        Map<String, Double> coverageMap = new HashMap<>();
        for (String key : cloneMap.keySet()) {
            // The count is divided by the size of the file being checked, cast to double to avoid
            // integer division. Example: 8 units against a 10-unit file give 0.8, above 0.7.
            coverageMap.put(key, (double) cloneMap.get(key) / getFileSize(file));
        }
        return coverageMap;
    }

    /** Retrieves or creates the used units of a file. */
    private Set<Integer> getOrCreateUnitIndicesForChunk(Chunk chunk, Map<String, Set<Integer>> clonedUnits)
            throws StorageException {
        Set<Integer> unitIndices;
        if (clonedUnits.containsKey(chunk.getOriginId())) {
            unitIndices = clonedUnits.get(chunk.getOriginId());
        } else {
            unitIndices = new HashSet<>();
        }
        // Each chunk covers chunkLength consecutive units from its first index. Example: first
        // index 4 and length 5 give units 4 to 8; another chunk at 6 adds only 9 and 10.
        for (int i = chunk.getFirstUnitIndex(); i < chunk.getFirstUnitIndex() + options.getChunkLength(); i++) {
            unitIndices.add(i);
        }
        return unitIndices;
    }

    /**
     * Performs a cross check, i.e. a second clone detection analysis for another
     * element holding the same content, to be sure the matched copy is a good
     * fit.
     */
    private boolean crossCheck(String destination, String source) throws SolmeRioException {
        List<Chunk> chunks = cloneIndexStore.getChunksByOrigin(source);
        if (chunks == null) {
            throw new SolmeRioException("Cross check failed unexpectedly.");
        }
        List<ChunkList> orderedChunks = ChunkUtils.obtainOrderedChunks(cloneIndexStore, chunks);
        Map<String, Double> cloneCoverageMap = createCloneCoverageMap(source,
                createCloneMap(source, orderedChunks));
        return cloneCoverageMap.get(destination) > threshold2;
    }

    /**
     * Given a map which holds string keys and double values representing a file
     * path and the corresponding clone coverage, the corresponding path for the
     * maximum clone coverage is returned
     */
    private static String findMaximumCoverage(Map<String, Double> cloneMap) {
        // Starting at 0 means only a positive coverage can be chosen; on a tie the first path met
        // in map iteration is kept.
        double max = 0;
        String pathForMax = null;
        for (String path : cloneMap.keySet()) {
            if (cloneMap.get(path) > max) {
                max = cloneMap.get(path);
                pathForMax = path;
            }
        }
        return pathForMax;
    }

    /** Returns the files size given through its unit size */
    private int getFileSize(String file) throws SolmeRioException {
        // The size recorded at insertion is preferred; otherwise it is read from the stored
        // chunks, as for the source in the cross check.
        if (fileSizeInUnits.keySet().contains(file)) {
            return fileSizeInUnits.get(file);
        }
        return calculateUnitSize(file);
    }

    /** Calculates the units of a file based on its chunks */
    private int calculateUnitSize(String file) throws SolmeRioException {
        List<Chunk> chunks = cloneIndexStore.getChunksByOrigin(file);
        CCSMAssert.isFalse(chunks == null || chunks.isEmpty(), "Chunks should not be null or empty at this point!");
        // Every chunk carries the unit count of its whole element, so the first one suffices.
        return chunks.get(0).getElementUnits();
    }

}

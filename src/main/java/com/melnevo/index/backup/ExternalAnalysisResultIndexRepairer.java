package com.melnevo.index.backup;

import com.melnevo.index.external.tools.ExternalAnalysisResultIndexUtils;
import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Utility to repair inconsistencies in the external-analysis-results index.
 */
public class ExternalAnalysisResultIndexRepairer {

    /**
     * Validates that the commit history is consistent, i.e., every commit descriptor knows the commit on its branch
     * that comes before it. It yields a map of inconsistencies per branch mapping to the earliest incorrect commit on
     * each branch.
     * <p>
     * Returns a map of branches to timestamps of commits with incorrect predecessors. Commits which have a timestamp
     * equal to or greater than the timestamp in the map should be copied over to a new index.
     */
    public static Map<String, Long> validateStore(CompressingStore externalAnalysisResultStore, ILogger logger)
            throws StorageException {
        Map<String, List<ParentedCommitDescriptor>> commitsByBranch =
                getBranchToCommitsMapping(externalAnalysisResultStore);
        Map<String, Long> earliestInconsistentCommitByBranch = new HashMap<>();

        for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
            validateCommitsOnBranch(entry.getValue(), earliestInconsistentCommitByBranch, logger);
        }
        return earliestInconsistentCommitByBranch;
    }

    /**
     * Validate that the commits within a branch are consistent. Records the first inconsistency under the commit's
     * own branch and timestamp.
     */
    private static void validateCommitsOnBranch(List<ParentedCommitDescriptor> commitsOnBranch,
                                                Map<String, Long> earliestInconsistentCommitsByBranch, ILogger logger) {

        CommitDescriptor prev = null;
        // Commits are walked in their natural sorted order; each commit's first parent must equal
        // the commit seen just before it on the branch.
        for (ParentedCommitDescriptor commitDescriptor : CollectionUtils.sort(commitsOnBranch)) {
            CommitDescriptor firstParentCommit = commitDescriptor.getFirstParentCommit();
            // For the first commit prev is null, so a consistent branch must start with a commit
            // that has no first parent.
            if (Objects.equals(prev, firstParentCommit)) {
                // Only branch and timestamp are kept so the comparison against the next commit's
                // first parent ignores other descriptor fields.
                prev = new CommitDescriptor(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
            } else {
                // The inconsistent commit is recorded under its own branch and timestamp, with or
                // without a parent; putIfAbsent keeps an entry recorded first.
                earliestInconsistentCommitsByBranch.putIfAbsent(commitDescriptor.getBranchName(),
                        commitDescriptor.getTimestamp());
                logger.warn("Found inconsistency for commit " + commitDescriptor + ". Should have parent " + prev
                        + " but has parent " + firstParentCommit + ".");
                // Only the first inconsistency per branch is reported; everything after it is
                // handled by the rollback and merge anyway.
                break;
            }
        }
    }

    /**
     * Performs a rollback on the given store using the mapping of branches to their respective first inconsistent
     * commit. The rollback will actually be performed on the previous commit.
     */
    public static void performRollbackForInconsistentBranches(CompressingStore compressingMergedStore,
                                                              Map<String, Long> inconsistentCommitByBranch) throws StorageException {
        Map<String, Long> rollbackMap = new HashMap<>();
        for (Map.Entry<String, Long> entry : inconsistentCommitByBranch.entrySet()) {
            // Rolls back to one millisecond before the inconsistent commit so that commit itself
            // is removed, for example 1000 becomes 999.
            rollbackMap.put(entry.getKey(), entry.getValue() - 1);
        }
        BranchedStoreUtils.performRollback(compressingMergedStore, rollbackMap);
    }

    /**
     * Returns a map of all branch names present in the history to the list of commit descriptors on that branch.
     */
    private static Map<String, List<ParentedCommitDescriptor>> getBranchToCommitsMapping(IStore store)
            throws StorageException {
        // Groups all commits from the raw branched store by branch name; branches with no commits
        // do not appear in the map.
        return HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(store)
                .stream()
                .collect(Collectors.groupingBy(commit -> commit.getBranchName()));
    }

    /**
     * Copies the commits of the given branches, starting at their inconsistent timestamp, from the input store into
     * the project's external analysis results index.
     */
    public static void merge(Map<String, Long> inconsistentCommitsByBranch, CompressingStore inputStore,
                             IStorageSystem rawProjectStorageSystem, SchemaAwareStorageSystem globalPartition, String projectName, ILogger logger)
            throws StorageException {
        ExternalAnalysisResultsIndexModifier modifier =
                new ExternalAnalysisResultsIndexModifier(rawProjectStorageSystem);
        SchemaAwareStorageSystem modificationStorageSystem = modifier.getModificationStorageSystem();
        CompressingStore outputStore =
                new CompressingStore(modificationStorageSystem.openStore("external-analysis-results"));

        Map<String, List<ParentedCommitDescriptor>> commitsByBranchName = getBranchToCommitsMapping(inputStore);

        for (String branch : inconsistentCommitsByBranch.keySet()) {
            List<ParentedCommitDescriptor> commitsOnBranch = commitsByBranchName.get(branch);
            // A branch recorded as inconsistent may be missing from this store; it is skipped
            // with a warning.
            if (commitsOnBranch == null) {
                logger.warn("Attempted to merge branch " + branch + " that does not exist in original store.");
                continue;
            }

            for (ParentedCommitDescriptor commit : commitsOnBranch) {
                // Commits before the inconsistent timestamp are kept from the existing index; only
                // that commit and later ones are copied.
                if (commit.getTimestamp() < inconsistentCommitsByBranch.get(branch)) {
                    continue;
                }
                // Prepare, copy and complete must run in this order for every commit, because the
                // copy writes to the artificial commit the preparation returns.
                ExternalAnalysisResultsIndexModifier.AdditionInfo addition = modifier.prepareForAddition(commit);
                ExternalAnalysisResultIndexUtils.copyCommit(addition.getArtificialWriteCommit(), inputStore,
                        outputStore);
                modifier.completeAddition(addition);
            }
        }

        // When no rollback is scheduled, a retriever trigger is inserted instead so the project
        // still processes the newly copied results.
        if (!modifier.scheduleRollbackIfNeeded(projectName, globalPartition)) {
            WorkerIndex workerIndex = globalPartition.openGlobalIndex(WorkerIndex.class, null);
            workerIndex.insertExternallyStartedTrigger(projectName, ExternalAnalysisResultsChangeRetriever.class.
                    getSimpleName());
        }
    }
}

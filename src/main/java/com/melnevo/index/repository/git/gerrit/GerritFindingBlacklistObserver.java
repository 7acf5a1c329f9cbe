/*
 * When a finding is added to or removed from the blacklist, this code tells Gerrit by scheduling
 * upload jobs. It does so only if the project has a Gerrit connector. It first collects the Gerrit
 * review branches whose head still holds the finding. For each branch where the finding was also
 * born, it schedules a GerritAnalysisResultUploadTrigger job on the global WorkerIndex. The job is
 * anchored at that branch's newest commit and carries the serialized finding wrapper. Storage
 * failures are logged and never passed back to the blacklist caller.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.blacklisting.IFindingBlacklistObserver;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** A {@link IFindingBlacklistObserver} that notifies Gerrit about blacklisting. */
public class GerritFindingBlacklistObserver implements IFindingBlacklistObserver {

	/**
	 * Used for every logged failure here, in both callbacks and in the per-branch finding lookup.
	 */
	private static final String ERROR_MESSAGE = "There was a problem notifying Gerrit about the blacklist update";

	/**
	 * The wrapper pairs the finding id with its blacklist info, so the scheduled job's payload
	 * carries both.
	 */
	@Override
	public void onFindingAddedToBlacklist(String key, String findingId, FindingBlacklistInfo blacklistInfo,
			ILogger logger, SchemaAwareStorageSystem perProjectRoot, SchemaAwareStorageSystem globalRoot) {
		try {
			triggerGerritUploads(key, new BlacklistedFindingWithInfo(findingId, blacklistInfo), logger, perProjectRoot,
					globalRoot);
		} catch (StorageException e) {
			// The failure is swallowed after logging, so any jobs scheduled before the error stay
			// scheduled and the rest are skipped.
			logger.error(ERROR_MESSAGE, e);
		}
	}

	/**
	 * The wrapper is built from the finding id alone; everything after this shares the path used
	 * for additions.
	 */
	@Override
	public void onFindingRemovedFromBlacklist(String key, String findingId, ILogger logger,
			SchemaAwareStorageSystem perProjectRoot, SchemaAwareStorageSystem globalRoot) {
		try {
			triggerGerritUploads(key, new BlacklistedFindingWithInfo(findingId), logger, perProjectRoot, globalRoot);
		} catch (StorageException e) {
			logger.error(ERROR_MESSAGE, e);
		}
	}

	/**
	 * The callback's key is used as the project name of each scheduled job.
	 */
	private static void triggerGerritUploads(String projectName,
			BlacklistedFindingWithInfo blacklistedFindingWithInfo, ILogger logger,
			SchemaAwareStorageSystem perProjectRoot, SchemaAwareStorageSystem globalRoot) throws StorageException {

		// Returning here means projects without a Gerrit connector never open the change, worker
		// or findings indices.
		if (!projectHasGerritConnector(perProjectRoot)) {
			return;
		}

		String findingId = blacklistedFindingWithInfo.getFindingId();

		Set<String> branchNames = getGerritBranchesContainingFinding(findingId, logger, perProjectRoot);

		// The worker index is opened once, before the loop, and every job below is scheduled on
		// it.
		WorkerIndex workerIndex = globalRoot.openGlobalIndex(WorkerIndex.class, null);

		for (String branchName : branchNames) {
			// Each branch here already passed the existence filter, so the finding is fetched
			// again from that branch's head.
			TrackedFinding finding = getFindingOnBranch(findingId, branchName, perProjectRoot, logger).get();
			// For example, if a finding was born on gerrit-A and also shows up on gerrit-B, only
			// gerrit-A gets a job.
			if (finding.getBirthCommit().getBranchName().equals(branchName)) {
				// only notify where finding appeared
				CommitDescriptor schedulingCommit = getLastCommitOnBranch(branchName, perProjectRoot);
				// The job's scheduling commit is the branch's newest commit, and the serialized
				// wrapper is passed as the job's argument.
				JobDescriptor triggerServiceJob = new JobDescriptor(projectName,
						GerritAnalysisResultUploadTrigger.class, schedulingCommit,
						blacklistedFindingWithInfo.serialize());
				workerIndex.scheduleExternalJob(triggerServiceJob);
			}
		}
	}

	private static Set<String> getGerritBranchesContainingFinding(String findingId, ILogger logger,
			SchemaAwareStorageSystem perProjectRoot) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = perProjectRoot
				.openProjectIndex(ProjectRepositoryChangeIndex.class, null);

		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();

		// The cheap prefix check runs first, so only Gerrit branches pay for opening a findings
		// index at their head. Collecting into a set drops duplicate names.
		return repositoryStatus.getBranchNames().stream().filter(GerritRepositoryConnection::isGerritBranch)
				.filter(branchName -> findingExistsOnBranch(findingId, branchName, perProjectRoot, logger))
				.collect(Collectors.toSet());
	}

	private static boolean projectHasGerritConnector(SchemaAwareStorageSystem perProjectRoot) throws StorageException {
		MetaIndex projectMetaIndex = perProjectRoot.openProjectIndex(MetaIndex.class, null);
		Optional<ConnectorConfiguration> gerritConnector = GerritAnalysisResultUploadTrigger
				.getGerritConnector(projectMetaIndex);
		return gerritConnector.isPresent();
	}

	/**
	 * Returns the last element of the branch's commit list from CommitDescriptorIndex.
	 */
	private static CommitDescriptor getLastCommitOnBranch(String branchName,
			SchemaAwareStorageSystem perProjectRoot) throws StorageException {

		CommitDescriptorIndex commitDescriptorIndex = perProjectRoot.openProjectIndex(CommitDescriptorIndex.class,
				null);

		List<ParentedCommitDescriptor> commitsForBranch = commitDescriptorIndex.getCommitsForBranch(branchName);
		return CollectionUtils.getLast(commitsForBranch);
	}

	private static boolean findingExistsOnBranch(String findingId, String branchName,
			SchemaAwareStorageSystem perProjectRoot, ILogger logger) {
		return getFindingOnBranch(findingId, branchName, perProjectRoot, logger).isPresent();
	}

	/**
	 * Reads the findings index at the branch's head revision, so a finding removed before head
	 * counts as absent. A null value and a StorageException both give an empty result; the
	 * exception is logged, so one failing branch simply drops out instead of stopping the scan.
	 */
	private static Optional<TrackedFinding> getFindingOnBranch(String findingId, String branchName,
			SchemaAwareStorageSystem perProjectRoot, ILogger logger) {
		try {
			TrackedFindingsByIdIndex trackedFindingsByIdIndex = perProjectRoot
					.openProjectIndex(TrackedFindingsByIdIndex.class, HistoryAccessOption.readHead(branchName));

			return Optional.ofNullable(trackedFindingsByIdIndex.getValue(findingId));
		} catch (StorageException e) {
			logger.error(ERROR_MESSAGE, e);
			return Optional.empty();
		}
	}
}

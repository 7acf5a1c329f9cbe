/*
 * Runs as a job for the scheduling commit of an uploaded SCOV result. It loads the stored upload
 * and maps its features to method IDs through the mapping index. Those methods are turned into
 * line coverage, which is written to a committed import session and handed to a separately
 * scheduled integration job. When method usage tracking is enabled, it also converts the uploaded
 * feature counts into per-method deltas, first moving existing counts onto current method keys.
 * The indexes held in fields are opened afresh by openIndexes at the start of each run.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.TestGapLineCoverageUtils;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Consumes {@link ScovUploadInfo} from {@link TemporaryScovUploadInfoIndex} and
 * persists both the actual line coverage info as well as usage data.
 */
public class PersistScovUploadTrigger extends PrivilegedTriggerBase {
	/**
	 * Sentinel returned by getLastUsageCountUpdate when the branch has no usage count commits; it
	 * is only compared with !=.
	 */
	private static final int INVALID_TIMESTAMP = -1;

	/**
	 * These index fields are assigned by openIndexes, so every method that reads them depends on
	 * execute having called it first.
	 */
	private ExternalAnalysisImportSessionIndex sessionIndex;

	private TemporaryScovUploadInfoIndex uploadInfoIndex;

	private AbapScovMethodMappingIndex mappingIndex;

	private TokenElementIndex contentIndex;

	private SchemaAwareStorageSystem projectStorageSystem;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();
		openIndexes(commit.getBranchName());

		ScovUploadInfo uploadInfo = uploadInfoIndex.getUploadInfo(commit);

		List<String> features = uploadInfo.getFeatures();
		// One set per feature, aligned with features by position; an empty set means the feature
		// maps to no method.
		List<Set<String>> methodSets = mappingIndex.getMappings(features);
		Set<String> methodIds = CollectionUtils.unionSetAll(methodSets);

		createLineCoverage(commit, uploadInfo, methodIds);
		updateUsageCounts(commit, features, methodSets, methodIds);
		// Must run after updateUsageCounts: getCountDeltas rejects commits not newer than the
		// completed one, and setCompleted deletes the previous upload whose counts the deltas are
		// computed against.
		uploadInfoIndex.setCompleted(commit);
	}

	/** Updates the usage counts for the current methods */
	private void updateUsageCounts(CommitDescriptor commit, List<String> features, List<Set<String>> methodSets,
			Set<String> methodIds) throws StorageException {
		if (!isUsageAnalysisEnabled()) {
			return;
		}

		// Null when an upload for this or a newer commit was already completed; counts are then
		// left untouched for this run.
		Map<String, Long> featureDeltas = uploadInfoIndex.getCountDeltas(commit);
		if (featureDeltas == null) {
			getLogger().error(String.format(TemporaryScovUploadInfoIndex.OLDER_UPLOAD_ERROR_MESSAGE, commit));
			return;
		}

		Map<String, Long> methodDeltas = mapFeatureDeltasToMethodDeltas(featureDeltas, features, methodSets,
				getLogger());
		// Timestamp of the last usage count write on this branch, or INVALID_TIMESTAMP if there
		// was none.
		long lastUsageCountTimestamp = getLastUsageCountUpdate(commit.getBranchName());

		// Reads the head but writes at the commit's timestamp, so the changes are recorded as of
		// this commit.
		MethodUsageCountIndex usageCountIndex = projectStorageSystem.openProjectIndex(MethodUsageCountIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()));
		if (lastUsageCountTimestamp != INVALID_TIMESTAMP) {
			CCSMAssert.isTrue(lastUsageCountTimestamp < commit.getTimestamp(),
					String.format(TemporaryScovUploadInfoIndex.OLDER_UPLOAD_ERROR_MESSAGE, commit));

			MethodKeyTranslator translator = new MethodKeyTranslator(projectStorageSystem, getLogger());
			// Moves are applied before the deltas are added, so counts stored under keys from the
			// last update are carried over to the current keys first.
			usageCountIndex.applyMethodMoves(translator.getMovesSince(commit.getTimestamp(), lastUsageCountTimestamp));
		}
		// Each ID has an entry in methodDeltas, because methodIds is the union of the same sets
		// that produced the deltas.
		for (String newId : methodIds) {
			usageCountIndex.addUsageCountDelta(newId, methodDeltas.get(newId));
		}
	}

	/**
	 * Gets the timestamp of the most recent commit a method usage count update has
	 * been performed for on the given branch. Returns INVALID_TIMESTAMP if no update
	 * has been performed on the given branch.
	 */
	private long getLastUsageCountUpdate(String branch) throws StorageException {
		// The raw store lists commits of every branch; only those on the given branch count toward
		// the maximum.
		List<ParentedCommitDescriptor> commits = HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
				projectStorageSystem.openStoreChecked("method-usage-count", MethodUsageCountIndex.class,
						projectStorageSystem, true, null));
		return commits.stream().filter(commit -> commit.getBranchName().equals(branch))
				.mapToLong(CommitDescriptor::getTimestamp).max().orElse(INVALID_TIMESTAMP);
	}

	/**
	 * Builds the line coverage for the given methods, stores it in a committed import
	 * session and schedules its integration.
	 *
	 * @param methodIds set of method IDs representing the uploaded features.
	 */
	private void createLineCoverage(CommitDescriptor commit, ScovUploadInfo uploadInfo, Set<String> methodIds)
			throws StorageException {
		// The session is created on the artificial branch name derived from the commit and the
		// default branch.
		ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(
				ExternalUploadServiceBase.resolveNormalToArtificialBranchName(commit, getDefaultBranchName()),
				uploadInfo.getUsername(), uploadInfo.getMessage(), uploadInfo.getPartition(), true);

		// Coverage is stamped with the artificial commit's timestamp, not with the timestamp of
		// the upload commit.
		ExternalAnalysisImportInfos infos = buildImportInfos(methodIds, session.getArtificialCommit().getTimestamp());

		sessionIndex.insertImportInfos(session.getSessionId(), infos);
		// Marked committed before the session info is stored, so the stored copy carries the
		// committed state.
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// The integration job targets the original commit and is queued on the global worker index
		// rather than run here.
		JobDescriptor integrationJob = new JobDescriptor(jobDescriptor.getProjectName(),
				IntegrateImportedAnalysisResultsTrigger.class, commit);
		IndexUtils.getGlobalPartition(rootStorageSystem).<WorkerIndex> openGlobalIndex(WorkerIndex.class, null)
				.scheduleExternalJob(integrationJob);
	}

	/**
	 * Maps the given feature deltas to method deltas.
	 */
	static Map<String, Long> mapFeatureDeltasToMethodDeltas(Map<String, Long> featureDeltas, List<String> features,
			List<Set<String>> methodSets, ILogger logger) {
		// Example: feature A with delta 3 mapping to {m1, m2} and feature B with delta 5 mapping
		// to {m2} give m1 = 3 and m2 = 8.
		List<String> unmappedFeatures = new ArrayList<>();
		Map<String, Long> methodDeltas = new HashMap<>();

		for (int i = 0; i < features.size(); i++) {
			// Requires featureDeltas to hold an entry for every feature, because the value is
			// unboxed to a long.
			long featureDelta = featureDeltas.get(features.get(i));
			Set<String> methodIds = methodSets.get(i);
			// A feature with no methods contributes nothing and is only reported in the warning
			// below.
			if (methodIds.isEmpty()) {
				unmappedFeatures.add(features.get(i));
			}
			for (String methodId : methodIds) {
				methodDeltas.merge(methodId, featureDelta, Long::sum);
			}
		}
		if (!unmappedFeatures.isEmpty()) {
			logger.warn("Could not map the following SCOV IDs to methods in the code: " + unmappedFeatures);
		}
		return methodDeltas;
	}

	/**
	 * Builds import infos for the given method IDs. Files without content are skipped.
	 */
	private ExternalAnalysisImportInfos buildImportInfos(Set<String> methodIds, long timestamp)
			throws StorageException {
		// Groups the keys by file, so content is loaded once per file.
		Map<String, List<String>> keysByUniformPath = methodIds.stream()
				.collect(Collectors.groupingBy(MethodInfoIndex::getUniformPath));
		List<ExternalAnalysisImportInfo> infos = new ArrayList<>();
		for (String uniformPath : keysByUniformPath.keySet()) {
			// Content is read at the branch head; files without content lose their coverage
			// instead of failing the job.
			TokenElementInfo element = contentIndex.getValue(uniformPath);
			if (element == null) {
				getLogger()
						.error("Could not obtain content for '" + uniformPath + "'. Coverage discarded for this file.");
				continue;
			}
			List<String> fileMethodIds = keysByUniformPath.get(uniformPath);
			// Line coverage for the file is derived from the regions encoded in its method keys.
			LineCoverageInfo coverageInfo = TestGapLineCoverageUtils.createLineCoverageInfo(element, timestamp,
					MethodInfoIndex::getRegion, fileMethodIds);
			infos.add(ExternalAnalysisImportInfo.createInfoForCoverage(element.getUniformPath(), coverageInfo));
		}
		return new ExternalAnalysisImportInfos(infos);
	}

	/**
	 * Opens the indexes needed to persist the upload.
	 */
	private void openIndexes(String branchName) throws StorageException {
		projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystem.getPartition(jobDescriptor.getProjectName()));
		HistoryAccessOption read = HistoryAccessOption.readHead(branchName);
		// The upload and session indexes are opened without a history option, while mapping and
		// content are read at the branch head.
		uploadInfoIndex = projectStorageSystem.openProjectIndex(TemporaryScovUploadInfoIndex.class, null);
		mappingIndex = projectStorageSystem.openProjectIndex(AbapScovMethodMappingIndex.class, read);
		contentIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content", read);
		sessionIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
	}

	private boolean isUsageAnalysisEnabled() throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();
		// Boolean.valueOf yields false for a missing option or any value other than "true",
		// ignoring case.
		return Boolean.valueOf(analysisProfile.getOptionValue("Enable Method Usage Tracking"));
	}

}

package com.melnevo.service.external.input;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains utility methods for the usual commit session creation for external services.
 */
public abstract class SessionBasedExternalAnalysisServiceBase extends ExternalUploadServiceBase {

	/** Name of the GET parameter for storing the message. */
	public static final String MESSAGE_PARAMETER_NAME = "message";

	/** Name of the GET parameter to store the partition. */
	public static final String PARTITION_PARAMETER_NAME = "partition";

	/**
	 * Description for the {@link #MESSAGE_PARAMETER_NAME} parameter for service
	 * documentation.
	 */
	public static final String MESSAGE_PARAMETER_DESCRIPTION = "A message that describes the external analysis, similar to a commit message.";

	/**
	 * Description for the {@link #PARTITION_PARAMETER_NAME} parameter for service
	 * documentation.
	 */
	public static final String PARTITION_PARAMETER_DESCRIPTION = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions.";

	/** Name of the GET parameter for storing whether to adjust the timestamp. */
	public static final String ADJUST_TIMESTAMP_PARAMETER_NAME = "adjusttimestamp";

	/**
	 * Creates the artificial commit and a new session for it for the given
	 * {@link ExternalAnalysisImportSessionIndex}
	 */
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException {
		// Whether the timestamp is adjusted depends on the optional adjusttimestamp parameter.
		return createSession(query, sessionIndex, getShouldAjust(query));
	}

	/**
	 * Creates the artificial commit and a new session for it for the given
	 * {@link ExternalAnalysisImportSessionIndex}.
	 */
	protected ExternalAnalysisSessionInfo createSession(HttpQuery query,
			ExternalAnalysisImportSessionIndex sessionIndex, boolean shouldAdjust)
			throws StorageException, ServiceException {
		String message = getMessage(query);
		String partition = getPartition(query);

		// The partition name is checked before the session is created, so an invalid name never
		// produces a session.
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);

		// The artificial commit comes from the query, and the current user is recorded as the
		// session's author.
		return sessionIndex.createSessionInfoForCommit(getArtificialCommit(query), getUser().getUsername(), message,
				partition, shouldAdjust);
	}

	/** Returns the required partition parameter of the query. */
	protected String getPartition(HttpQuery query) throws BadRequestException {
		// requireParameter rejects the request with a bad-request error when the partition
		// parameter is missing.
		query.requireParameter(PARTITION_PARAMETER_NAME);
		return query.getStringParameter(PARTITION_PARAMETER_NAME);
	}

	/** Returns the required message parameter of the query. */
	protected String getMessage(HttpQuery query) throws BadRequestException {
		query.requireParameter(MESSAGE_PARAMETER_NAME);
		return query.getStringParameter(MESSAGE_PARAMETER_NAME);
	}

	/** Returns whether the query asks for adjusting the timestamp. */
	protected boolean getShouldAjust(HttpQuery query) {
		// This is read as a boolean query parameter; it is assumed that absence counts as false.
		return query.getBooleanParameter(ADJUST_TIMESTAMP_PARAMETER_NAME);
	}

	/** Stores the given import infos for the session. */
	protected void insertImportInfos(ExternalAnalysisImportSessionIndex sessionIndex,
			ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos importInfos) throws StorageException {
		sessionIndex.insertImportInfos(session.getSessionId(), importInfos);
	}

	/**
	 * Marks the session as committed and schedules its integration, unless it is a late
	 * upload and a schedule for late uploads is configured.
	 */
	protected void commitSession(ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session)
			throws StorageException {
		// The committed state is persisted before integration is scheduled, so the integration job
		// sees a committed session.
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// A late upload is only held back when a late-upload schedule is set; otherwise, even late
		// uploads are integrated at once.
		if (isLateUpload(session) && isLateUploadScheduleOptionConfigured()) {
			// Nothing is scheduled here; the session stays committed and waits for the configured
			// late-upload schedule.
			getLogger().warn("Delaying late external upload: " + session);
		} else {
			scheduleIntegrationJob(session);
		}
	}

	/**
	 * Checks whether the session's commit is older than the newest repository commit by
	 * more than {@link LateExternalUploadScheduleOption#getAgeThreshold(ServerOptionIndex)}
	 * minutes.
	 */
	private boolean isLateUpload(ExternalAnalysisSessionInfo session) throws StorageException {
		long timestamp = session.getArtificialCommit().getTimestamp();

		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		long latestCommitTimestamp = repositoryLogIndex.getNewestTimestamp();

		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		int ageThresholdMinutes = LateExternalUploadScheduleOption.getAgeThreshold(serverOptionIndex);

		// The upload is late if its commit is more than the threshold older than the newest
		// repository commit. For example, with a threshold of 60 minutes and a newest commit at T,
		// any commit before T minus 3,600,000 ms is late.
		return timestamp < latestCommitTimestamp - DateUtils.minutesToMilliseconds(ageThresholdMinutes);
	}

	/**
	 * Checks whether a schedule for late external uploads is configured.
	 */
	private boolean isLateUploadScheduleOptionConfigured() throws StorageException {
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		String uploadSchedule = LateExternalUploadScheduleOption.getUploadSchedule(serverOptionIndex);

		// An empty or missing schedule string means no late-upload schedule is configured.
		return !StringUtils.isEmpty(uploadSchedule);
	}

	/** Schedules the integration job, committing the external analysis. */
	private void scheduleIntegrationJob(ExternalAnalysisSessionInfo session) throws StorageException {
		// The job is keyed by the normal branch name resolved from the artificial commit, not by
		// the artificial branch itself.
		JobDescriptor integrationJob = new JobDescriptor(getServiceInfo().getProjectName(),
				IntegrateImportedAnalysisResultsTrigger.class,
				resolveArtificialToNormalBranchName(session.getArtificialCommit()));

		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		workerIndex.scheduleExternalJob(integrationJob);
	}

	/**
	 * Returns access option for the commit on it's default branch (in case it was
	 * duplicated to a feature branch)
	 */
	protected HistoryAccessOption getAccessOptionForDefaultBranch(CommitDescriptor commit) throws StorageException {
		// A commit copied to a feature branch is read on its default branch, at the same
		// timestamp.
		CommitDescriptor defaultBranchCommit = resolveArtificialToNormalBranchName(commit);
		return HistoryAccessOption.readTimestamp(defaultBranchCommit.getBranchName(),
				defaultBranchCommit.getTimestamp());
	}
}

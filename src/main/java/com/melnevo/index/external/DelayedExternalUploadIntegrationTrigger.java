package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;

/**
 * Schedules jobs for the conversion of imported analysis results of all
 * sessions (= current uploads).
 */
public class DelayedExternalUploadIntegrationTrigger extends OptionScheduledTriggerBase {

	/** Iterates over all external uploads and schedules an integration job for each. */
	@Override
	public void execute() throws StorageException {
		// Schedules one job per stored session in every project. Sessions are not removed here, so
		// a session still present on the next run is scheduled again.
		for (String project : getAllProjects()) {
			SchemaAwareStorageSystem projectStorageSystem = openProjectStorageSystem(project);
			ExternalAnalysisImportSessionIndex sessionIndex = openSessionIndex(projectStorageSystem);

			for (String sessionId : sessionIndex.getAllSessionIds()) {
				scheduleIntegrationJob(project, projectStorageSystem, sessionIndex, sessionId);
			}
		}
	}

	/** Returns all projects of the Melnevo instance. */
	private List<String> getAllProjects() throws StorageException {
		return IndexUtils.openProjectIndex(rootStorageSystem).getAllKeys();
	}

	/** Opens the import session index of the given project storage system. */
	private static ExternalAnalysisImportSessionIndex openSessionIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// The storage system opens the index, and the result is cast to the session index type.
		return projectStorageSystem.openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
	}

	/** Gets the storage system of the current project. */
	private SchemaAwareStorageSystem openProjectStorageSystem(String project) throws StorageException {
		return IndexUtils.openProjectStorageSystem(rootStorageSystem, project);
	}

	/** Creates the integration job for the given session and schedules it in the worker queue. */
	private void scheduleIntegrationJob(String project, SchemaAwareStorageSystem projectStorageSystem,
			ExternalAnalysisImportSessionIndex sessionIndex, String sessionId) throws StorageException {
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId);
		getLogger().info("Scheduling integration job for delayed external upload: " + session);

		// The job targets the session's commit, moved from its artificial branch onto a normal
		// branch name.
		JobDescriptor integrationJob = new JobDescriptor(project, IntegrateImportedAnalysisResultsTrigger.class,
				getSchedulingCommit(projectStorageSystem, session));

		// A new worker index handle is opened for each session, not once for all of them.
		openWorkerIndex().scheduleExternalJob(integrationJob);
	}

	/** Gets the {@link WorkerIndex} instance. */
	private WorkerIndex openWorkerIndex() throws StorageException {
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystem);
		return globalPartition.openGlobalIndex(WorkerIndex.class, null);
	}

	/** Returns the commit to schedule the job for. */
	private static CommitDescriptor getSchedulingCommit(SchemaAwareStorageSystem projectStorageSystem,
			ExternalAnalysisSessionInfo session) throws StorageException {
		// The default branch is passed in for the artificial-to-normal branch resolution.
		CommitDescriptor sessionCommit = session.getArtificialCommit();
		String defaultBranch = SolmeRioServiceBase.getDefaultBranchName(projectStorageSystem);
		return ExternalUploadServiceBase.resolveArtificialToNormalBranchName(sessionCommit, defaultBranch);
	}
}

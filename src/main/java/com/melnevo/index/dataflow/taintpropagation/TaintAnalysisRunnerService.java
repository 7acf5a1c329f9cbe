/*
 * Starts the global taint analysis phase on request. It resolves the branch and timestamp from the
 * query's "t" parameter, then opens the worker index and the project's barrier index for that
 * point in history. It updates the barrier index and schedules a BLOCK job for the
 * TaintAnalysisFindingsSynchronizer trigger at the same commit. The job's
 * "method-taint-graph-barrier" input is a delta stored in the global delta index under a fixed
 * key. Because that key never changes, each call overwrites the delta left by the previous call.
 */
package com.melnevo.index.dataflow.taintpropagation;

import java.util.Collections;

import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * A service which triggers the execution of the global phase of the
 * TaintAnalysis.
 */
@ASolmeRioService(id = "taint-analysis-runner", type = ESolmeRioServiceType.DEBUG, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Invokes the TaintAnalysisFindingsSynchronizer trigger (global phase of the TaintAnalysis) for" +
		" the given commit descriptor. This starts a potentially very expensive analysis." +
		" Don't call multiple times, wait for the previous iteration to finish. ")
@ASolmeRioServiceMethodDocs(@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Success", description = ""))
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving"
		+ " the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed"
		+ " by the name of the branch, followed by a colon.")
public class TaintAnalysisRunnerService extends SolmeRioServiceBase {

	/** Key of the delta passed as input to the barrier index. */
	private static final String DELTA_KEY = "TaintServiceBarrier";

	/**
	 * The id of the trigger that runs the global phase of the taint analysis.
	 */
	private static final String TAINT_ANALYSIS_FINDINGS_SYNCHRONIZER = "TaintAnalysisFindingsSynchronizer";

	/** {@inheritDoc} */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Branch name and timestamp taken from this option are reused below for the barrier index,
		// its commit and the job, so all three refer to the same point in history.
		HistoryAccessOption historyOption = determineHistoryOption(query);
		WorkerIndex workerIndex = IndexUtils.getGlobalPartition(getServiceInfo().getRootStorageSystem())
				.openGlobalIndex(WorkerIndex.class, null);
		// The barrier index is opened with a history option built from the query's branch and
		// timestamp, and is modified right after.
		MethodTaintGraphBarrierIndex barrierIndex = openProjectIndex(MethodTaintGraphBarrierIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(historyOption.getBranchName(), historyOption.getTimestamp()));

		// Performs the same barrier update the runner step makes in finish, here for the requested
		// commit instead of one produced by a regular analysis run.
		barrierIndex.modifyIndex(new CommitDescriptor(historyOption.getBranchName(), historyOption.getTimestamp()));

		JobDescriptor job = new JobDescriptor(getServiceInfo().getProjectName(), ETriggerType.BLOCK,
				TAINT_ANALYSIS_FINDINGS_SYNCHRONIZER,
				new CommitDescriptor(historyOption.getBranchName(), historyOption.getTimestamp()), false);

		// The delta is built from the single key "mostRecentModification" and an empty set. It
		// must be stored before the job is scheduled, because the job reads it by name as its
		// input.
		openGlobalIndex(DeltaIndex.class, null).setValue(DELTA_KEY,
				KeyDelta.fromStrings(Collections.singleton("mostRecentModification"), Collections.emptySet()));
		// The input name matches the parameter the runner step uses for its barrier index field,
		// and DELTA_KEY points at the delta stored just above.
		job.addInputDeltaName("method-taint-graph-barrier", DELTA_KEY);

		// Scheduling happens only after the barrier update and the delta are in place; the service
		// then returns SUCCESS.
		workerIndex.scheduleExternalJob(job);
		return SUCCESS;
	}
}

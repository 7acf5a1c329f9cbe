/*
 * Accepts SCOV coverage reports over HTTP POST, sums execution counts per feature across all
 * uploaded reports, stores them in a temporary index for a commit on the default branch, and then
 * schedules a background job to persist them. process checks import permission and the HTTP
 * method, opens the temporary index, and hands over to processReports. processReports resolves the
 * commit, rejects any other branch, and parses the reports. It returns early when nothing was
 * parsed. Otherwise it stores the features with user, message and partition, and passes the commit
 * returned by the index to a PersistScovUploadTrigger job on the worker index.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.testgap.abap.PersistScovUploadTrigger;
import com.melnevo.index.testgap.abap.TemporaryScovUploadInfoIndex;

import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;
import eu.galriro.solmerio.engine.testgap.scope.traces.abap.AbapTraceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for importing coverage information from the SCOV profiler.
 */
@ASolmeRioService(id = AbapCoverageUploadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing coverage information from the SCOV profiler.")
@ASolmeRioServiceMethodDoc(description = "Coverage reports have to be uploaded via HTTP post.", method = EHttpMethod.POST, returnValue = "success")
@ASolmeRioServiceParameterDocs({
		// The message and partition descriptions below embed DEFAULT_MESSAGE_AND_PARTITION, so the
		// documented defaults stay equal to the fallbacks that processReports reads.
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true),
		@ASolmeRioServiceParameterDoc(name = "report", description = "The parameter containing the reports as multipart form data.", required = true),
		@ASolmeRioServiceParameterDoc(name = "message", required = false, description = "A message that describes the external analysis, similar to a commit message. The default is \""
				+ AbapCoverageUploadService.DEFAULT_MESSAGE_AND_PARTITION + "\""),
		@ASolmeRioServiceParameterDoc(name = "partition", required = false, description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically"
				+ " corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions. The default is \""
				+ AbapCoverageUploadService.DEFAULT_MESSAGE_AND_PARTITION + "\"") })
public class AbapCoverageUploadService extends ExternalUploadServiceBase {

	/** Default value for the attribute message and partition. */
	protected static final String DEFAULT_MESSAGE_AND_PARTITION = "ABAP Coverage";

	/** Service name */
	public static final String SERVICE_NAME = "abap-scov-upload";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs first, so a caller without import rights is rejected before
		// the method check or any index is opened.
		getPermissions().checkExternalAnalysisImport();

		query.checkMethod(EHttpMethod.POST);

		// The index is opened with a null second argument, and any StorageException from the open
		// is rethrown as a precondition failure that keeps the project name and the original
		// cause.
		TemporaryScovUploadInfoIndex featureIndex;
		try {
			featureIndex = openProjectIndex(TemporaryScovUploadInfoIndex.class, null);
		} catch (StorageException e) {
			throw new PreconditionFailedException("Upload failed. Probably SCOV is not enabled in the analysis configuration for project "
					+ getServiceInfo().getProjectName() + ".", e);
		}

		processReports(query, featureIndex);

		return SUCCESS;
	}

	/**
	 * Processes reports and schedules a trigger job to persist the results.
	 */
	private void processReports(HttpQuery query, TemporaryScovUploadInfoIndex featureIndex) throws ServiceException, StorageException {
		// The artificial commit read from the query is mapped to a real branch name, with the
		// default branch passed in for the resolution.
		CommitDescriptor commit = resolveArtificialToNormalBranchName(getArtificialCommit(query), getDefaultBranchName());
		// Only the default branch is accepted. For example, a request with t prefixed as
		// "feature:123" resolves to branch "feature" and is answered with a bad request before any
		// report is read.
		if (!commit.getBranchName().equals(getDefaultBranchName())) {
			throw new BadRequestException(
					"ABAP Coverage is currently only supported for the main branch '" + getDefaultBranchName() +
							"', but the upload requests branch name '" + commit.getBranchName() + "'.");
		}

		// All parts of the "report" parameter are parsed before anything is written, so a report
		// that fails to parse aborts the upload with nothing stored.
		Map<ScovIdFeature, Long> features = parseFeatures(extractReports(query));
		getLogger().info("Extracted " + features.size() + " method invocations from the uploaded report.");

		// With no features, neither the index nor the worker is touched, and process still answers
		// SUCCESS.
		if (features.isEmpty()) {
			// nothing to do if there are no features parsed, even if the report files are non-empty.
			return;
		}

		String user = getServiceInfo().getUser().getUsername();
		String message = query.getStringParameter("message", DEFAULT_MESSAGE_AND_PARTITION);
		String partition = query.getStringParameter("partition", DEFAULT_MESSAGE_AND_PARTITION);
		// The partition name is validated before anything is written, so an invalid name leaves
		// the temporary index unchanged.
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);

		// commit is replaced with the descriptor returned by the index, and the scheduled job
		// receives this returned commit rather than the one resolved from the request.
		commit = featureIndex.setFeaturesForCommit(commit, features, user, message, partition);

		// The worker index is global rather than per project, so the job descriptor carries the
		// project name to tie the job to this project.
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		workerIndex.scheduleExternalJob(new JobDescriptor(getServiceInfo().getProjectName(), PersistScovUploadTrigger.class,
				commit));
	}

	/** Parse features from report. */
	private static Map<ScovIdFeature, Long> parseFeatures(List<String> reports) throws InternalServiceException {
		// Counts for the same feature from different reports are added together: 3 executions in
		// report 0 and 2 in report 1 give 5.
		Map<ScovIdFeature, Long> allFeatures = new HashMap<>();
		for (int i = 0; i < reports.size(); i++) { // using index so we can improve the exception message with a number
			try {
				Map<ScovIdFeature, Long> counts = AbapTraceUtils.readExecutionCounts(reports.get(i));
				counts.forEach((feature, count) -> allFeatures.merge(feature, count, Long::sum));
			} catch (SolmeRioException e) {
				// The zero-based report index in the message identifies which multipart part
				// failed, and the first failure stops parsing of the remaining reports.
				throw new InternalServiceException("Could not parse uploaded report with index " + i, e);
			}
		}
		return allFeatures;
	}

	/** Extract reports from query. */
	private static List<String> extractReports(HttpQuery query) throws InternalServiceException {
		// Each multipart part of the "report" parameter becomes one string, in the order the parts
		// are returned.
		return query.getMultiPartDataAsStrings("report");
	}

}

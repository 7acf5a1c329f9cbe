/*
 * Lists and deletes a project's external analysis uploads. A GET reads the commit keys of the
 * external analysis result store and opens the result index at each key's branch and timestamp. It
 * returns one compact record per upload, with artificial branch names mapped back to normal ones.
 * A DELETE maps the given commit to its artificial branch and checks that an upload exists exactly
 * there. It then schedules a deletion job on the global worker index instead of deleting directly.
 * Both paths require project admin permission.
 */
package com.melnevo.service.external;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.DeleteExternalAnalysisResultTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A SolmeRio service that returns information about external results uploads for projects in Melnevo and allows
 * deleting them. HTTP GET requests return a list of all external analysis that were stored in the
 * {@link ExternalAnalysisResultIndex}.
 */
@ASolmeRioService(id = "external-result-upload", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for retrieving and deleting external analysis results.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Array", description = "Array of ExternalAnalysisResultsService.ExternalAnalysisCommit Objects describing uploads to the project/branch"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "SUCCESS", description = "SUCCESS if the entry was deleted.") })
public class ExternalAnalysisResultsService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkAdminProjects();
		query.checkMethod(EHttpMethod.GET, EHttpMethod.DELETE);
		switch (query.getMethod()) {
		case DELETE:
			return processDelete(query);
		case GET:
			return processGet(query);
		default:
			// Reached for any method other than GET and DELETE.
			throw new MethodNotSupportedException(query);
		}
	}

	private HttpResult processGet(HttpQuery query) throws StorageException, ServiceException {
		getPermissions().checkAdminProjects();
		List<byte[]> commitKeys = BranchedStoreUtils
				.getCommitKeys(openStoreInProject("external-analysis-results", ExternalAnalysisResultIndex.class));
		ArrayList<ExternalAnalysisCommit> commits = new ArrayList<>();
		for (byte[] commitKeyBytes : commitKeys) {
			// Each commit key splits into a branch name and a timestamp, and that pair selects the
			// historical state of the index to open.
			Pair<String, Long> commitKey = BranchedStoreUtils.parseCommitKey(commitKeyBytes);
			// Reading at that branch and timestamp gives the index as it stood at that commit, so
			// getCommitInfo describes that upload.
			ExternalAnalysisResultIndex resultIndex = openProjectIndex(ExternalAnalysisResultIndex.class,
					HistoryAccessOption.readTimestamp(commitKey.getFirst(), commitKey.getSecond()));
			ExternalAnalysisCommitInfo commitInfo = resultIndex.getCommitInfo();
			// The key holds the artificial branch name. It is resolved back to the normal branch
			// name the client knows, using the project's default branch name.
			String resolvedBranchName = ExternalUploadServiceBase.resolveArtificialToNormalBranchName(
					commitKey.getFirst(), getDefaultBranchName());
			commits.add(new ExternalAnalysisCommit(resolvedBranchName, commitKey.getSecond(), commitInfo));
		}
		// Serialized as an array in the order the commit keys were returned.
		return serializeObjectToHttp(commits.toArray(new ExternalAnalysisCommit[0]), query);
	}

	private HttpResult processDelete(HttpQuery query)
			throws StorageException, BadRequestException {
		// A missing "t" parameter fails the request before any index is opened.
		query.requireParameter("t");
		CommitDescriptor commit = parseCommit(query.getStringParameter("t"));
		// The client passes the normal branch name, but results are read under the artificial
		// branch, so the lookup uses the converted commit.
		CommitDescriptor artificialCommit = ExternalUploadServiceBase.resolveNormalToArtificialBranchName(commit,
				getDefaultBranchName());
		ExternalAnalysisResultIndex resultIndex = openProjectIndex(ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readTimestamp(artificialCommit.getBranchName(), artificialCommit.getTimestamp()));
		ExternalAnalysisCommitInfo commitInfo = resultIndex.getCommitInfo();
		// Rejects the request when nothing is stored at that point, or when the info read at that
		// timestamp belongs to a different commit.
		if (commitInfo == null || !Objects.equals(artificialCommit, commitInfo.getCommit())) {
			throw new BadRequestException("Commit to be deleted " + commit + " not found.");
		}
		// The job carries the normal commit, not the artificial one. Because deletion runs as a
		// scheduled job, SUCCESS means the job was queued, not that the data is already gone.
		JobDescriptor deleteJob = new JobDescriptor(getServiceInfo().getProjectName(),
				DeleteExternalAnalysisResultTrigger.class, commit);
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		workerIndex.scheduleExternalJob(deleteJob);
		return SUCCESS;
	}

	/**
	 * An compact representation of an ExternalAnalysisCommitInfo to be offered to the frontend.
	 */
	public static class ExternalAnalysisCommit {
		/**
		 * Holds the branch name already resolved to its normal form and the timestamp taken from
		 * the upload's commit key.
		 */
		private String branchName;
		private Long timestamp;
		private String message;
		private String partition;
		private String username;

		/** Constructor. */
		public ExternalAnalysisCommit(String branchName, Long timestamp, ExternalAnalysisCommitInfo commitInfo) {
			this.branchName = branchName;
			this.timestamp = timestamp;
			// Message, partition and username are copied from the commit info at construction; the
			// info object itself is not kept.
			this.message = commitInfo.getMessage();
			this.partition = commitInfo.getPartition();
			this.username = commitInfo.getUsername();
		}

		/** {@link ExternalAnalysisResultsService.ExternalAnalysisCommit#branchName} */
		public String getBranchName() {
			return branchName;
		}

		/** {@link ExternalAnalysisResultsService.ExternalAnalysisCommit#timestamp} */
		public Long getTimestamp() {
			return timestamp;
		}

		/** {@link ExternalAnalysisResultsService.ExternalAnalysisCommit#message} */
		public String getMessage() {
			return message;
		}

		/** {@link ExternalAnalysisResultsService.ExternalAnalysisCommit#partition} */
		public String getPartition() {
			return partition;
		}

		/** {@link ExternalAnalysisResultsService.ExternalAnalysisCommit#username} */
		public String getUsername() {
			return username;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return partition + " " + branchName + " " + message;
		}
	}
}

/*
 * Serves a project's repository log, either whole or narrowed to comma-separated commit specs read
 * from the request target on GET or from the cleaned request body on POST. process opens the log
 * index, picks where the spec string comes from, gathers entries through
 * collectRepositoryLogEntriesForCommits, and passes the list through the data privacy filter
 * before serializing it. Each spec is either a single commit, looked up exactly, or two commits
 * joined by the range delimiter, read as a span of timestamps.
 */
package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service for retrieving the log for a given range of commits.
 */
@ASolmeRioService(scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE, id = "repository-log-range/")
@ASolmeRioServiceDoc(description = "Returns repository log entries for given commits or commit ranges.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RepositoryLogEntry>", description = RepositoryLogRangeService.COMMIT_RANGE_DESCRIPTION_TEXT),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "List<RepositoryLogEntry>", description = "Returns all repository log entries for the commit"
				+ " ranges given in the POST data. " + RepositoryLogRangeService.COMMIT_RANGE_DESCRIPTION_TEXT) })
@ASolmeRioServiceParameterDoc(name = RepositoryLogRangeService.PRIVACY_AWARE_PARAMETER, description = RepositoryLogRangeService.PRIVACY_AWARE_PARAMETER_DOC, required = false, methods = {
		EHttpMethod.GET, EHttpMethod.POST })
public class RepositoryLogRangeService extends SolmeRioServiceBase {

	/** Delimiter used to separate the two commits for a range */
	protected static final String COMMIT_RANGE_DELIMITER = "---";

	/** Description document for commit ranges */
	protected static final String COMMIT_RANGE_DESCRIPTION_TEXT = "A commit range is identified as branch1:"
			+ "timestamp1" + COMMIT_RANGE_DELIMITER + "branch1:timestamp2 or (for a single log entry) branch:timestamp."
			+ "If the second branch name of a commit range is different from the first, the second" + " is ignored."
			+ " All timestamps are interpreted as millseconds since 1970. If no time ranges are provided,"
			+ " all log entries are returned. Commit ranges are separated by comma.";

	/** Parameter name for the privacy-aware parameter. */
	public static final String PRIVACY_AWARE_PARAMETER = "privacy-aware";

	/** Documentation for the privacy-aware parameter. */
	public static final String PRIVACY_AWARE_PARAMETER_DOC = "Optional parameter for requesting privacy-aware results. Repository log \tentries are always filtered according to the data privacy settings.";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		RepositoryLogIndex index = openProjectIndex(RepositoryLogIndex.class, null);

		String queryCommitRanges = query.getTarget();
		if (query.getMethod() == EHttpMethod.POST) {
			// On POST the cleaned body replaces the target completely, so anything after the slash
			// is ignored for that method.
			queryCommitRanges = HttpRequestUtils.cleanHTTPPostContent(query.getContent());
		}

		List<RepositoryLogEntry> result;
		// A null or empty spec string means no narrowing: the whole timestamp span from 1 up to
		// Long.MAX_VALUE is requested.
		if (StringUtils.isEmpty(queryCommitRanges)) {
			result = index.getEntries(1, Long.MAX_VALUE);
		} else {
			result = collectRepositoryLogEntriesForCommits(index, queryCommitRanges);
		}
		// Filtering runs after collection, so both the full log and explicit ranges are restricted
		// the same way, and the privacy-aware parameter plays no part in the decision.
		result = RepositoryLogFileUtils.applyDataPrivacyFilterToLog(result, getGlobalStorageSystem(),
				getPermissions(), getUser());
		
		return serializeObjectToHttp(result, query);
	}

	/**
	 * From the query parameter string extract all commit range strings, parse the
	 * commits, and collect all log entries.
	 */
	protected List<RepositoryLogEntry> collectRepositoryLogEntriesForCommits(RepositoryLogIndex index,
			String queryCommitRanges) throws BadRequestException, StorageException, InternalServiceException {

		List<RepositoryLogEntry> result = new ArrayList<>();
		// String.split drops trailing empty strings, so a trailing comma adds no extra spec.
		for (String queryPart : queryCommitRanges.split(",")) {
			// The limit of 2 splits only at the first delimiter, e.g. "master:100---master:200"
			// gives "master:100" and "master:200"; any further delimiter stays inside the second
			// part.
			String[] parts = queryPart.split(COMMIT_RANGE_DELIMITER, 2);

			CommitDescriptor startCommit = parseCommit(parts[0]);
			if (parts.length > 1) {
				CommitDescriptor endCommit = parseCommit(parts[1]);
				// Only the end commit's timestamp is read, so its branch has no effect; for
				// master:100---master:200 the index is asked for 100 to 201. Entries of
				// overlapping ranges are appended again, so the result can hold duplicates.
				result.addAll(index.getEntries(startCommit.getTimestamp(), endCommit.getTimestamp() + 1));
			} else {
				// A single commit must match an entry exactly; a missing one fails the whole
				// request rather than being skipped.
				RepositoryLogEntry entry = index.getEntry(startCommit);
				if (entry == null) {
					throw new InternalServiceException("No log entry found for commit " + startCommit);
				}
				result.add(entry);
			}
		}
		return result;
	}
}

/*
 * Turns a directory's uniform path into the repository log entries that touched it. The directory
 * timestamps index, read at the time given by "t", supplies the commit timestamps of every path
 * under the directory. Each timestamp is then resolved in the repository log index, and the list
 * is optionally narrowed to the current user's commits. A path with no timestamps fails with 404,
 * and a timestamp with no log entry fails with 500.
 */
package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.repository.DirectoryTimestampsIndex;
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
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Returns repository log entries for given uniform path of a directory.
 */
@ASolmeRioService(id = "repository-log-directory/", type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns repository log entries for given uniform path of a directory.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RepositoryLogEntry>", description = "Returns all repository log entries for the uniformPath after the slash.")
@ASolmeRioServiceParameterDocs({
		// The parameter's name and text come from this class's constants, so the documented name
		// matches the one process reads.
		@ASolmeRioServiceParameterDoc(name = RepositoryLogDirectoryService.PRIVACY_AWARE_PARAMETER, description = RepositoryLogDirectoryService.PRIVACY_AWARE_PARAMETER_DOC, methods = { EHttpMethod.GET }, required = false),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the "
				+ "data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class RepositoryLogDirectoryService extends SolmeRioServiceBase {

	/** The query parameter for handling data privacy issues. */
	public static final String PRIVACY_AWARE_PARAMETER = "privacy-aware";

	/** Documentation for {@link #PRIVACY_AWARE_PARAMETER}. */
	public static final String PRIVACY_AWARE_PARAMETER_DOC = "Optional parameter that controls whether only repository log \t"
			+ "entries are returned where the current user was the committer. This defaults to false.";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException,
			ServiceException {

		String uniformPath = query.getTarget();

		// Without "t" the head of the default branch is read; like the other services, "t" may
		// name a branch before the timestamp.
		DirectoryTimestampsIndex directoryTimestampsIndex = openProjectIndex(
				DirectoryTimestampsIndex.class, determineHistoryOption(query));

		// Fails with a 404 before the log index is opened when nothing under the path has
		// timestamps.
		ArrayList<String> relevantTimestamps = getAffectedTimestamps(
				uniformPath, directoryTimestampsIndex);

		List<RepositoryLogEntry> result = getRepositoryLogEntries(relevantTimestamps);

		// The filter runs only after all entries have been resolved, so a missing log entry still
		// fails the request even if the filter would have hidden it.
		if (query.getBooleanParameter(PRIVACY_AWARE_PARAMETER)) {
			result = RepositoryLogFileUtils.applyDataPrivacyFilterToLog(result,
					getGlobalStorageSystem(), getPermissions(), getUser());
		}
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Calculates all timestamps relevant for the uniformPath, i.e. timestamps
	 * of all changed files/subdirs of the given directory.
	 */
	private static ArrayList<String> getAffectedTimestamps(String uniformPath,
			DirectoryTimestampsIndex directoryTimestampsIndex)
			throws StorageException, ServiceException {
		// This is a plain prefix match, which can also return siblings that share the prefix; the
		// loop below removes them.
		PairList<String, ArrayList<String>> startingWithUniformPath = directoryTimestampsIndex
				.getEntriesStartingWith(uniformPath);

		// A set removes timestamps shared by several files in the directory, so each commit
		// appears once. The result therefore follows set iteration order, not time order.
		HashSet<String> timestamps = new HashSet<String>();
		for (int i = 0; i < startingWithUniformPath.size(); i++) {
			// Siblings whose names merely start with the path, such as "src2" for "src", do not count.
			String rest = startingWithUniformPath.getFirst(i).substring(uniformPath.length());
			// Path "src": "src/A.java" leaves rest "/A.java" and is kept, "src" itself leaves ""
			// and is kept, and "src2/B.java" leaves "2/B.java" and is dropped. An empty path, or
			// one ending in "/", already ends at a boundary, so every match is kept.
			if (uniformPath.isEmpty() || uniformPath.endsWith("/") || rest.isEmpty() || rest.startsWith("/")) {
				timestamps.addAll(startingWithUniformPath.getSecond(i));
			}
		}

		// This also happens when the path only matched siblings that were all dropped above.
		if (timestamps.isEmpty()) {
			throw new ServiceException(
					"Invalid uniform path - no corresponding timestamps found for "
							+ uniformPath, 404);
		}

		return new ArrayList<>(timestamps);
	}

	/** Obtains the repository log entries corresponding to the given timestamps. */
	private List<RepositoryLogEntry> getRepositoryLogEntries(
			ArrayList<String> timestamps) throws StorageException,
			ServiceException {
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(
				RepositoryLogIndex.class, null);
		List<RepositoryLogEntry> result = new ArrayList<>();
		for (String timestamp : timestamps) {
			// Stored timestamps are decimal strings; a string that is not a number throws
			// NumberFormatException here. The log is looked up through an unbranched descriptor,
			// that is, by timestamp alone.
			RepositoryLogEntry entry = repositoryLogIndex
					.getEntry(CommitDescriptor
							.createUnbranchedDescriptor(Long
									.parseLong(timestamp)));
			if (entry != null) {
				result.add(entry);
			} else {
				// One unresolved timestamp fails the whole request with 500; a partial list is
				// never returned.
				throw new ServiceException(
						"No log entries found for timestamp " + timestamp, 500);
			}
		}
		return result;
	}
}

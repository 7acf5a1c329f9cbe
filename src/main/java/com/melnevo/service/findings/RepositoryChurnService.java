/*
 * Serves a project-scoped GET that reports repository churn for a commit range and path.
 * processQuery computes the relevant commits once and uses that same list to read repository log
 * entries and finding churn counts from their indexes. When the privacy-aware parameter is set,
 * the log entries are filtered for the current user; the churn counts are not filtered.
 * RepositoryChurn holds both lists in public final fields.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service for obtaining the repository churn for a time range. */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT, id = "repository-churn")
@ASolmeRioServiceDoc(description = "Service for obtaining the repository churn for a time range.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "RepositoryChurn",
		description = "" + "Returns a {@link RepositoryChurn} object for the given time range "
				+ "and uniform path. ")
@ASolmeRioServiceParameterDoc(
		name = "privacy-aware",
		description = "" + "Optional parameter that controls whether only repository log \t"
				+ "entries are returned where the current user was the committer. This defaults to false.",
		methods = EHttpMethod.GET,
		required = false)
public class RepositoryChurnService extends DeltaAnalysisServiceBase {

	/**
	 * Collects the repository log entries and finding churn counts of the
	 * commits relevant for the given range and path.
	 */
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor startCommit,
			CommitDescriptor endCommit, HistoryAccessOption historyAccessOption) throws StorageException {
		// Both index lookups use this one list, so the log entries and the churn counts refer to
		// the same commits.
		List<CommitDescriptor> relevantCommits = getRelevantCommits(startCommit, endCommit, uniformPath);

		// Collect repository log entries
		RepositoryLogIndex index = openProjectIndex(RepositoryLogIndex.class, null);
		List<RepositoryLogEntry> logEntries = index.getEntries(relevantCommits);
		// Only the log entries are narrowed here; the finding churn counts below are still read
		// for every relevant commit.
		if (query.getBooleanParameter("privacy-aware")) {
			// The filter uses the global storage system together with the current request's
			// permissions and user.
			logEntries = RepositoryLogFileUtils.applyDataPrivacyFilterToLog(logEntries, getGlobalStorageSystem(),
					getPermissions(), getUser());
		}

		// Collect finding churn counts
		FindingChurnCountIndex findingChurnCountIndex = openProjectIndex(FindingChurnCountIndex.class, null);
		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(relevantCommits);

		// The wrapper copies both lists, so later changes to these local lists do not reach the
		// response object.
		return new RepositoryChurn(logEntries, findingChurnCounts);
	}

	/**
	 * A wrapper for a list of {@link RepositoryLogEntry} and a list of
	 * {@link FindingChurnCount}.
	 */
	public static class RepositoryChurn {

		/** Repository changes within a time range. */
		public final ArrayList<RepositoryLogEntry> logEntries;

		/** Finding changes caused by these repository changes. */
		public final ArrayList<FindingChurnCount> findingChurns;

		/** Constructor. */
		public RepositoryChurn(Collection<RepositoryLogEntry> logEntries, List<FindingChurnCount> findingChurns) {
			// Copying into new ArrayLists gives the wrapper its own concrete lists whatever
			// collection types were passed in. The fields are final, but the lists themselves
			// remain mutable.
			this.logEntries = new ArrayList<>(logEntries);
			this.findingChurns = new ArrayList<>(findingChurns);
		}
	}
}

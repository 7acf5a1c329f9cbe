/*
 * Finds the most recent change to the file named by the request target and returns that change's
 * repository log entry, or null. The optional "t" parameter is parsed into a branch and timestamp,
 * and the element history index is read as of that point. The commit in the history entry found
 * there is then looked up in the repository log index.
 */
package org.solmerio.engine.service.repository;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Returns the entry for the last change containing the given file (or null). */
@ASolmeRioService(id = "repository-log-last-change", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the entry for the last change containing the given file (or null).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryLogEntry", description = "The value after the slash is interpreted as a uniform path.")
@ASolmeRioServiceParameterDoc(name = "t", description = "If this is provided, the latest log entry at the given time or earlier is returned. Otherwise, the latest available log entry is returned.")
public class ElementLastChangeService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException,
			ServiceException {
		// The parsed descriptor is used without a null check: its branch name and timestamp fix
		// the moment at which the history below is read.
		CommitDescriptor maxTimestamp = parseCommit(query
				.getStringParameter("t"));
		// Opening the history index at that branch and timestamp makes getValue return the path's
		// latest history entry up to that point, not necessarily the newest one overall.
		ElementHistoryIndex elementHistoryIndex = openProjectIndex(
				ElementHistoryIndex.class, HistoryAccessOption.readTimestamp(
						maxTimestamp.getBranchName(),
						maxTimestamp.getTimestamp()));

		// The target is used as the key unchanged; a null entry means the path has no recorded
		// history at the chosen time.
		ElementHistoryEntry lastEntry = elementHistoryIndex.getValue(query
				.getTarget());

		// Stays null when there is no history entry, so the response then carries a serialized
		// null.
		RepositoryLogEntry result = null;
		if (lastEntry != null) {
			// The log index is opened without a history option and looked up by the commit stored
			// in the history entry, which ties the two indexes together.
			result = openProjectIndex(RepositoryLogIndex.class, null).getEntry(
					lastEntry.getCommit());
		}

		return serializeObjectToHttp(result, query);
	}
}

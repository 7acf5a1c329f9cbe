package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Base class for services that retrieve a filtered list of short log entries. The concrete subclass must
 * return an index to query against.
 * 
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "min-severity", description = "The required severity of the returned messages (info, warn, error)."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "project", description = "The project to retrieve the log entries for. May be empty or 'All Projects' to retrieve all projects.", required = false) })
@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string success", description = "Deletes all entries in log index.")
public abstract class ShortLogServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase>
		extends TimestampedIndexQueryServiceBase<SHORT_LOG_ENTRY> {

	/** Minimum log level for entries */
	protected ELogLevel minLogLevel = ELogLevel.INFO;

	/** Name of the project to be filtered for (null = no filter) */
	private String project = null;

	/** Deletes all entries on DELETE requests and delegates all other requests to the base class. */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Checked before the query is parsed, so DELETE requests face the same check as reads.
		checkPreconditionsAndPermissions(query);

		// Stored in instance fields that getIndex() reads later, so the parameters must be parsed
		// before any index is opened; concurrent requests on one instance would overwrite each
		// other.
		minLogLevel = LogServiceUtils.getMinLogLevel(query);
		project = LogServiceUtils.getProject(query);

		if (query.getMethod() == EHttpMethod.DELETE) {
			// DELETE clears every entry of the index regardless of level or project.
			getIndex().deleteAllEntries();
			return SUCCESS;
		}

		// The base class repeats the precondition check, so reads run it twice.
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query)
			throws StorageException, ServicePermissions.UnauthorizedException {
		getPermissions().checkSystemStatus();
	}

	/** {@inheritDoc} */
	@Override
	protected FilteredLogIndexWrapperBase<? extends SHORT_LOG_ENTRY, ? extends DetailedLogEntryBase> getIndex()
			throws StorageException {
		// Uses the level and project stored by process for the current request.
		return getIndex(minLogLevel, project);
	}

	/** Get index */
	protected abstract FilteredLogIndexWrapperBase<? extends SHORT_LOG_ENTRY, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException;
}

package org.solmerio.engine.service.timestamped;

import java.util.Optional;

import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for services that retrieve the details that correspond to a previously viewed short log. The
 * concrete subclass must return an index to query against.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
public abstract class DetailedLogServiceBase<DETAILED_LOG_ENTRY extends DetailedLogEntryBase> extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before the index is opened, so a failed status check does no storage access.
		getPermissions().checkSystemStatus();

		LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index = getIndex();

		try {
			DETAILED_LOG_ENTRY logDetails = getDetailedLogEntry(index, query.getTarget());
			return serializeObjectToHttp(logDetails, query);
		} catch (NumberFormatException e) {
			throw new ServiceNotFoundException("Invalid timestamp provided as parameter!");
		}
	}

	/** Get instance of a detailed log entry from an index. */
	protected DETAILED_LOG_ENTRY getDetailedLogEntry(
			LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index, String target)
			throws StorageException, ServiceNotFoundException {
		// Accepts surrounding slashes, e.g. "/1234/" parses to 1234.
		long timestamp = Long.parseLong(StringUtils.stripSuffix(StringUtils.stripPrefix(target, "/"), "/"));

		// A missing entry becomes ServiceNotFoundException instead of a null result.
		return Optional.ofNullable(index.getDetailedLog(timestamp))
				.orElseThrow(() -> new ServiceNotFoundException(
						"Tried to load a detailed log that does not exist for timestamp " + timestamp));
	}

	/** Returns the index to operate against. */
	protected abstract LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> getIndex()
			throws StorageException;
}

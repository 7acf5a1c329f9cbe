package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.base.ITimestampFilter;
import org.solmerio.engine.index.base.ITimestampedIndex;
import org.solmerio.engine.index.base.TimestampedIndexUtils;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base service for resource to retrieve elements by their timestamps.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "This service allows to retrieve a given number of entries "
		+ "either before or after a given timestamp.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a list of entries sorted by timestamp (increasing)", description = "After the slash two or three parameters are given, separated by slashes. "
		+ "The first is the number of entries to return. "
		+ "The returned entries might be fewer, if not enough entries are available. The second parameter is the query type, which is one of 'newer', 'older', 'newest', 'oldest', 'list'. "
		+ "The third parameter is a timestamp, that is only required for "
		+ "'newer' and 'older' queries, or a comma separated list of timestamps for "
		+ "'list'.")
public abstract class TimestampedIndexQueryServiceBase<T extends TimestampedObjectBase>
		extends SolmeRioServiceBase {

	/** Types of queries that are supported for timestamp lists. */
	private static final EnumSet<EQueryType> TIMESTAMP_LIST_QUERY_TYPES = EnumSet
			.of(EQueryType.NEWER, EQueryType.OLDER, EQueryType.LIST);

	/**
	 * The possible types of filter requests.
	 */
	public static enum EQueryType {

		/** Get entries newer than a timestamp. */
		NEWER,

		/** Get entries older than a timestamp. */
		OLDER,

		/** Get the newest entries from the latest to the n-th. */
		NEWEST,

		/** Get the oldest entries from the earliest to the n-th. */
		OLDEST,

		/** Get a list of entries, by their timestamps. */
		LIST
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {

		// Only GET is served; every other method is reported as not found before any permission
		// check or index access.
		if (query.getMethod() != EHttpMethod.GET) {
			throw new ServiceNotFoundException(
					"Service does not support method " + query.getMethod());
		}

		// Runs before the index is opened, so a subclass can reject the request without touching
		// storage.
		checkPreconditionsAndPermissions(query);

		return serializeObjectToHttp(processGetQuery(query), query);
	}

	/**
	 * This method is called before processing a specific method. Implementing
	 * classes may use this to check permissions.
	 * 
	 * @throws ServiceException
	 *             in case a user is not authorized to use this resource
	 */
	protected abstract void checkPreconditionsAndPermissions(HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Returns the index for which entries are to be returned. This depends on
	 * the concrete subclass, and should ideally be based on a permission check.
	 */
	protected abstract ITimestampedIndex<? extends T> getIndex()
			throws StorageException;

	/** Splits the query target by '/' and returns an array. */
	protected static String[] splitQueryTargetBySlash(String queryTarget,
			int maxNumberOfParts) throws ServiceNotFoundException {
		String targetWithoutPrefix = StringUtils.stripPrefix(queryTarget, "/");

		String[] parts;
		if (maxNumberOfParts > 0) {
			// A positive limit keeps any further slashes inside the last part, so a target like
			// "5/list/1,2/x" with limit 3 yields "1,2/x" as the third part.
			parts = targetWithoutPrefix.split("/", maxNumberOfParts);
		} else {
			parts = targetWithoutPrefix.split("/");
		}

		// At least a count and a query type are required; "5" alone or "" is rejected.
		if (parts.length < 2) {
			throw new ServiceNotFoundException("Invalid query: " + queryTarget);
		}
		return parts;
	}

	/** Returns the query type enum, or throws an exception. */
	protected static EQueryType getQueryTypeEnum(String queryType,
			String queryTarget) throws ServiceNotFoundException {
		EQueryType type = EnumUtils.valueOfIgnoreCase(EQueryType.class,
				queryType);
		if (type == null) {
			throw new ServiceNotFoundException(
					"Invalid query type: " + queryTarget);
		}
		return type;
	}

	/** Processes the given filter queries. */
	protected List<? extends T> processGetQuery(HttpQuery query)
			throws ServiceNotFoundException, StorageException {
		String queryTarget = query.getTarget();
		String[] parts = splitQueryTargetBySlash(queryTarget, 0);

		// A non-numeric count throws NumberFormatException here, not a ServiceNotFoundException.
		int numResults = Integer.parseInt(parts[0]);
		EQueryType queryType = getQueryTypeEnum(parts[1], queryTarget);

		ITimestampedIndex<? extends T> index = getIndex();
		List<Long> timestamps = new ArrayList<>();

		// With a count of zero or less the timestamp part is never parsed, so NEWER, OLDER and
		// LIST queries then run with an empty list.
		if (TIMESTAMP_LIST_QUERY_TYPES.contains(queryType)
				&& numResults > 0) {
			parseTimestamps(queryTarget, parts, timestamps);
		}

		return performQuery(numResults, queryType, timestamps, index);
	}

	/**
	 * Parses the comma separated timestamps of the third query part into the
	 * given list.
	 */
	private static void parseTimestamps(String queryTarget, String[] parts,
			List<Long> timestamps) throws ServiceNotFoundException {
		if (parts.length < 3) {
			throw new ServiceNotFoundException(
					"Missing timestamp parameter in query: " + queryTarget);
		}

		try {
			// Each comma-separated piece must parse as a long; an empty piece such as in "1,,2"
			// fails parsing.
			for (String timestampString : parts[2].split(",")) {
				timestamps.add(Long.parseLong(timestampString));
			}
		} catch (NumberFormatException e) {
			throw new ServiceNotFoundException("Invalid number format in query: "
					+ queryTarget + ": " + e.getMessage());
		}

		// Reached only when splitting yields no pieces, for example a third part that is only
		// commas.
		if (timestamps.isEmpty()) {
			throw new ServiceNotFoundException(
					"Missing timestamps in query: " + queryTarget);
		}
	}

	/** Execute the actual query and return the result. */
	private List<? extends T> performQuery(int numResults, EQueryType queryType,
			List<Long> timestamps, ITimestampedIndex<? extends T> index)
			throws StorageException, AssertionError {
		switch (queryType) {
		case NEWER:
			// NEWER and OLDER use only the first timestamp; any further ones are ignored.
			return TimestampedIndexUtils.obtainEntriesNewer(numResults,
					timestamps.get(0), index, createFilter());
		case NEWEST:
			// Adding one to the newest timestamp makes the strictly-older query include the newest
			// entry itself, e.g. newest 100 searches older than 101.
			return TimestampedIndexUtils.obtainEntriesOlder(numResults,
					index.getNewestTimestamp() + 1, index, createFilter());
		case OLDER:
			return TimestampedIndexUtils.obtainEntriesOlder(numResults,
					timestamps.get(0), index, createFilter());
		case OLDEST:
			// Subtracting one from the oldest timestamp makes the strictly-newer query include the
			// oldest entry, e.g. oldest 50 searches newer than 49.
			return TimestampedIndexUtils.obtainEntriesNewer(numResults,
					index.getOldestTimestamp() - 1, index, createFilter());
		case LIST:
			// LIST ignores the count and returns whatever the index holds for the given
			// timestamps.
			return index.getEntries(timestamps);
		default:
			throw new AssertionError("Unexpected query type: " + queryType);
		}
	}

	/**
	 * Creates a new timestamp filter. Concrete classes may overwrite this
	 * method to supply custom filters.
	 */
	protected ITimestampFilter<T> createFilter() throws StorageException {
		return new ITimestampFilter<T>() {
			@Override
			public List<? extends T> filter(List<? extends T> entries) {
				// The default filter keeps every entry and returns a new list, so callers get
				// their own copy.
				return new ArrayList<>(entries);
			}
		};
	}
}

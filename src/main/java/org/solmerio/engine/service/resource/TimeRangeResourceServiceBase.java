package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for resource services that are time range based.
 * <p>
 * Resources need to overwrite {@link #processQuery(HttpQuery, String, CommitDescriptor, CommitDescriptor, HistoryAccessOption)} to process the query in the given time range.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TimeRangeResourceServiceBase.FIRST_TIMESTAMP_PARAMETER_NAME, required = false, description = "The first commit descriptor (format \"branch:timestamp\", branch is optional. "
				+ "If no branch is given, we use a default branch."),
		@ASolmeRioServiceParameterDoc(name = TimeRangeResourceServiceBase.SECOND_TIMESTAMP_PARAMETER_NAME, required = false, description = "The second commit descriptor. Must be greater or equals to the first commit descriptor. "
				+ "If not provided this is set to now and we assume the branch of the first commit descriptor."),
		@ASolmeRioServiceParameterDoc(name = TimeRangeResourceServiceBase.LENGTH_PARAMETER_NAME, required = false, description = "The number of milliseconds of history (backwards from end) to return.") })
public abstract class TimeRangeResourceServiceBase extends SolmeRioServiceBase {

	/** Parameter name for time parameter (first parameter for range). */
	public static final String FIRST_TIMESTAMP_PARAMETER_NAME = "t1";

	/** Parameter name for time parameter (second parameter for range). */
	public static final String SECOND_TIMESTAMP_PARAMETER_NAME = "t2";

	/**
	 * Parameter name for length parameter. Normally the length is given backwards
	 * from t2.
	 */
	public static final String LENGTH_PARAMETER_NAME = "max-milliseconds";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// The start stays null when t1 is absent so that validation can tell the two request forms
		// apart; it is only derived from the length after validation passes.
		CommitDescriptor start = null;
		if (query.getStringParameter(FIRST_TIMESTAMP_PARAMETER_NAME) != null) {
			start = parseCommit(query.getStringParameter(FIRST_TIMESTAMP_PARAMETER_NAME));
		}
		String endString = query.getStringParameter(SECOND_TIMESTAMP_PARAMETER_NAME);
		// The end is resolved before validation because both checks read its timestamp; without t2
		// it is the current time on the start's branch, or on the default branch when t1 is also
		// absent.
		CommitDescriptor end = createEndCommitDescriptor(start, endString);

		// A value of -1 marks the length as absent, so any negative length counts as not given.
		long maxMillis = query.getLongParameter(LENGTH_PARAMETER_NAME, -1);

		// Validation has to run before the start is derived, otherwise a missing t1 and a missing
		// length would produce a start at end plus one millisecond.
		validateParameters(start, end, maxMillis);

		// With only a length given, the range reaches backwards from the end on the end's branch,
		// e.g. end 10000 with max-milliseconds 3000 gives start 7000.
		if (start == null) {
			start = new CommitDescriptor(end.getBranchName(), end.getTimestamp() - maxMillis);
		}

		// The target is cleaned and stripped of a trailing slash, so "a/b/" and "a/b" resolve to
		// the same path.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		getPermissions().checkRead();

		// Subclasses can return a ready HttpResult to control the response themselves; any other
		// object is serialized.
		Object result = processQuery(query, uniformPath, start, end, determineHistoryOption(query));

		if (result instanceof HttpResult) {
			return (HttpResult) result;
		}
		return serializeObjectToHttp(result, query);
	}

	/** Check the validity of the provided parameters. */
	private static void validateParameters(CommitDescriptor start, CommitDescriptor end, long maxMillis)
			throws BadRequestException {
		// At least one of t1 or the length must be given, otherwise the range has no lower bound.
		if (start == null && maxMillis < 0) {
			throw new BadRequestException(
					"Either " + FIRST_TIMESTAMP_PARAMETER_NAME + " or " + LENGTH_PARAMETER_NAME + " must be given");
		}
		// Equal timestamps are allowed, so an empty range is valid; only the timestamps are
		// compared, not the branches.
		if (start != null && end.getTimestamp() < start.getTimestamp()) {
			throw new BadRequestException(SECOND_TIMESTAMP_PARAMETER_NAME + " (" + end.getTimestamp() + ") "
					+ "must be greater or equal than " + FIRST_TIMESTAMP_PARAMETER_NAME + "(" + start.getTimestamp()
					+ ").");
		}
	}

	/**
	 * Create the end commit descriptor. All possible errors are modelled using
	 * exceptions.
	 */
	private CommitDescriptor createEndCommitDescriptor(CommitDescriptor start, String endString)
			throws BadRequestException, StorageException {
		CommitDescriptor end;
		if (endString != null) {
			end = parseCommit(endString);
		} else if (start != null) {
			// Without t2 the end takes the start's branch, which keeps both ends of the range on
			// one branch.
			end = new CommitDescriptor(start.getBranchName(), System.currentTimeMillis());
		} else {
			end = new CommitDescriptor(getDefaultBranchName(), System.currentTimeMillis());
		}
		return end;
	}

	/**
	 * Process the query for the given uniform path and time range. The given query
	 * is passed as a context to access additional parameters.
	 */
	protected abstract Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start,
			CommitDescriptor end, HistoryAccessOption historyAccessOption) throws ServiceException, StorageException;
}

/*
 * Answers GET or POST requests for a given number of commit-associated entries from an index that
 * a subclass supplies through getIndex, after running the subclass's
 * checkPreconditionsAndPermissions hook. The request path or decoded POST body is split into a
 * count, a query type and an optional third part. The third part is either a branch name or a
 * comma-separated commit list. processGetQuery reads the follow mode, and determineBranchName
 * fills a shared commit list and picks the branch. performQuery then runs the query through a
 * filter from createFilter, and the result passes through the postProcess hook. Subclasses may
 * override createFilter and postProcess to narrow or reshape results.
 */
package org.solmerio.engine.service.timestamped;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.base.CommitAssociationIndexUtils;
import org.solmerio.engine.index.base.CommitAssociationIndexUtils.EBranchFollowMode;
import org.solmerio.engine.index.base.ICommitAssociationIndex;
import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service allows to retrieve a given number of entries either before or after a given timestamp.
 */
@ASolmeRioServiceDoc(description = "This service allows to retrieve a given number "
		+ "of entries either before or after a given timestamp.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a list of entries sorted by timestamp (increasing)", description = ""
		+ "After the slash two or three parameters are given, separated by slashes. The first is the number of "
		+ "entries to return. The returned entries might be fewer, if not enough entries are available. "
		+ "The second parameter is the query type, which is one of 'newer', 'older', 'newest', 'oldest', 'list'. "
		+ "The third parameter is a timestamp, that is only required for 'newer' and 'older' queries, "
		+ "or a comma separated list of timestamps for 'list'. For 'newest' and 'oldest', an optional branch "
		+ "name can be provided. All timestamps may be prefixed with a branchname + colon. ")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = CommitAssociationIndexQueryServiceBase.FOLLOW_MODE_PARAMETER, required = false, description = "Defines the follow mode to be either 'flat' (i.e. commit from all branches) or 'branch' (i.e. only commits for one branch). If not provided, defaults to flat.")
public abstract class CommitAssociationIndexQueryServiceBase<T extends CommitAssociatedObjectBase>
		extends SolmeRioServiceBase {

	/** Optional parameter name specifying the follow mode to use. */
	public static final String FOLLOW_MODE_PARAMETER = "follow";

	/** The possible types for queries. */
	public enum EQueryType {

		/** Determines that newer timestamps are requested. */
		NEWER,

		/** Determines that older timestamps are requested. */
		OLDER,

		/** Starts by the newest timestamp contained in the index. */
		NEWEST,

		/** Starts by the oldest timestamp contained in the index. */
		OLDEST,

		/** Looks up a list of timestamps */
		LIST
	};

	/** Returns the index to operate against. */
	protected abstract ICommitAssociationIndex<? extends T> getIndex()
			throws StorageException;

	/**
	 * Checks whether the request will be executed. If no checks are needed,
	 * this method will do nothing.
	 */
	protected abstract void checkPreconditionsAndPermissions(HttpQuery query)
			throws ServiceException, StorageException;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// checkMethod limits this service to GET and POST, and this runs before the permission
		// hook or any parsing.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);

		// The subclass check runs before getIndex is called, so a failing check ends the request
		// before any index is opened.
		checkPreconditionsAndPermissions(query);
		EHttpMethod method = query.getMethod();

		// Both GET and POST end in processGetQuery; they differ only in where the query string is
		// read from.
		return serializeObjectToHttp(processGetQuery(query, getPayloadOrTargetParts(query, method)), query);
	}

	private String[] getPayloadOrTargetParts(HttpQuery query, EHttpMethod method) throws BadRequestException {
		String payloadOrTarget = "";
		// GET reads the query from the request target; POST reads it from the cleaned body, which
		// is then URL-decoded.
		if (method == EHttpMethod.GET) {
			payloadOrTarget = query.getTarget();
		} else /* POST-Request */ {
			payloadOrTarget = HttpRequestUtils.cleanHTTPPostContent(query.getContent());

			try {
				payloadOrTarget = URLDecoder.decode(payloadOrTarget, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				// If UTF-8 decoding fails, the failure is only logged and the cleaned but
				// undecoded body is parsed instead.
				getLogger().error("Could not decode POSTed content.", uee);
			}
		}

		// The limit of 3 keeps everything after the second slash in the third part, e.g.
		// "/5/list/a,b/c" gives ["5", "list", "a,b/c"].
		String[] parts = StringUtils.stripPrefix(payloadOrTarget, "/").split("/", 3);

		// Both the count and the query type are required, so a target such as "/10" with one part
		// is rejected.
		if (parts.length < 2) {
			throw new BadRequestException("Invalid query: " + payloadOrTarget);
		}

		return parts;
	}

	/** Process query as GET query. */
	@SuppressWarnings({ "unchecked", "restriction" })
	private List<? extends T> processGetQuery(HttpQuery query, String[] parts)
			throws BadRequestException, StorageException {
		ICommitAssociationIndex<? extends T> index = getIndex();
		String queryTarget = query.getTarget();

		// The count is parsed with Integer.parseInt, so it must be a plain decimal integer such as
		// "10".
		int numResults = Integer.parseInt(parts[0]);
		// The type name is matched ignoring case, so "Newest" and "NEWEST" select the same query.
		EQueryType queryType = EnumUtils.valueOfIgnoreCase(EQueryType.class,
				parts[1]);
		if (queryType == null) {
			throw new BadRequestException("Invalid query type: " + queryTarget);
		}
		// Without the follow parameter the mode is FLAT.
		EBranchFollowMode followMode = EBranchFollowMode.FLAT;
		// The optional follow parameter is also matched ignoring case, and an unknown value is a
		// bad request rather than a fallback to FLAT.
		String followModeString = query.getStringParameter(FOLLOW_MODE_PARAMETER);
		if (followModeString != null) {
			followMode = EnumUtils.valueOfIgnoreCase(EBranchFollowMode.class, followModeString);
			if (followMode == null) {
				throw new BadRequestException("Unknown follow mode: " + followModeString);
			}
		}

		// determineBranchName fills this list through parseCommits and performQuery reads it. It
		// stays empty for NEWEST and OLDEST.
		List<CommitDescriptor> commits = new ArrayList<>();

		// Parsing commits here, before performQuery, lets the first commit's branch replace the
		// default branch.
		String branchName = determineBranchName(parts, queryTarget, numResults, queryType, commits);

		// The raw index result always goes through postProcess, so a subclass override sees every
		// query type.
		return postProcess(performQuery(numResults, queryType, commits, branchName, followMode, index));
	}

	/**
	 * Determine branch name for the query.
	 * 
	 * @param numResults
	 *            number of desired results / should be > 0 iff commits should be parsed
	 */
	private String determineBranchName(String[] parts, String queryTarget, int numResults,
			EQueryType queryType, List<CommitDescriptor> commits) throws StorageException, BadRequestException {

		// The default branch of the commit descriptor index applies unless the path or the first
		// parsed commit overrides it.
		String branchName = openCommitDescriptorIndex().getDefaultBranchName();

		// For NEWER, OLDER and LIST with a positive count, the third part is a commit list.
		// Otherwise a non-empty third part names the branch, e.g. "10/newest/dev" gives "dev",
		// while "10/newest/" keeps the default.
		if (TIMESTAMP_LIST_QUERY_TYPES.contains(queryType) && numResults > 0) {
			parseCommits(queryTarget, parts, commits);
		} else if ((parts.length > 2) && (!parts[2].isEmpty())) {
			branchName = parts[2];
		}
		// The branch of the first parsed commit takes precedence over the default branch.
		if (!commits.isEmpty()) {
			branchName = commits.get(0).getBranchName();
		}

		return branchName;
	}

	/**
	 * Allows for a post-processing of the retrieved entries. Per default all entries are returned unchanged.
	 */
	protected List<? extends T> postProcess(List<? extends T> results) throws StorageException {
		// By default the entries come back unchanged; subclasses override this to trim or
		// transform them.
		return results;
	}

	private void parseCommits(String queryTarget, String[] parts, List<CommitDescriptor> commits)
			throws BadRequestException, StorageException {

		// Because of the split limit of 3, fewer than three parts means no timestamp section was
		// given at all.
		if (parts.length < 3) {
			throw new BadRequestException("Missing timestamp parameter in query: " + queryTarget);
		}

		// Each comma-separated item is turned into one descriptor by parseCommit, so "a,b" adds
		// two commits in that order.
		for (String commitString : parts[2].split(",")) {
			commits.add(parseCommit(commitString));
		}

		// String.split drops trailing empty strings, so a third part made only of commas, such as
		// ",,", yields no commits and ends here.
		if (commits.isEmpty()) {
			throw new BadRequestException("Missing timestamps/commits in query: " + queryTarget);
		}
	}

	/**
	 * These query types read the third path part as commits rather than as a branch name.
	 */
	private static final EnumSet<EQueryType> TIMESTAMP_LIST_QUERY_TYPES = EnumSet.of(EQueryType.NEWER, EQueryType.OLDER,
			EQueryType.LIST);

	private List<? extends T> performQuery(int numResults, EQueryType queryType, List<CommitDescriptor> commits,
			String branchName, EBranchFollowMode followMode, ICommitAssociationIndex<? extends T> index)
					throws StorageException, AssertionError {
		// NEWER and OLDER use only the first commit as their starting point, while LIST uses every
		// parsed commit.
		switch (queryType) {
		case NEWER:
			return CommitAssociationIndexUtils.obtainEntriesNewer(numResults, commits.get(0), index,
					createFilter(followMode, branchName));
		case NEWEST:
			// Starting one past the newest timestamp, e.g. 1000 becomes 1001, lets a search for
			// entries older than the start still reach the entry at 1000.
			return CommitAssociationIndexUtils.obtainEntriesOlder(numResults,
					new CommitDescriptor(branchName, index.getNewestTimestamp() + 1), index,
					createFilter(followMode, branchName));
		case OLDER:
			return CommitAssociationIndexUtils.obtainEntriesOlder(numResults, commits.get(0), index,
					createFilter(followMode, branchName));
		case OLDEST:
			// Starting one before the oldest timestamp, e.g. 50 becomes 49, lets a search for
			// newer entries still reach the entry at 50.
			return CommitAssociationIndexUtils.obtainEntriesNewer(numResults,
					new CommitDescriptor(branchName, index.getOldestTimestamp() - 1), index,
					createFilter(followMode, branchName));
		case LIST:
			// A LIST query ignores the count, the branch and the follow mode, and looks up exactly
			// the given commits.
			return index.getEntries(commits);
		default:
			// This branch is reached only by a query type that none of the cases above handles.
			throw new AssertionError("Unexpected query type: " + queryType);
		}
	}

	/**
	 * Creates a filter based on the branch follow mode and head branch. Per default, nothing is filtered.
	 */
	protected ICommitFilter<T> createFilter(EBranchFollowMode followMode, String branchName) throws StorageException {
		// The default filter passes every list through as given; subclasses override it to apply
		// the follow mode and branch.
		return list -> {
			return list;
		};
	}
}

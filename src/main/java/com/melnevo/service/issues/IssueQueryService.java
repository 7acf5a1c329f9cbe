/*
 * Answers a project-scoped GET request by running a query string against the issue history index,
 * returning one page of matching issues together with the total number of matches and, optionally,
 * a trend series. process checks the caller's read permission, the HTTP method and the query
 * parameter. querySortedIds then selects and sorts the matching IDs, and process slices them by
 * start and max and loads each issue on the page. QueryResult reduces the issues to ShallowIssue
 * and flattens the trend into two parallel lists for serialization.
 */
package com.melnevo.service.issues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * Performs a query against the issue index.
 */
@ASolmeRioService(id = "issue-query/", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Performs query against the issue index.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "QueryResult", description = "Returns the size and list of issues for the query."

)
@ASolmeRioServiceParameterDocs({
		// Each parameter documented here is read in process under the matching constant. Only the
		// query is required; start and max fall back to 0 and MAX_RESULTS_DEFAULT when absent.
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET
		}, name = IssueQueryService.QUERY_PARAMETER, description = "The query", required = true),

		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET
		}, name = IssueQueryService.START_INDEX_PARAMETER, description = "If this parameter is given, the issues returned will start "
				+ "from this index (0 based), i.e. the first 'start' issues in the list will be skipped.", required = false),

		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET
		}, name = IssueQueryService.MAX_RESULTS_PARAMETER, description = "The maximal number of issues to return. May be 0.", required = false),

		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET
		}, name = IssueQueryService.INCLUDE_TREND_PARAMETER, description = "If this is set to true, the trend will be included as well.", required = false) })
public class IssueQueryService extends SolmeRioServiceBase {

	// Page size used when the request gives no max parameter.
	private static final int MAX_RESULTS_DEFAULT = 100;

	/** Query */
	public static final String QUERY_PARAMETER = "query";

	/** Start index */
	public static final String START_INDEX_PARAMETER = "start";

	/** Maximum */
	public static final String MAX_RESULTS_PARAMETER = "max";

	/** Include trend? */
	public static final String INCLUDE_TREND_PARAMETER = "trend";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read permission and the GET method are checked before the query parameter is looked at,
		// so a caller without rights is rejected first.
		this.getPermissions().checkRead();
		query.checkMethod(EHttpMethod.GET);
		query.requireParameter(QUERY_PARAMETER);

		String queryString = query.getStringParameter(QUERY_PARAMETER);
		IssueHistoryIndex index = openProjectIndex(IssueHistoryIndex.class, null);

		// Timing starts after the index is opened, so the reported query time covers ID selection,
		// issue loading and the optional trend.
		long start = System.nanoTime();
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, MAX_RESULTS_DEFAULT);
		int startIndex = query.getIntParameter(START_INDEX_PARAMETER, 0);

		// A negative max skips the query entirely, giving no issues and a total of 0. A max of 0
		// still runs the query, so the caller gets the total count with an empty page.
		List<String> ids = Collections.emptyList();
		if (maxResults >= 0) {
			ids = querySortedIds(queryString, index);
		}

		List<MelnevoIssue> issues = Collections.emptyList();
		// A start at or past the number of matches leaves the page empty, while the total count is
		// still reported.
		if (startIndex < ids.size()) {
			// The end is clamped to the list size. For example, 12 matches with start 5 and max 10
			// give subList(5, 12), so 7 issues are loaded.
			List<String> subList = ids.subList(startIndex, Math.min(ids.size(), startIndex + maxResults));
			// Only the IDs on the requested page are resolved into full issues, through the keyed
			// index's getById, and they keep the sorted order.
			issues = CollectionUtils.mapWithException(subList,
					id -> ((KeyedObjectIndexBase<MelnevoIssue>) index).getById(id));
		}

		// Stays null unless the trend is requested; QueryResult then leaves both trend lists
		// empty.
		PairList<Long, Double> trend = null;
		if (query.getBooleanParameter(INCLUDE_TREND_PARAMETER)) {
			// The trend is computed for the same query string over the time range from 0 to
			// Long.MAX_VALUE - 1.
			trend = IssueMetricQueryUtils.getIssueTrend(getProjectStorageSystem(), getGlobalStorageSystem(), queryString,
					0, Long.MAX_VALUE - 1);
		}

		// Converts nanoseconds to seconds; for example, 250,000,000 ns becomes 0.25.
		double queryTime = (System.nanoTime() - start) / 1000000000.0;
		// The first argument is the total number of matches, not the page length, so clients can
		// page through results with start and max.
		return serializeObjectToHttp(new QueryResult(ids.size(), issues, trend, queryTime), query);
	}

	// Selects the IDs matching the query, evaluated at the current time and with the global
	// preprocessor. It sorts them with NumbersAwareStringComparator so that every page of a paged
	// request is cut from the same order.
	private List<String> querySortedIds(String queryString, IssueHistoryIndex index)
			throws StorageException, BadRequestException {
		try {
			return CollectionUtils.sort(
					QueryEngine.selectIds(index, queryString, System.currentTimeMillis(),
							IssueMetricQueryUtils.getPreprocessor(getGlobalStorageSystem())),
					NumbersAwareStringComparator.INSTANCE);
		} catch (QueryCompilationException | QueryParsingException e) {
			// Parsing and compilation errors in the query string are reported to the caller as a
			// bad request, with the original exception kept as the cause.
			throw new BadRequestException("Could not process query", e);
		}
	}

	/** Object returned for an <b>issue-query/</b> request */
	@SuppressWarnings({ "unused", "null" })
	public static class QueryResult {

		/** Number of issues in the result */
		private final int resultSize;

		/** Queried issues */
		private final List<ShallowIssue> issues = new ArrayList<>();

		/** Timestamps in the trend */
		private final List<Long> trendTimestamps = new ArrayList<>();

		/** Values in the trend */
		private final List<Double> trendValues = new ArrayList<>();

		/** The time the query was executed in */
		private final double queryTime;

		/** Constructor */
		public QueryResult(int resultSize, List<MelnevoIssue> issues, PairList<Long, Double> trend, double queryTime) {
			this.resultSize = resultSize;
			// Issues are reduced to ShallowIssue, so only the ID, subject and URL reach the
			// serialized result.
			this.issues.addAll(CollectionUtils.map(issues, ShallowIssue::new));

			if (trend != null) {
				// Each trend pair is split so that trendTimestamps and trendValues hold the same
				// point at the same index.
				for (int i = 0; i < trend.size(); i++) {
					trendTimestamps.add(trend.getFirst(i));
					trendValues.add(trend.getSecond(i));
				}
			}

			this.queryTime = queryTime;
		}

		/** Returns the result size */
		public int getResultSize() {
			return resultSize;
		}

		/** Returns the query execution time */
		public double getQueryTime() {
			return queryTime;
		}
	}

	/** Allows to tweak what data is serialized to HTTP */
	public static class ShallowIssue {

		/** The ID */
		private final String id;

		/** The subject */
		private final String subject;

		/** The url */
		private final String url;

		/** Constructor */
		public ShallowIssue(MelnevoIssue issue) {
			// The three values are copied from the issue when the object is built, so later
			// changes to the issue do not show here.
			id = issue.getId();
			subject = issue.getSubject();
			url = issue.getUrl();
		}

		/** Returns the ID */
		public String getId() {
			return id;
		}

		/** Returns the subject */
		public String getSubject() {
			return subject;
		}

		/** Returns the url */
		public String getUrl() {
			return url;
		}
	}
}

package com.melnevo.index.issues.jira;

import com.google.gson.JsonSyntaxException;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Multi-threaded retriever. Each new instance is expected to retrieve the issue ranges issueStartIndex to
 * issueEndIndex.
 */
public class JiraIssueRetriever implements Callable<JiraIssueRetrievalResult> {

	/**
	 * Maximum number of issues fetched with a single request. All chunks are parsed fault-tolerantly.
	 */
	private static final Integer CHUNK_SIZE = 100;

	/**
	 * Appears only in toString(), so log lines can tell the parallel retrievers apart.
	 */
	private final int threadIndex;

	private final URIBuilder uriBuilder;

	private final HttpClientContext context;

	private final JiraIssueParser issueParser;

	/** First issue to retrieve in this range */
	private int issueStartIndex;

	private final ISolmeRioLogger logger;

	/** Issue after the last one of this range */
	private int issueEndIndex;

	private BugTrackerException occurredException;

	/**
	 * Constructor.
	 * 
	 * @param threadIndex
	 *            Thread number of current thread. Used for debugging output
	 */
	public JiraIssueRetriever(int threadIndex, URIBuilder uriBuilder, HttpClientContext context,
			JiraIssueParser issueParser, ISolmeRioLogger logger) {
		this.threadIndex = threadIndex;
		this.uriBuilder = uriBuilder;
		this.context = context;
		this.issueParser = issueParser;
		this.logger = logger;
	}

	@Override
	public JiraIssueRetrievalResult call() throws Exception {
		// An empty range [n, n) needs no request and no HTTP client, so it succeeds with an empty
		// list.
		if (issueStartIndex == issueEndIndex) {
			logger.info(toString() + ": Nothing to do");
			return JiraIssueRetrievalResult.successful(Collections.emptyList());
		}

		try {
			// Every Throwable, including errors from the HTTP layer, becomes a failed result
			// instead of escaping the executor.
			return JiraIssueRetrievalResult.successful(retrieveIssues());
		} catch (Throwable t) {
			return JiraIssueRetrievalResult.failure(t);
		}
	}

	private List<MelnevoIssue> retrieveIssues()
			throws URISyntaxException, BugTrackerException, IOException {
		// A start past the end is logged and yields no issues rather than a negative timeout.
		if (issueStartIndex > issueEndIndex) {
			// should not happen
			logger.warn("issueStartIndex is " + issueStartIndex + " but issueEndIndex is " + issueEndIndex
					+ ". Abort.");
			return Collections.emptyList();
		}

		// allow five minutes per chunk
		int maxChunks = 1 + (issueEndIndex - issueStartIndex) / CHUNK_SIZE;
		// The timeout grows with the range: 250 issues give 1 + 250/100 = 3 chunks, so 15 minutes.
		// The integer division adds a spare chunk when the range is an exact multiple of 100.
		int timeout = (int) (maxChunks * DateUtils.minutesToMilliseconds(5));

		// The client is created per call and closed by try-with-resources, so each retriever owns
		// its own connections.
		try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClientBuilder(timeout).build()) {
			logger.info(this.toString() + " starts to retrieve issues " + getRangeAsText(issueStartIndex,
					issueEndIndex) + " with timeout " + timeout + " ms");
			List<MelnevoIssue> retrievedIssues = retrieveIssues(httpclient, context, uriBuilder);
			logger.info(this.toString() + " completed retrieving " + retrievedIssues.size() + " issues.");
			return retrievedIssues;
		}
	}

	/**
	 * Retrieves the actual issues.
	 */
	private List<MelnevoIssue> retrieveIssues(CloseableHttpClient httpclient, HttpClientContext context,
			URIBuilder builder) throws URISyntaxException, BugTrackerException, IOException {
		// The range is half-open: issueStartIndex is fetched, issueEndIndex is not.
		int startOfNextChunk = issueStartIndex;

		List<MelnevoIssue> issues = new ArrayList<MelnevoIssue>();

		while (startOfNextChunk < issueEndIndex) {
			// The last chunk is clipped to the range end. For the range 0 to 250 this gives 100,
			// 100, then 50 issues.
			int issuesToFetch = Math.min(issueEndIndex - startOfNextChunk, CHUNK_SIZE);

			// setParameter replaces earlier values, so the shared builder can be reused for every
			// chunk without piling up startAt or maxResults.
			builder.setParameter("startAt", Integer.toString(startOfNextChunk));
			builder.setParameter("maxResults", Integer.toString(issuesToFetch));
			// The changelog is requested so that the synchronizer can later rebuild earlier
			// versions of each issue from its history.
			builder.setParameter("expand", "changelog");

			// Chunks are parsed fault-tolerantly, so one malformed response loses only its own
			// issues instead of failing the whole range.
			List<MelnevoIssue> result = fetchAndParseJsonIssues(httpclient, context, builder, true);
			issues.addAll(result);

			logger.info(this.toString() + " retrieved " + result.size() + " issues "
					+ getRangeAsText(startOfNextChunk, startOfNextChunk + issuesToFetch));
			// The step is the full chunk size, not issuesToFetch, because only the clipped last
			// chunk can be shorter and the loop ends after it.
			startOfNextChunk += CHUNK_SIZE;
		}

		return issues;
	}

	/**
	 * Fetches json from JIRA and returns a parsed list of {@link MelnevoIssue}s.
	 */
	private List<MelnevoIssue> fetchAndParseJsonIssues(CloseableHttpClient httpclient, HttpClientContext context,
			URIBuilder builder, boolean faultTolerant)
					throws IOException, URISyntaxException, ClientProtocolException, BugTrackerException {
		// The whole response body is read into memory before parsing.
		String json = EntityUtils.toString(HttpClientUtils.executeGet(httpclient, builder, context).getEntity());
		try {
			// Only the issue list is kept; the first element of the pair is the total count, which
			// is used elsewhere.
			return issueParser.parseJson(json, faultTolerant).getSecond();
		} catch (JsonSyntaxException e) {
			if (faultTolerant) {
				logger.error("Skipping malformed json: " + json, e);
				logger.debug("JSON is: " + json);
				return new ArrayList<MelnevoIssue>();
			}
			// If the caller is not fault-tolerant, a malformed response is rethrown to it.
			throw e;
		}
	}

	/** This retriever successfully retrieved its block of the issues. */
	public boolean wasSuccessful() {
		return occurredException == null;
	}

	public BugTrackerException getOccurredException() {
		return occurredException;
	}

	/** The (0-based) start index of issues to get retrieved by this retriever. */
	public int getIssueStartIndex() {
		return issueStartIndex;
	}

	public void setIssueRange(int issueStartIndex, int issueEndIndex) {
		this.issueStartIndex = issueStartIndex;
		this.issueEndIndex = issueEndIndex;
	}

	/**
	 * Returns the (0-based) index after the last issue to fetch.
	 */
	public int getIssueEndIndex() {
		return issueEndIndex;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "-" + threadIndex;
	}

	private static String getRangeAsText(int startIncl, int endExcl) {
		// Shows the inclusive last index, so 0 to 100 is printed as "from 0 to 99". It never drops
		// below the start for an empty range.
		return "from " + startIncl + " to " + Math.max(startIncl, endExcl - 1);
	}

}

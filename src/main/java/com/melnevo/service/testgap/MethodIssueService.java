/*
 * Serves a CSV that lists, for each requested issue, the methods it changed and their test state,
 * plus a "[no-issue]" group for changes not tied to an issue. processTestGapQuery parses the
 * options, opens the container and method-issue indexes at the end commit and builds a
 * MethodIssueMappingCollection, then hands writeCsv to the CSV result. writeCsv picks a baseline
 * per issue, asks the collection for the methods changed since then, builds their test gap infos
 * and writes one row per method whose state is not UNCHANGED. The baseUrl, options and collection
 * fields are set per query and read by the writing helpers, so processTestGapQuery must run before
 * any of them.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.utils.CsvServiceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.supercsv.io.CsvListWriter;

/**
 * Returns methods and their test state relative to the given issues.
 */
@ASolmeRioService(id = MethodIssueService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns methods and their test state relative to the given issues in a CSV file.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns a CSV file with methods and their test state relative to the given issues.")
@ASolmeRioServiceParameterDoc(description = "The IDs of the issues for which to retrieve information.",
		name = MethodIssueService.ISSUES_PARAMETER, required = true)
public class MethodIssueService extends TestGapServiceBase {

	/** Name of the issues parameter */
	public static final String ISSUES_PARAMETER = "issues";

	/** Service name */
	public static final String SERVICE_NAME = "tga-method-issue.csv";

	/**
	 * Null when no base URL is configured; createLink then builds a relative link.
	 */
	private String baseUrl;
	private MethodIssueOptions options;

	private class MethodIssueOptions extends TestGapServiceOptions {

		/**
		 * Issue IDs from the required "issues" parameter, in request order; rows are written in
		 * this order.
		 */
		private final List<String> issues;

		/** Constructor */
		public MethodIssueOptions(MethodIssueService service, HttpQuery query)
				throws StorageException, ServiceException {
			super(service, query);
			// A missing parameter becomes an empty list, so only the "[no-issue]" rows are
			// written.
			this.issues = CollectionUtils.emptyIfNull(query.getStringListParameter(ISSUES_PARAMETER));
		}

	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult processTestGapQuery(HttpQuery query)
			throws ServiceException, StorageException, InternalServiceException {
		baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());

		this.options = new MethodIssueOptions(this, query);
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir",
				options.readAccessAtEndCommit());

		MethodIssueIndex methodIssueIndex = openProjectIndex(MethodIssueIndex.class,
				options.readAccessAtEndCommit());

		List<String> issuesForMapping = new ArrayList<>(options.issues);
		// make sure to always get the mapping for the special [no-issue] "issue"
		issuesForMapping.add("[no-issue]");
		methodIssueCollection = new MethodIssueMappingCollection(options.pathPrefix, issuesForMapping, containerIndex,
				methodIssueIndex, getLogger());

		// writeCsv runs as a callback and reads options and methodIssueCollection, which are
		// assigned above.
		return CsvServiceUtils.createCsvHttpResult("method-issues", csvWriter -> writeCsv(csvWriter));
	}

	/** Writes out CSV for the given issues. */
	private void writeCsv(CsvListWriter csvListWriter) throws IOException, StorageException {
		csvListWriter.writeHeader("Issue Id", "Path", "Offset", "Method name", "Last Change", "Test State", "Link");

		RepositoryCommitIssueMappingIndex issueCommitIndex = openProjectIndex(RepositoryCommitIssueMappingIndex.class,
				null);

		for (String issue : this.options.issues) {
			List<CommitDescriptor> commitsForIssue = issueCommitIndex.getCommitsForIssue(issue);

			if (commitsForIssue.isEmpty()) {
				// An issue without any commit still gets one placeholder row, with 0 as its last
				// change.
				csvListWriter.write(issue, "[none]", "[none]", "[none]", 0, "[none]", "");
				continue;
			}

			// Baseline is one millisecond before the issue's earliest commit, so that commit
			// counts as a change: commits at 1000 and 1500 give 999, and getMethodsChangedInIssue
			// keeps changes at or after 999.
			long baselineTimestamp = commitsForIssue.stream()
					.mapToLong(CommitDescriptor::getTimestamp).min().getAsLong()
					- 1;

			writeEntriesForMethods(csvListWriter, issue, baselineTimestamp,
					methodIssueCollection.getMethodsChangedInIssue(issue, baselineTimestamp));
		}

		// Runs after all issues, so the "[no-issue]" rows come last.
		writeEntriesWithoutIssueId(csvListWriter);
	}

	/** Assigns changes from before the baseline commit to the [no-issue] "issue". */
	private void writeEntriesWithoutIssueId(CsvListWriter csvListWriter)
			throws StorageException, IOException {
		// Uses the query's baseline commit rather than an issue's commits, again minus one so a
		// change exactly at the baseline is kept.
		long baselineTimestamp = options.baselineCommit.getTimestamp() - 1;
		List<String> methodIds = methodIssueCollection.getMethodsChangedInIssue("[no-issue]",
				baselineTimestamp);
		writeEntriesForMethods(csvListWriter, "[no-issue]", baselineTimestamp, methodIds);
	}

	/** Writes off the results for the given method Ids and issue id */
	private void writeEntriesForMethods(CsvListWriter csvListWriter, String issue, long baselineTimestamp,
			List<String> methodIds) throws StorageException, IOException {
		List<TestGapInfo> testGapInfos = createTestGapInfosForMethods(options.partitions,
				options.readAccessAtEndCommit(), methodIds);

		for (TestGapInfo testGapInfo : testGapInfos) {
			// The same baseline is passed here so the last commit lies at or after it; older or
			// missing mappings give NO_COMMIT.
			long lastCommitToIssue = methodIssueCollection.getLastCommitToIssue(testGapInfo, issue, baselineTimestamp);
			// A method listed for the issue whose aggregated mapping has no matching commit is
			// logged, and its NO_COMMIT value of -1 is still passed on and written as the last
			// change.
			if (lastCommitToIssue == MethodIssueMappingCollection.NO_COMMIT) {
				getLogger().error("Method " + testGapInfo + " was reported to be changed in issue " + issue
						+ " but no such change could be found.");
			}
			ETestGapState nodeState = testGapInfo.getNodeState(baselineTimestamp, options.executionOnly,
					options.crossAnnotationIndexes, lastCommitToIssue, getProjectStorageSystem());
			// Only methods whose state relative to the baseline and last issue commit differs from
			// UNCHANGED produce a row.
			if (nodeState != ETestGapState.UNCHANGED) {
				writeCsvEntry(csvListWriter, issue, testGapInfo, nodeState, lastCommitToIssue);
			}
		}
	}

	/** Writes a csv entry into the given {@link CsvListWriter} */
	private void writeCsvEntry(CsvListWriter csvListWriter, String issueId, TestGapInfo associatedInfo,
			ETestGapState nodeState, long lastChangedTimestamp) throws IOException, UnsupportedEncodingException {
		csvListWriter.write(issueId, associatedInfo.getUniformPath(), associatedInfo.getAssociatedRegion(),
				associatedInfo.getMethodInfo().getMethodName(), lastChangedTimestamp,
				nodeState.getShortDescription(), createLink(associatedInfo.getUniformPath(),
						associatedInfo.getAssociatedRegion()));
	}

	/** Returns melnevo link for the given uniform path ressource */
	private String createLink(String uniformPath, OffsetBasedRegion associatedRegion)
			throws UnsupportedEncodingException {
		String melnevoLink = "";
		if (baseUrl != null) {
			melnevoLink = baseUrl;
		}

		String perspectiveLink = "code.html";

		// Architecture path queries link to the architecture perspective instead of the code view.
		if (options.isArchitecturePath()) {
			perspectiveLink = "architecture.html";
		}

		// Produces base + perspective + "#/" + project + "/" + encoded path + "?offset=" + region
		// start + "&t=" + end commit; for example, the path "src/A.java" is encoded as
		// "src%2FA.java", because URLEncoder also encodes slashes.
		return melnevoLink + perspectiveLink + "#/" + getServiceInfo().getProjectName() + "/"
				+ URLEncoder.encode(uniformPath, "UTF-8") + "?offset=" + associatedRegion.getStart() + "&t="
				+ options.endCommit.toServiceCallFormat();
	}
}

package com.melnevo.service.testgap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodInfoBase;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.utils.CsvServiceUtils;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.supercsv.io.CsvListWriter;

/**
 * Service that returns Test Gap or Method Execution information in a CSV file. If the test info index is not present an
 * error string is returned. For each method under the given uniform path it is given in the CSV whether it was tested
 * after its last change within the reference time frame. If the execution only mode is activated information whether a
 * method got tested within the specified time range at all is given.
 */
@ASolmeRioService(id = TestGapCsvDownloadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns Test Gap or Method Execution information in a CSV file. "
		+ "If the test info index is not present an error string is returned. "
		+ "For each method under the given uniform path it is given in the CSV whether it was tested after its last change within the reference time frame. "
		+ "If the execution only mode is activated information whether a method got tested within the specified time range at all is given.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns a CSV file with Test Gap or Method Execution information.")
public class TestGapCsvDownloadService extends TestGapServiceBase {

	/**
	 * The service ID
	 */
	public static final String SERVICE_NAME = "tga-csv";

	/**
	 * Column headers of the CSV. The first three columns are the same in both modes; only the last
	 * header changes with the execution-only flag.
	 */
	private static final String CSV_HEADER_TEST_STATE = "Test State";
	private static final String CSV_HEADER_EXECUTION_STATE = "Execution State";
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";
	private static final String CSV_HEADER_METHOD_REGION = "Method Region";
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";
	/**
	 * Set for each request in processTestGapQuery and read later by writeTestGapCsv through the
	 * writer callback, so it must be assigned before the CSV result is created.
	 */
	private List<TestGapInfo> testGapInfos;
	/**
	 * Options of the current request. Assigned first in processTestGapQuery because both the info
	 * lookup and the CSV writer read from it.
	 */
	private TestGapServiceOptions options;

	@Override
	public HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {
		// Must come first: the partitions, path prefix and baseline commit used below all come
		// from these options.
		options = new TestGapServiceOptions(this, query);
		testGapInfos = createTestGapInfosHandlingIssueId(options.partitions, options.pathPrefix, options.baselineCommit.getTimestamp(), options.readAccessAtEndCommit());

		// The download name tells the two modes apart: "testgaps" for Test Gap states, "execution"
		// when only execution is reported.
		String filename = "testgaps";
		if (options.executionOnly) {
			filename = "execution";
		}

		// The writer callback reads the fields set above, so they have to be assigned before this
		// call.
		return CsvServiceUtils.createCsvHttpResult(filename, csvListWriter -> writeTestGapCsv(csvListWriter));
	}

	private void writeTestGapCsv(CsvListWriter csvListWriter) throws IOException, StorageException {
		// The header must list the columns in the same order as the values written per row below.
		if (options.executionOnly) {
			csvListWriter
					.writeHeader(CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_REGION, CSV_HEADER_EXECUTION_STATE);
		} else {
			csvListWriter
					.writeHeader(CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_REGION, CSV_HEADER_TEST_STATE);
		}

		// Rows are ordered by uniform path, then by method name. List.sort is stable, so methods
		// with the same path and name keep the order in which they were returned.
		testGapInfos.sort(Comparator.comparing(MethodInfoBase::getUniformPath)
				.thenComparing(info -> info.getMethodInfo().getMethodName()));

		for (TestGapInfo entry : testGapInfos) {
			// The same baseline timestamp and execution-only flag used for the lookup decide each
			// row's state, so the last column matches its header.
			ETestGapState nodeState = getNodeState(entry, options.baselineCommit.getTimestamp(), options.executionOnly,
					options.crossAnnotationIndexes);

			csvListWriter.write(
					entry.getUniformPath(),
					entry.getMethodInfo().getMethodName(),
					entry.getAssociatedRegion().toString(),
					nodeState.getShortDescription()
			);
		}
	}

}

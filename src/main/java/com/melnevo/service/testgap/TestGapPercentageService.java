package com.melnevo.service.testgap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.testgap.abap.AbapBwTestGapInfoAggregator;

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
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Service that returns the Test Gap percentage or execution percentage for the specified project or an error string
 * if one of the referenced projects is not accessible for the requester.
 * Test Gap analysis investigates for each method in the project, whether it was tested after its last change within
 * the reference time frame.
 * If the execution only mode is activated, it investigates whether a method got executed within the specified time range at all.
 * The query target must be a uniform path or empty. Only the methods under that path will be considered.
 */
@ASolmeRioService(id = TestGapPercentageService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns the Test Gap percentage or execution percentage for the specified project or an error string if one of the referenced projects is not accessible for the requester. "
		+ "Test Gap analysis investigates for each method in the project, whether it was tested after its last change within the reference time frame. "
		+ "If the execution only mode is activated, it investigates whether a method got executed within the specified time range at all. "
		+ "The query target must be a uniform path or empty. Only the methods under that path will be considered.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(Double|String)", description = "Returns the Test Gap percentage or execution percentage. Returns an error String if one of the referenced projects is not accessible for the requester.")
public class TestGapPercentageService extends TestGapServiceBase {

	/**
	 * The service ID
	 */
	public static final String SERVICE_NAME = "tga-percentage";

	/**
	 * Options of the current request. Assigned at the start of processTestGapQuery before any
	 * other step reads them.
	 */
	private TestGapServiceOptions options;

	/**
	 * Returns the Test Gap percentage for the specified projects. If the execution only mode is activated, the
	 * execution percentage is returned instead.
	 */
	@Override
	protected HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {
		options = new TestGapServiceOptions(this, query);
		// Only the relevant infos under the path prefix, read with access at the end commit.
		List<TestGapInfo> testGapInfos = createRelevantTestGapInfos(options.partitions, options.pathPrefix,
				options.readAccessAtEndCommit());
		// Must run before counting, so the aggregated ABAP BW entities are counted in place of
		// their individual entries.
		testGapInfos = AbapBwTestGapInfoAggregator.INSTANCE.aggregateAbapBwEntities(testGapInfos);
		// The counted states are turned into one ratio. The execution-only flag decides whether
		// this is a Test Gap or an execution percentage.
		double ratio = calculateRatio(options.executionOnly,
				countTestGapStates(testGapInfos, options.baselineCommit.getTimestamp(), options.executionOnly,
						options.crossAnnotationIndexes));

		return serializeObjectToHttp(ratio, query);
	}

	/** Counts the number of methods in each state. */
	private static CounterSet<ETestGapState> countTestGapStates(List<TestGapInfo> testGapInfos, long referenceTimestamp,
			boolean executionOnly, List<ExecutedMethodIndex> executionIndexes) throws StorageException {
		// Tallies how many methods are in each state. Each method is counted exactly once.
		CounterSet<ETestGapState> stateCounter = new CounterSet<>();
		for (TestGapInfo info : testGapInfos) {
			// The same reference timestamp and execution-only flag apply to every method, so all
			// states are judged against one time frame.
			stateCounter.inc(info.getNodeState(referenceTimestamp, executionOnly, executionIndexes));
		}
		return stateCounter;
	}

}

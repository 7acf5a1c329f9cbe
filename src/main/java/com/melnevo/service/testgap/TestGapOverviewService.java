/*
 * Reports, for each coverage source, the timestamps of its first and last trace within the query's
 * baseline-to-end commit window. processTestGapQuery builds the options, then collects the
 * project's own partitions from its delta index and afterwards the cross-annotation projects from
 * theirs, and serializes the combined list. The helper methods read the options field that
 * processTestGapQuery sets, so they only work after it has run for the current request.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.CoverageSourceInfo;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;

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
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service that returns general information about the TGA status of a project, i.e. information about coverage sources
 * (aka partitions).
 */
@ASolmeRioService(id = TestGapOverviewService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns general information about the TGA status of a project, i.e. information about coverage sources (aka partitions).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(List<CoverageSourceInfo>|String)", description = "Returns a list of coverage sources (aka partition) and for each coverage source the type, the date of the first trace and the date of the last trace. "
		+ "Returns an error message in case of permission problems.")
public class TestGapOverviewService extends TestGapServiceBase {

	/**
	 * The service ID
	 */
	public static final String SERVICE_NAME = "tga-overview";
	/**
	 * Set anew per request in processTestGapQuery; both handle methods read it, so calling them
	 * before that assignment would dereference null.
	 */
	private TestGapOverviewOptions options;

	/**
	 * Returns the coverage source information of the native partitions and of the cross annotation projects.
	 */
	@Override
	protected HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {
		options = new TestGapOverviewOptions(this, query);
		List<CoverageSourceInfo> resultList = new ArrayList<>();
		// Native sources go in first and cross-annotation sources after them, so the response
		// keeps that order.
		resultList.addAll(handleNativeCoverageSources());
		resultList.addAll(handleCrossAnnotationProjects());
		return serializeObjectToHttp(resultList, query);
	}

	private List<CoverageSourceInfo> handleNativeCoverageSources() throws StorageException {
		TestCoverageDeltaIndex index = openProjectIndex(TestCoverageDeltaIndex.class, null);
		// One statistics object per partition name, covering the baseline-to-end timestamp
		// interval and limited to the path prefix.
		Map<String, LongSummaryStatistics> statisticsMap = index.getTestSummaryStatistics(options.baselineCommit.getTimestamp(), options.endCommit.getTimestamp(), options.partitions, options.pathPrefix);
		List<CoverageSourceInfo> resultList = new ArrayList<>();
		for (String currentPartition : options.partitions) {
			LongSummaryStatistics currentSummaryStatistics = statisticsMap.get(currentPartition);
			Pair<Long, Long> minMaxValues = getMinAndMaxValuesFromStatistics(currentSummaryStatistics);
			// The false flag marks a source from this project's own partitions, as opposed to the
			// true used for cross-annotation entries.
			resultList.add(new CoverageSourceInfo(currentPartition, minMaxValues.getFirst(), minMaxValues.getSecond(), false));
		}
		return resultList;
	}

	protected List<CoverageSourceInfo> handleCrossAnnotationProjects() throws StorageException {
		List<CoverageSourceInfo> resultList = new ArrayList<>();
		// Walks by index so the string at position i stays paired with the delta index at the same
		// position.
		for (int i = 0; i < options.deltaIndexes.size(); i++) {
			TestCoverageDeltaIndex index = options.deltaIndexes.getSecond(i);
			LongSummaryStatistics summaryStatistics = index.getTestSummaryStatistics(options.baselineCommit.getTimestamp(), options.endCommit.getTimestamp(), options.pathPrefix);
			Pair<Long, Long> minMaxValues = getMinAndMaxValuesFromStatistics(summaryStatistics);
			// The string paired with the index becomes the coverage source name.
			resultList.add(new CoverageSourceInfo(options.deltaIndexes.getFirst(i), minMaxValues.getFirst(), minMaxValues.getSecond(), true));
		}
		return resultList;
	}

	private static Pair<Long, Long> getMinAndMaxValuesFromStatistics(LongSummaryStatistics statistics) {
		// An empty LongSummaryStatistics reports Long.MAX_VALUE as its min and Long.MIN_VALUE as
		// its max, so the empty case is replaced by -1 for both; with traces at 100, 250 and 180
		// the result is (100, 250).
		if (statistics.getCount() == 0) {
			return new Pair<>(-1L, -1L);
		}
		return new Pair<>(statistics.getMin(), statistics.getMax());
	}

	/**
	 * Extra options with cross annotation support
	 */
	public class TestGapOverviewOptions extends TestGapServiceOptions {

		/**
		 * Pairs each cross-annotation source name with the delta index that is queried for its
		 * statistics.
		 */
		final PairList<String, TestCoverageDeltaIndex> deltaIndexes;

		/**
		 * Creates the options for the HTTP query, e.g. the date interval.
		 */
		public TestGapOverviewOptions(TestGapOverviewService service, HttpQuery query)
				throws StorageException, ServiceException {
			super(service, query);
			// Uses the enclosing service instance, not the service parameter, because this is an
			// inner class bound to that instance.
			deltaIndexes = TestGapOverviewService.this.getCrossAnnotationIndexes(query, TestCoverageDeltaIndex.class, null);
		}
	}

}

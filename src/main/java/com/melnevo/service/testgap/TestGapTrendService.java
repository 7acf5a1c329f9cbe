package com.melnevo.service.testgap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.testgap.TestInfoIndex;
import com.melnevo.index.testgap.abap.AbapBwTestGapInfoAggregator;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.index.testgap.trend.TestGapTrendDataCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Service that generates the information needed for the Test Gap and Execution Trend charts. These charts show the
 * changes of the Test Gap and Execution tree maps respectively.
 */
@ASolmeRioService(id = TestGapTrendService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Calculates the data needed to render Test Gap and execution trend charts.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(List<MetricTrendEntry>|String)",
		description = "Returns a Test Gap trend or an error message in case of permission problems.")
public class TestGapTrendService extends TestGapServiceBase {

	/** Name under which the service is registered with SolmeRio and within Melnevo. */
	public static final String SERVICE_NAME = "tga-trend";

	/** Index providing the commits in the time range. */
	private RepositoryLogIndex logIndex;

	/** Index providing the paths of files changed in the time range. */
	private RepositoryLogFileIndex logFileIndex;

	/** Index providing coverage and file version deltas to enable fast updates ignoring unchanged files. */
	private TestCoverageDeltaIndex deltaIndex;

	/** Cache for trend information allowing quick modifications. */
	private TestGapTrendDataCache cache;

	/** Options that specify the area of interest for which the Test Gap delta info is to be calculated. */
	private TestGapServiceOptions options;

	@Override
	public HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {
		// Assigned first because buildTrend and every helper below read the partitions, path
		// prefix, commits and flags from it.
		this.options = new TestGapServiceOptions(this, query);

		// These indexes are opened without a history option. They must be assigned before
		// buildTrend, which reads them through calculateTouchedFiles.
		this.logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		this.deltaIndex = openProjectIndex(TestCoverageDeltaIndex.class, null);
		this.logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);

		return serializeObjectToHttp(buildTrend(), query);
	}

	/** Build the Test Gap trend entries for all timestamps using the {@link #cache}. */
	private List<MetricTrendEntry> buildTrend() throws StorageException {
		long baselineTimestamp = options.baselineCommit.getTimestamp();
		long endTimestamp = options.endCommit.getTimestamp();

		// Only commits on the end commit's branch are kept. Shifting both bounds by one skips the
		// baseline commit, whose state the first trend entry already holds. It also takes in a
		// commit exactly at the end timestamp when the range excludes its upper bound.
		List<Long> commitTimestamps = CollectionUtils.filterAndMap(
				logIndex.getEntries(baselineTimestamp + 1, endTimestamp + 1),
				repositoryLogEntry -> repositoryLogEntry.getCommit().getBranchName()
						.equals(options.endCommit.getBranchName()),
				CommitAssociatedObjectBase::getTimestamp);

		// The order of this list fixes the order of the values in every trend entry.
		List<ETestGapState> allStates = ETestGapState.TEST_GAP_TREE_MAP_STATES;
		if (options.executionOnly) {
			allStates = ETestGapState.EXECUTION_TREE_MAP_STATES;
		}

		// The baseline state is read on the end commit's branch at the baseline timestamp,
		// matching the branch the commits are replayed on.
		List<TestGapInfo> baselineInfos = createRelevantTestGapInfos(options.partitions, options.pathPrefix,
				HistoryAccessOption.readTimestamp(options.endCommit.getBranchName(), baselineTimestamp));
		// A fresh cache is built per request. Its reference timestamp stays at the baseline while
		// later commits are replayed into it.
		cache = new TestGapTrendDataCache(baselineTimestamp, options.executionOnly, options.crossAnnotationIndexes);
		cache.addInfos(baselineInfos);

		List<MetricTrendEntry> trend = new ArrayList<>();
		// The first point shows the baseline state before any commit is applied.
		addTrendEntry(trend, baselineTimestamp, allStates);
		// the commit timestamps are taken from the end commit branch, the data is read on the end commit branch
		for (long timestamp : commitTimestamps) {
			CommitDescriptor commit = new CommitDescriptor(options.endCommit.getBranchName(), timestamp);
			// Must run before addTrendEntry so that the entry counts states after this commit.
			updateTestGapInfos(commit);
			addTrendEntry(trend, timestamp, allStates);
		}

		// A closing point at the end timestamp is added only when no commit already produced one.
		// For example, with baseline 100, commits at 105 and 110 and end 120, the points are 100,
		// 105, 110 and 120. A commit at 120 would add no extra point.
		if (commitTimestamps.isEmpty() || CollectionUtils.getLast(commitTimestamps) < endTimestamp) {
			addTrendEntry(trend, endTimestamp, allStates);
		}
		return trend;
	}

	/** Helper method to add an additional trend entry using {@link #cache}. */
	private void addTrendEntry(List<MetricTrendEntry> trend, long timestamp, List<ETestGapState> allStates) {
		CounterSet<ETestGapState> states = cache.countStates();
		Object[] values = new Object[allStates.size()];
		for (int i = 0; i < allStates.size(); i++) {
			// Index i of the values array belongs to the state at index i of allStates.
			values[i] = states.getValue(allStates.get(i));
		}
		trend.add(new MetricTrendEntry(timestamp, values));
	}

	/** Update the {@link #cache} with the data from the given commit. */
	private void updateTestGapInfos(CommitDescriptor commit) throws StorageException {
		String sourcePathPrefix = options.pathPrefix;
		if (options.isArchitecturePath()) {
			// for architectures, the delta index still has source paths, so all source paths are
			// considered here and restricted to the architecture afterwards
			sourcePathPrefix = "";
		}

		List<String> touchedFiles = calculateTouchedFiles(commit, options.partitions, sourcePathPrefix);

		if (options.isArchitecturePath()) {
			// for architecture paths we need to adjust the calculated changes/deletions to the active architecture
			adjustTouchedPathsForArchitecture(cache, commit, touchedFiles);
		}
		// Touched paths are dropped from the cache before their new infos are added. A deleted
		// file therefore yields no infos and disappears from the counts.
		cache.invalidate(touchedFiles);

		// Method and test data are both read at this commit's branch and timestamp, so they
		// describe the same state.
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		TestInfoIndex testInfoIndex = openProjectIndex(TestInfoIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		// Only the touched paths are read again. All other paths keep their cached infos.
		List<AssociatedMethodInfo> methodInfos = methodInfoIndex.getMethodInfosForExactPaths(touchedFiles);
		List<AssociatedMethodTimestamp> testInfos = testInfoIndex.getTestInfosForPartitionsAndExactPaths(
				options.partitions, touchedFiles);

		List<TestGapInfo> newInfos = createTestGapInfos(methodInfos, testInfos);
		// New infos pass through the ABAP BW aggregation before they enter the cache.
		cache.addInfos(AbapBwTestGapInfoAggregator.INSTANCE.aggregateAbapBwEntities(newInfos));
	}

	/**
	 * Calculate the list of {@link #deltaIndex} or {@link #logFileIndex} paths touched between the commits within the
	 * trend and remove all paths already calculated for the {@link #cache}.
	 *
	 * @param commit         The commit to calculate the touched paths of.
	 * @param sourcePartitions the partitions used to filter the test coverage.
	 * @param sourcePathPrefix   the path prefix of the relevant paths. Must be in source path format.
	 */
	private List<String> calculateTouchedFiles(CommitDescriptor commit, List<String> sourcePartitions,
											   String sourcePathPrefix) throws StorageException {
		List<String> coverageDelta = deltaIndex.getCoveredFilesForPartitionsAndPathPrefix(commit.getTimestamp(),
				sourcePartitions, sourcePathPrefix);
		List<String> touchedFiles;
		// Without a coverage delta for this commit, the files changed in the commit are used, and
		// the cache filter below is not applied.
		if (coverageDelta.isEmpty()) {
			List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommitAndPath(commit,
					sourcePathPrefix);
			touchedFiles = CollectionUtils.map(logFileEntries, RepositoryLogFileEntry::getUniformPath);
		} else {
			// Covered paths are kept only when the cache does not report them as unchanged or
			// tested.
			touchedFiles = CollectionUtils.filter(coverageDelta, path -> !cache.isUnchangedOrTested(path, getLogger()));
		}
		return touchedFiles;
	}

	/**
	 * Methods in the cache use source paths (e.g. paths in the version control system).
	 * Touched paths calculated via the deltaIndex and the repository log file index contain source paths as well.
	 * Due to this, we restrict the touched paths and the cache to the source paths mapped into the architecture.
	 */
	private void adjustTouchedPathsForArchitecture(TestGapTrendDataCache cache, CommitDescriptor commit,
												   List<String> touchedPaths) throws StorageException {
		// touchedPaths is changed in place. For example, with mapped source paths {a, b}, known
		// cache paths {b, c} and touched paths {b, x}: x is removed, c is invalidated and a is
		// added, giving {b, a}.
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir",
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		// first we want to retrieve all current architecture paths and their source paths
		Map<String, String> sourceToArchitecturePathMap = ArchitectureMetricsUtils.getRecursivePathMappings(
				containerIndex, options.pathPrefix, getLogger());
		// now we remove all touched paths that we should not show
		touchedPaths.removeIf(path -> !sourceToArchitecturePathMap.containsKey(path));
		// in the cache we have to remove all source paths that don't exist in the architecture anymore
		cache.invalidate(CollectionUtils.differenceSet(
				cache.getKnownPaths(), sourceToArchitecturePathMap.keySet()));
		// and add all source paths as requested by the trend defined by the architecture
		touchedPaths.addAll(CollectionUtils.differenceSet(sourceToArchitecturePathMap.keySet(), cache.getKnownPaths()));
	}
}

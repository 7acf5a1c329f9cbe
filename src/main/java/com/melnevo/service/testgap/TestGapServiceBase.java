package com.melnevo.service.testgap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.testgap.TestInfoIndex;
import com.melnevo.index.testgap.abap.AbapBwTestGapInfoAggregator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service provides data that is common to several widgets in "Test
 * Gap Analysis" mode, especially in the context of provisioning data about the
 * state of methods.
 */
@ASolmeRioServiceParameterDocs({

		@ASolmeRioServiceParameterDoc(name = TestGapServiceBase.EXECUTION_ONLY_PARAMETER_NAME, description = "Whether to only return execution data and ignore any code changes."),

		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline timestamp (inclusive)."),

		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive)."),

		@ASolmeRioServiceParameterDoc(name = TestGapServiceBase.PARTITIONS_PARAMETER_NAME, description = "The list of index partitions from which to consider coverage data; "
				+ "gets ignored if all partitions should be used and the corresponding parameter is set to true. "
				+ "Non-existing partitions given in the query are silently ignored"),

		@ASolmeRioServiceParameterDoc(name = TestGapServiceBase.ALL_PARTITIONS_PARAMETER_NAME, description = "Whether all available partions "
				+ "should be used to calculate the TGA data."),

		@ASolmeRioServiceParameterDoc(name = TestGapServiceBase.CROSS_ANNOTATION_PROJECT_PARAMETER_NAME, description = "The name of a project whose execution " +
				"information should also be considered when calculating the Test Gap state of a method. May be given multiple times."),

		@ASolmeRioServiceParameterDoc(name = TestGapServiceBase.ISSUE_ID_PARAMETER_NAME, description = "The issue ID for which TGA data should be collected.") })
public abstract class TestGapServiceBase extends AnalysisAwareQueryBasedCachingService {

	/** Maximum number of seconds to cache service responses */
	private static final int MAX_CACHE_TIME_SECONDS = 5;

	/** Parameter name for execution only flag. */
	public static final String EXECUTION_ONLY_PARAMETER_NAME = "executionOnly";

	/** Parameter name for cross annotation project names. */
	public static final String CROSS_ANNOTATION_PROJECT_PARAMETER_NAME = "project";

	/** Parameter name for partitions. */
	public static final String PARTITIONS_PARAMETER_NAME = "partitions";

	/** Parameter name for all partitions flag. */
	public static final String ALL_PARTITIONS_PARAMETER_NAME = "allPartitions";

	/** Parameter description for path. */
	public static final String PATH_SERVICE_DOC = "The query target must be a uniform path or empty. "
			+ "Only the methods under that path will be considered.";

	/** Parameter name for the issue id. */
	public static final String ISSUE_ID_PARAMETER_NAME = "issueId";

	// Set by process only when the query carries a non-empty issue ID; while null, the issue-based
	// branches in createTestGapInfosHandlingIssueId and getNodeState are skipped.
	protected String issueId;
	// Built together with issueId in process and read only when issueId is non-null, so the two
	// fields must be assigned as a pair.
	protected MethodIssueMappingCollection methodIssueCollection;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// ensuring that permissions are in place is necessary because some queries may contain an issueId,
		// so some MethodIssueIndexes are already loaded during the evaluation of process, and therefore a permissions
		// check is needed here
		try {
			// The issue index is opened here, before the subclass query runs, so the permission
			// failure it may raise is caught below and reported as a readable message instead of a
			// service error.
			String issueId = query.getStringParameter(ISSUE_ID_PARAMETER_NAME);
			if (!StringUtils.isEmpty(issueId)) {
				CommitDescriptor endCommit = getEndCommit(query);
				// Issue mappings are read at the end commit's branch and timestamp, matching the
				// point in time the rest of the query evaluates.
				HistoryAccessOption accessOption = HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp());
				// Stored on the instance because later helpers read it instead of taking it as a
				// parameter.
				this.issueId = issueId;
				ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir", accessOption);
				MethodIssueIndex methodIssueIndex = openProjectIndex(MethodIssueIndex.class, accessOption);
				// Only the single requested issue is loaded, restricted to the path prefix from
				// the query target.
				methodIssueCollection = new MethodIssueMappingCollection(getPathPrefix(query), Collections.singletonList(issueId),
						containerIndex, methodIssueIndex, getLogger());
			}
			// Runs for every query, with or without an issue ID.
			return processTestGapQuery(query);
		} catch (ServicePermissions.UnauthorizedException e) {
			// Permission failures come back as a serialized message in a normal response rather
			// than as an exception.
			return serializeObjectToHttp("You do not have the necessary permissions to view this widget: "
					+ e.getMessage(), query);
		}
	}

	/** Returns the baseline commit descriptor specified in the given query. */
	protected CommitDescriptor getBaseline(HttpQuery query) throws StorageException, ServiceException {
		return TimeIntervalBasedServiceUtils.getBaselineCommit(query, this::openCommitDescriptorIndex);
	}

	/**
	 * Returns the baseline commit descriptor specified in the given query such that the returned commit descriptor is on the
	 * branch of the endCommitDescriptor.
	 *
	 * @param query HttpQuery
	 * @param endCommit CommitDescriptor
	 * @return CommitDescriptor
	 */
	protected CommitDescriptor getBaselineWithSameBranchAsEnd(HttpQuery query, CommitDescriptor endCommit) throws StorageException, ServiceException {
		// Keeps the baseline's timestamp but moves it onto the end commit's branch, so both ends
		// of the interval are compared on one branch.
		return new CommitDescriptor(endCommit.getBranchName(), getBaseline(query).getTimestamp());
	}

	/** Returns the end commit descriptor specified in the given query. */
	protected CommitDescriptor getEndCommit(HttpQuery query) throws StorageException, ServiceException {
		return TimeIntervalBasedServiceUtils.getEndCommit(query, this::openCommitDescriptorIndex);
	}

	/** Returns the query-specific result. Implement this in derived classes. */
	abstract protected HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException;

	/** Returns the path prefix specified in the given query. */
	protected static String getPathPrefix(HttpQuery query) {
		return query.getTarget();
	}

	/** Returns the partitions to be considered against a particular branch. */
	protected List<String> getPartitions(HttpQuery query, String branch) throws StorageException {
		List<String> allPartitions = getAllPartitions(branch);
		// The all-partitions flag wins over any explicit partition list.
		if (query.getBooleanParameter(ALL_PARTITIONS_PARAMETER_NAME)) {
			return allPartitions;
		}
		String[] partitions = query.getParameters().get(PARTITIONS_PARAMETER_NAME);
		// No partitions given yields an empty list, not all partitions.
		if (partitions == null || partitions.length == 0) {
			return Collections.emptyList();
		}
		List<String> providedPartitions = Arrays.asList(partitions);
		// Requested names unknown on the branch are dropped silently; e.g. requested [a, x] with
		// known [a, b] gives [a]. The result order follows the set, not the request.
		return new ArrayList<>(CollectionUtils.intersectionSet(providedPartitions, allPartitions));
	}

	/**
	 * Whether the given query instructions to consider only execution
	 * information.
	 */
	protected static boolean isExecutionOnlyQuery(HttpQuery query) {
		return query.getBooleanParameter(EXECUTION_ONLY_PARAMETER_NAME);
	}

	/** Returns the executed method indexes of the projects given in the query. */
	protected List<ExecutedMethodIndex> getCrossAnnotationIndexes(HttpQuery query) throws StorageException, ServiceException {
		// A null access option is passed through to the index opening.
		return getCrossAnnotationIndexes(query, ExecutedMethodIndex.class, null).extractSecondList();
	}

	/**
	 * Returns the indexes of index class {@code indexClass} of the projects given in the query, using the history access
	 * option {@code access}.
	 */
	protected <T extends IProjectIndex> PairList<String, T> getCrossAnnotationIndexes(HttpQuery query, Class<T> indexClass,
			HistoryAccessOption access)
			throws StorageException, ServiceException {
		String[] projects = query.getParameters().get(CROSS_ANNOTATION_PROJECT_PARAMETER_NAME);
		// No cross-annotation projects means an empty result, not the current project.
		if (projects == null || projects.length == 0) {
			return new PairList<>();
		}
		// Each value is an Ant-style pattern, so one parameter can match several projects.
		List<Pattern> projectPatterns = CollectionUtils.map(Arrays.asList(projects),
				projectAntString -> AntPatternUtils.convertPattern(projectAntString, true));
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		PairList<String, T> indexes = new PairList<>();
		Set<String> projectNames = projectIndex.resolvePatterns(projectPatterns);
		for (String projectName : projectNames) {
			// Aliases are resolved before the permission check, so the check applies to the actual
			// project name.
			projectName = projectIndex.resolveAlias(projectName);
			// Throws for any matched project the caller cannot read, aborting the whole lookup
			// instead of skipping it.
			getPermissions().checkReadInProject(projectName);

			SchemaAwareStorageSystem projectStorageSystem =
					IndexUtils.openProjectStorageSystem(getServiceInfo().getRootStorageSystem(), projectName);
			indexes.add(projectName, projectStorageSystem.openProjectIndex(indexClass, access));
		}
		return indexes;
	}

	/** Provides all partitions known for the given branch name. */
	protected List<String> getAllPartitions(String branchName) throws StorageException {
		// Partitions are read at the branch head, not at the queried timestamp.
		TestInfoIndex index = openProjectIndex(TestInfoIndex.class, HistoryAccessOption.readHead(branchName));
		// Sorted so the list order stays stable between calls.
		return CollectionUtils.sort(index.getPartitions());
	}

	/**
	 * Returns all test gap infos for the given path, either for everything under
	 * it ({@code recursive}) or for the exact path only.
	 */
	private List<TestGapInfo> createRelevantTestGapInfos(List<String> partitions, String uniformPath,
			HistoryAccessOption accessOption,
			boolean recursive) throws StorageException {
		List<AssociatedMethodInfo> methodInfos = getRelevantMethodInfos(uniformPath, accessOption, recursive);

		List<AssociatedMethodTimestamp> testInfos = getRelevantTestInfos(partitions, uniformPath, accessOption, recursive);

		return createTestGapInfos(methodInfos, testInfos);
	}

	/** Returns all test gap infos relevant to the given path prefix. */
	protected List<TestGapInfo> createRelevantTestGapInfos(List<String> partitions, String uniformPath,
			HistoryAccessOption accessOption) throws StorageException {
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			List<TestGapInfo> testGapInfos = new ArrayList<>();
			ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir", accessOption);
			Map<String, String> sourceToArchitecturePathMap = ArchitectureMetricsUtils
					.getRecursivePathMappings(containerIndex, uniformPath, getLogger());
			// take the coverage for every item in the source to architecture path map separately, so the coverage per architecture
			// item is not the sum, but can be seen individually
			for (String sourcePath : sourceToArchitecturePathMap.keySet()) {
				// Non-recursive lookup per source path keeps each architecture component's
				// coverage separate instead of summing nested paths.
				testGapInfos.addAll(createRelevantTestGapInfos(partitions, sourcePath, accessOption, false));
			}
			// ABAP BW entities are aggregated before mapping paths back, so aggregated entries
			// also get a file path.
			testGapInfos = AbapBwTestGapInfoAggregator.INSTANCE.aggregateAbapBwEntities(testGapInfos);
			// Entries whose uniform path is not a key of the map receive null as their file path.
			testGapInfos.forEach(testGapInfo -> testGapInfo.setUniformPathToFile(sourceToArchitecturePathMap.get(testGapInfo.getUniformPath())));

			return testGapInfos;
		}

		// Ordinary paths are queried recursively for everything under the prefix.
		List<TestGapInfo> testGapInfos = createRelevantTestGapInfos(partitions, uniformPath, accessOption, true);
		return AbapBwTestGapInfoAggregator.INSTANCE.aggregateAbapBwEntities(testGapInfos);
	}

	/** Returns all method info entries relevant to the given path prefix. */
	private List<AssociatedMethodInfo> getRelevantMethodInfos(String uniformPath, HistoryAccessOption accessOption, boolean recursive)
			throws StorageException {
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, accessOption);
		if (recursive) {
			return methodInfoIndex.getMethodInfosForPathPrefix(uniformPath);
		} else {
			// Non-recursive mode matches the exact path only.
			return methodInfoIndex.getMethodInfosForExactPaths(Arrays.asList(uniformPath));
		}
	}

	/** Returns all test info entries relevant to the given path prefix. */
	private List<AssociatedMethodTimestamp> getRelevantTestInfos(List<String> partitions, String uniformPath,
			HistoryAccessOption accessOption, boolean recursive) throws StorageException {
		TestInfoIndex testInfoIndex = openProjectIndex(TestInfoIndex.class, accessOption);
		if (recursive) {
			return testInfoIndex.getTestInfosForPartitionsAndPathPrefix(partitions, uniformPath);
		} else {
			return testInfoIndex.getTestInfosForPartitionsAndExactPath(partitions, uniformPath);
		}
	}

	/** Creates all method info entries from the given information. */
	protected List<TestGapInfo> createTestGapInfos(List<AssociatedMethodInfo> allMethodsInfos,
			List<AssociatedMethodTimestamp> testInfos) {
		// Tests are grouped by the same path-and-region key used for methods so each method finds
		// its tests by direct lookup.
		ListMap<String, AssociatedMethodTimestamp> testInfoByMethodLocation = new ListMap<>();
		for (AssociatedMethodTimestamp testInfo : testInfos) {
			testInfoByMethodLocation
					.add(MethodInfoIndex.makeKeyFromPathAndRegion(testInfo.getUniformPath(), testInfo.getAssociatedRegion()), testInfo);
		}

		List<TestGapInfo> result = new ArrayList<>();
		for (AssociatedMethodInfo methodInfo : allMethodsInfos) {
			// Tests whose key matches no method are never looked up and so do not appear in the
			// result.
			List<AssociatedMethodTimestamp> correspondingTestInfos = testInfoByMethodLocation
					.getCollection(MethodInfoIndex.makeKeyFromPathAndRegion(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion()));

			TestGapInfo testGapInfo = new TestGapInfo(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion(),
					CollectionUtils.emptyIfNull(correspondingTestInfos), methodInfo);
			result.add(testGapInfo);
		}

		return result;
	}

	/**
	 * Calculates given the counter-state of method instances <br>
	 * (y)/(y+z)
	 * <ul>
	 * <li>y: Untested change, untested addition
	 * <li>z: Tested churn
	 * </ul>
	 * <br>
	 * OR (if executionOnly==true) executed methods divided by all methods.
	 * Returns 0 if the divisor is 0.
	 */
	protected static double calculateRatio(boolean executionOnly, CounterSet<ETestGapState> stateCounter) {
		double ratioDividend, ratioDivisor;
		if (executionOnly) {
			// In execution-only mode, e.g. 6 executed out of 10 methods in total gives 0.6.
			ratioDividend = stateCounter.getValue(ETestGapState.EXECUTED);
			ratioDivisor = stateCounter.getTotal();
		} else {
			ratioDividend = (stateCounter.getValue(ETestGapState.UNTESTED_CHANGE) + stateCounter.getValue(ETestGapState.UNTESTED_ADDITION));
			// The divisor counts only changed, added and churned methods; unchanged methods do not
			// count. E.g. 3 untested changes, 1 untested addition and 4 tested churn give 4 / 8 =
			// 0.5.
			ratioDivisor = ratioDividend + stateCounter.getValue(ETestGapState.TESTED_CHURN);
		}
		// Returns 0 instead of NaN when no method falls into the counted states.
		if (ratioDivisor == 0) {
			return 0;
		}
		return ratioDividend / ratioDivisor;
	}

	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// The same short cache time applies regardless of query.
		return MAX_CACHE_TIME_SECONDS;
	}

	/**
	 * Creates {@link TestGapInfo}s for all methods in {@code methodIdsForIssue} relevant for the other parameter values.
	 *
	 * @param partitions      Partitions, the test should be contained in. Only Tests containing these partitions should be considered.
	 * @param accessOption    relevant at this point in time.
	 * @param methodIdsForIssue the method ids relevant for the widget.
	 * @return created {@link TestGapInfo}s.
	 */
	protected List<TestGapInfo> createTestGapInfosForMethods(List<String> partitions, HistoryAccessOption accessOption,
			List<String> methodIdsForIssue)
			throws StorageException {

		// Each method ID is split into its uniform path and region for exact-region lookups.
		PairList<String, OffsetBasedRegion> methodPathsAndRegions = methodIdsForIssue.stream()
				.map(MethodInfoIndex::getUniformPathAndRegion)
				.collect(PairList.toPairList());

		List<TestGapInfo> testGapInfos = createTestGapInfos(partitions, methodPathsAndRegions, accessOption);
		return AbapBwTestGapInfoAggregator.INSTANCE.aggregateAbapBwEntities(testGapInfos);
	}

	/**
	 * Method creates the {@link TestGapInfo}s for the methods specified by the paths and regions.
	 *
	 * @param partitions            partitions, the test should be contained in. Only Tests containing these partitions should be considered.
	 * @param methodPathsAndRegions the methods for which the {@link TestGapInfo} should be created.
	 * @param accessOption          relevant at this point in time.
	 * @return created {@link TestGapInfo}s.
	 */
	private List<TestGapInfo> createTestGapInfos(List<String> partitions,
			PairList<String, OffsetBasedRegion> methodPathsAndRegions, HistoryAccessOption accessOption)
			throws StorageException {

		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, accessOption);
		// Only methods at exactly these paths and regions are loaded, not everything under a
		// prefix.
		List<AssociatedMethodInfo> issueSpecificMethodInfos = methodInfoIndex.getMethodInfosForExactPathsAndRegions(methodPathsAndRegions);

		TestInfoIndex testInfoIndex = openProjectIndex(TestInfoIndex.class, accessOption);
		List<AssociatedMethodTimestamp> issueSpecificTestInfos = testInfoIndex
				.getTestInfosForPartitionsAndPathsAndRegions(partitions, methodPathsAndRegions);

		return createTestGapInfos(issueSpecificMethodInfos, issueSpecificTestInfos);
	}

	/**
	 * Method creates the {@link TestGapInfo}s.
	 * Depending on whether the {@code issueId} is set additional information needs to be extracted for creating the {@link TestGapInfo}s:
	 * 1. The priority is that the issueID is used.
	 * (Information of all methods changed/added within the issue has to be considered!)
	 * 2. In case no issueID is given the methods under {@code pathPrefix} are considered.
	 *
	 * @param partitions       Partitions, the test should be contained in. Only Tests containing these partitions should be considered.
	 * @param pathPrefix       for which the Test Gap infos are created for.
	 * @param baseline         the timestamp up until which the methods added/changed within the range of the issue should be considered.
	 * @param accessOption for which the tga infos are created for.
	 * @return The created {@link TestGapInfo}s.
	 */
	protected List<TestGapInfo> createTestGapInfosHandlingIssueId(List<String> partitions, String pathPrefix, long baseline,
			HistoryAccessOption accessOption) throws StorageException {
		// The issue-based path takes priority; the path prefix is then ignored.
		if (issueId != null) {
			// Only methods changed in the issue up to the given baseline are considered.
			List<String> methodIdsForIssue = methodIssueCollection.getMethodsChangedInIssue(issueId, baseline);
			return createTestGapInfosForMethods(partitions, accessOption, methodIdsForIssue);
		}
		return createRelevantTestGapInfos(partitions, pathPrefix, accessOption);
	}

	/**
	 * Returns the state of the method described by the test gap info of a commit. If the basis is an issueID, the last commit of the issue is traversed to
	 * calculate the method state, otherwise the commit timestamp is used.
	 *
	 * @param entry - the test gap information
	 * @param startTimestamp the timestamp of the commit to traverse
	 * @param executionOnly whether the view is restricted to coverage information
	 * @param crossAnnotationIndexes the indexes of the projects, from which the coverage is used to calculate the state
	 * @return the method state
	 */
	protected ETestGapState getNodeState(TestGapInfo entry, long startTimestamp, boolean executionOnly,
			List<ExecutedMethodIndex> crossAnnotationIndexes) throws StorageException {
		// With an issue, state is judged against the issue's last commit for this method instead
		// of only the start timestamp.
		if (issueId != null) {
			return entry.getNodeState(startTimestamp, executionOnly, crossAnnotationIndexes,
					methodIssueCollection.getLastCommitToIssue(entry, issueId, startTimestamp), getProjectStorageSystem());
		} else {
			return entry.getNodeState(startTimestamp, executionOnly, crossAnnotationIndexes);
		}
	}
}

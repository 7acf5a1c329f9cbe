/*
 * Builds a findings summary for a path as a project-scoped GET service. processQuery loads the
 * findings under the path and passes the list through a fixed chain of filters: baseline,
 * blacklist, assessment, regex and task-related. createFindingsSummary then tallies what is left
 * in two maps of per-colour counters, one keyed by category and group and one keyed by group and
 * type id. When the request asks for it, configured quality indicators add empty category/group
 * entries. The output is a list sorted by category, then group, then type id, with a total and a
 * red count at each level.
 */
package com.melnevo.service.findings;

import com.melnevo.index.task.TaskIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.configuration.analyses.AnalysisProfileConfigurationUtils;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Service that returns the finding summaries for a resource sub-tree.
 */
@ASolmeRioService(id = "findings-summary", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the list of finding summaries for a resource sub-tree.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "List<FindingsSummaryCategoryInfo>",
		description = "Returns the finding summaries for the element provided after the slash.")
@ASolmeRioServiceParameterDoc(
		name = FindingsSummaryService.REPORT_CATEGORIES_WITHOUT_FINDINGS_PARAMETER_NAME,
		description = "Whether finding categories wihtout findings will be included.")
public class FindingsSummaryService extends FilteredFindingsServiceBase {

	/** Parameter specifyig whether to report categories without findings. */
	public static final String REPORT_CATEGORIES_WITHOUT_FINDINGS_PARAMETER_NAME = "reportCategoriesWithoutFindings";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		// Each filter below takes the previous step's output as its input, so the statement order
		// is the order in which the filters are applied.
		List<TrackedFinding> findings = getFindingsRecursive(uniformPath, historyAccessOption);
		findings = filterByBaseline(query, findings);
		findings = applyBlacklistFilter(query, findings);
		List<TrackedFinding> filteredFindings = filterByAssessment(findings, query);
		filteredFindings = filterByRegex(filteredFindings, query);
		// The task-related filter reads the project's TaskIndex, opened here for this request.
		filteredFindings = ElementFindingsServiceBase.filterTaskRelatedFindings(filteredFindings, query,
				openProjectIndex(TaskIndex.class, null));
		boolean reportCategoriesWithoutFindings = query
				.getBooleanParameter(REPORT_CATEGORIES_WITHOUT_FINDINGS_PARAMETER_NAME);

		// The service info and logger come from this service instance, which lets the static
		// summary method read project configuration and report problems.
		return createFindingsSummary(filteredFindings, reportCategoriesWithoutFindings, getServiceInfo(), getLogger());
	}

	/**
	 * Transforms a flat list of findings into a list of
	 * {@link FindingsSummaryCategoryInfo} objects.
	 */
	public static List<FindingsSummaryCategoryInfo> createFindingsSummary(List<TrackedFinding> findings,
			boolean reportCategoriesWithoutFindings, ISolmeRioServiceInfo serviceContext, ILogger logger)
			throws StorageException {
		// Outer key is the category name and inner key is the group name; the groups' totals and
		// red counts come from this map.
		TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingCount = new TwoDimHashMap<>();
		// Keyed by group name and then type id, not by category, so a group name that occurs under
		// two categories gets one shared type-id breakdown under both.
		TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingTypeIdCount = new TwoDimHashMap<>();
		for (TrackedFinding finding : findings) {
			countFinding(findingCount, findingTypeIdCount, finding, logger);
		}

		// Entries for categories and groups with no findings are added only when the flag is set;
		// otherwise only pairs that had at least one finding appear.
		if (reportCategoriesWithoutFindings) {
			addAdditionalConfiguredQualityIndicators(findingCount, serviceContext);
		}

		List<FindingsSummaryCategoryInfo> result = createFindingsSummaryList(findingCount, findingTypeIdCount);

		return result;
	}

	/**
	 * Counts a single finding and records in the supplied structures for the
	 * per-group sum and red finding count.
	 */
	private static void countFinding(
			TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingGroupCounts,
			TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingTypeIdCounts, TrackedFinding finding,
			ILogger logger) {
		String category = finding.getCategoryName();
		String group = finding.getGroupName();
		String typeId = finding.getTypeId();
		// A counter is created on the first finding for a pair, so the getValue calls below never
		// return a missing entry.
		if (!findingGroupCounts.containsKey(category, group)) {
			findingGroupCounts.putValue(category, group, new CounterSet<>());
		}
		if (!findingTypeIdCounts.containsKey(group, typeId)) {
			findingTypeIdCounts.putValue(group, typeId, new CounterSet<>());
		}

		CounterSet<ETrafficLightColor> groupCount = findingGroupCounts.getValue(category, group);
		CounterSet<ETrafficLightColor> typeIdCount = findingTypeIdCounts.getValue(group, typeId);

		ETrafficLightColor assessment = finding.getAssessment();
		// Any colour other than RED or YELLOW is logged but still counted below, so it raises the
		// totals but never the red count.
		if (assessment != ETrafficLightColor.RED && assessment != ETrafficLightColor.YELLOW) {
			logger.error("Found invalid assessment, only YELLOW and RED are supported.");
		}
		// Example: two RED findings and one YELLOW finding in one group give a counter with total
		// 3 and RED count 2; the same finding also counts toward its type id.
		groupCount.inc(assessment);
		typeIdCount.inc(assessment);
	}

	/**
	 * Adds configured quality indicators to the finding summary. This ensures
	 * that a finding list contains even those categories without any findings.
	 */
	private static void addAdditionalConfiguredQualityIndicators(
			TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingSummaryWithCount,
			ISolmeRioServiceInfo serviceContext) throws StorageException {
		String projectName = serviceContext.getProjectName();
		PartitionedStorageSystem rootStorageSystem = serviceContext.getRootStorageSystem();

		// The analysis profile name is resolved from the project name, and that profile's
		// configured quality indicators are read from the root storage system.
		List<QualityIndicator> qualityIndicators = AnalysisProfileConfigurationUtils.getConfiguredQualityIndicators(
				rootStorageSystem, ProjectConfigurationUtils.getAnalysisProfileNameForProject(projectName, rootStorageSystem));

		populateConfiguredQualityIndicatorToFindingsSummary(findingSummaryWithCount, qualityIndicators);
	}

	/**
	 * Adds the group information to the finding summary, if it doesn't contain
	 * findings.
	 */
	private static void populateConfiguredQualityIndicatorToFindingsSummary(
			TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingCount,
			Collection<QualityIndicator> qualityIndicators) {
		// Indicator names act as category names and analysis group names act as group names,
		// matching the keys used for counted findings.
		for (QualityIndicator qualityIndicator : qualityIndicators) {
			String category = qualityIndicator.getName();
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				String group = analysisGroup.getName();
				// Pairs that already have counted findings keep their counters; only missing pairs
				// receive an empty counter.
				if (!findingCount.containsKey(category, group)) {
					findingCount.putValue(category, group, new CounterSet<>());
				}
			}
		}
	}

	/**
	 * Creates the list of finding summaries from the per-category and
	 * per-group counts.
	 */
	private static List<FindingsSummaryCategoryInfo> createFindingsSummaryList(
			TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingCount,
			TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingTypeIdCount) {
		List<FindingsSummaryCategoryInfo> result = new ArrayList<>();
		// The keys are sorted at each level, so the output order does not depend on hash map
		// iteration.
		for (String categoryName : CollectionUtils.sort(findingCount.getFirstKeys())) {
			FindingsSummaryCategoryInfo categoryInfo = new FindingsSummaryCategoryInfo(categoryName);

			for (String group : CollectionUtils.sort(findingCount.getSecondKeys(categoryName))) {
				CounterSet<ETrafficLightColor> detailedCounter = findingCount.getValue(categoryName, group);

				// The group's total and red count come from its category/group counter. Entries
				// added only from configuration carry an empty counter.
				FindingsSummaryGroupInfo groupInfo = new FindingsSummaryGroupInfo(group, detailedCounter.getTotal(),
						detailedCounter.getValue(ETrafficLightColor.RED));

				// Type ids are looked up by group name alone, using the second map.
				for (String typeId : CollectionUtils.sort(findingTypeIdCount.getSecondKeys(group))) {
					CounterSet<ETrafficLightColor> detailedTypesCounter = findingTypeIdCount.getValue(group, typeId);
					FindingsSummaryTypeIdInfo typeIdInfo = new FindingsSummaryTypeIdInfo(typeId,
							detailedTypesCounter.getTotal(), detailedTypesCounter.getValue(ETrafficLightColor.RED));
					groupInfo.addTypeIdInfo(typeIdInfo);
				}

				categoryInfo.addGroupInfo(groupInfo);
			}
			result.add(categoryInfo);
		}
		return result;
	}
}

package com.melnevo.service.audit.latex;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.clike.CopyrightHeaderCommentCheck;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.java.CatchHighLevelExceptionCheck;
import eu.galriro.check.java.IsCustomExceptionCheck;
import eu.galriro.check.java.ThrowHighlevelExceptionsCheck;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.math.MathUtils;

/**
 * Class accessing various findings and metrics for a specific Melnevo project.
 */
public class ProjectDataAccessor {

	/** Default key options for quality indicators to get thresholds. */
	private static final String THRESHOLDS_OPTION_INDICATOR = "Thresholds";

	/** Task tag group name for getting ages. */
	private static final String TASK_TAG_GROUP_NAME = "Task tags";

	/** Metric key for accessing clone length. */
	private static final String CLONE_LENGTH_PROPERTY_KEY = "Length";

	/** Length of one average month */
	private static final double AVERAGE_DAYS_IN_MONTH = (365.0 / 12.0);

	/** Structure metric directory entry. */
	private MetricDirectoryEntry metricDirectoryEntry;

	/** The index storing finding tracking. */
	private TrackedFindingsIndex trackedFindingsIndex;

	/** Index accessor for meta data index (e.g. contains AnalysisProfile) */
	private MetaIndex metaIndex;

	/** The {@link MetricDirectorySchema} for the chosen project and date. */
	private MetricDirectorySchema schema;

	/** Caches all findings for this project (compute only once). */
	private List<TrackedFinding> allFindings = null;

	/** Caches all clone findings for this project (compute only once). */
	private List<TrackedFinding> allCloneFindings = null;

	/** Caches all task ages in months (compute only once). */
	private List<Long> taskAges = null;

	/** The project alias to show in latex. */
	private String projectAlias;

	/** The project name to access. */
	private String projectName;

	/** Analysis profile of the underlying project. */
	private AnalysisProfile analysisProfile;

	/**
	 * Constructor.
	 * 
	 * @param projectStorageSystem Storage with project indices
	 * @param historyOption Point in time
	 * @param projectName Name of project to access
	 * @param projectAlias Alias to use for project reference in latex
	 * @throws StorageException If there is an underlying file access problem
	 */
	public ProjectDataAccessor(SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyOption,
			String projectName, String projectAlias) throws StorageException {
		// Stores alias and name before initialization so both are set even though index opening
		// below may throw StorageException.
		this.projectAlias = projectAlias;
		this.projectName = projectName;
		initializeAccessor(projectStorageSystem, historyOption);
	}

	/**
	 * Initializes this accessor class from the project indices in projectStorageSystem.
	 */
	private void initializeAccessor(SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyOption) throws StorageException {
		// The metric directory index is read at the requested history option, so values may be
		// branch specific.
		MetricDirectoryIndex metricDirectoryIndex = projectStorageSystem
				.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyOption);
		// The metric schema is read from the unbranched history at the same timestamp, so
		// positions in the schema come from the main branch while values in the directory entry
		// come from the requested branch.
		HistoryAccessOption mainBranchHistoryOption = HistoryAccessOption.readTimestampUnbranched(historyOption
				.getTimestamp());
		MetricSchemaIndex metricSchemaIndex = projectStorageSystem
				.openProjectIndex(MetricSchemaIndex.class, "metric-schema", mainBranchHistoryOption);
		// The empty-string key selects the root directory entry; it may be null, which
		// getMetricValue reports as "No metrics available".
		metricDirectoryEntry = metricDirectoryIndex.getValue("");
		schema = metricSchemaIndex.getPublicSchema();
		trackedFindingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyOption);
		initializeProjectMetaData(projectStorageSystem);
	}

	private void initializeProjectMetaData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// The meta index is opened without a history option, so the analysis profile reflects the
		// current project configuration, not the requested point in time.
		metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		this.analysisProfile = projectConfiguration.getEmbeddedProfile();
	}

	public boolean isMetricEnabled(String groupName, String metricName) {
		return AnalysisProfileUtils.isMetricEnabledInProfile(analysisProfile, groupName, metricName);
	}

	public boolean isAnalysisGroupEnabled(String groupName) {
		return AnalysisProfileUtils.isAnalysisGroupEnabled(analysisProfile, groupName);
	}

	public String getProjectAlias() {
		return projectAlias;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * Returns assessment metric value.
	 */
	public Assessment getAssessmentMetricValue(String assessmentMetric) throws InternalServiceException {
		// Fails by assertion, not by exception, if the stored value is not an Assessment.
		Object metricValue = getMetricValue(assessmentMetric);
		CCSMAssert.isTrue(metricValue instanceof Assessment, "Metric value not an Assessment.");
		return (Assessment) metricValue;
	}

	/**
	 * Returns value of the passed metric, which is expected to be a number
	 * 
	 * @param numberMetric
	 *            The metric key.
	 * @return The metrics value
	 * @throws InternalServiceException
	 */
	public double getNumberMetricValue(String numberMetric) throws InternalServiceException {
		Object metricValue = getMetricValue(numberMetric);
		CCSMAssert.isTrue(metricValue instanceof Number, "Metric value not a Number.");
		return ((Number) metricValue).doubleValue();
	}

	/**
	 * Returns true if the metric schema contains a value position for the given metric.
	 * 
	 * @param metric
	 *            The metric key.
	 */
	public boolean metricSchemaHasValue(String metric) {
		// A negative position means the schema has no slot for this metric; getMetricValue asserts
		// on exactly -1.
		return schema.getValuePosition(metric) >= 0;
	}

	/**
	 * Returns value of the passed key from schema.
	 * 
	 * @throws InternalServiceException
	 * @throws AssertionError
	 */
	public Object getMetricValue(String metric) throws InternalServiceException, AssertionError {
		// Checked before the schema lookup so a project without any metric data gives an
		// InternalServiceException instead of an assertion failure.
		if (metricDirectoryEntry == null) {
			throw new InternalServiceException("No metrics available for project");
		}
		int valuePosition = schema.getValuePosition(metric);
		CCSMAssert.isFalse(valuePosition == -1, "No value position found for analysis " + metric);
		return metricDirectoryEntry.getValue(valuePosition);
	}

	/**
	 * Returns the maximum value of structure metrics per finding group.
	 * 
	 * @param assessmentMetric
	 *            {@link String} of assessment to access max value.
	 * @param findingGroup The group to for which to get maxima relative to.
	 * @throws StorageException
	 */
	public double getMaxValue(String findingGroup, String assessmentMetric) throws StorageException,
			InternalServiceException {
		// Only findings whose group name equals findingGroup count; an empty group yields negative
		// infinity as a sentinel.
		double max = getStreamOfAllFindings().filter(finding -> finding.getGroupName().equals(findingGroup))
				.map(finding -> getStructureMetricValue(finding)).max(Double::compare)
				.orElse(Double.NEGATIVE_INFINITY);

		// With no findings in the group, falls back to the yellow threshold from the profile so
		// the red interval still gets an upper bound.
		if (max == Double.NEGATIVE_INFINITY) {
			return getAssessmentThresholds(assessmentMetric).getFirst();
		}
		return max;

	}

	/**
	 * Retrieves the yellow and red quality thresholds from the {@link AnalysisProfile}.
	 */
	public Pair<Integer, Integer> getAssessmentThresholds(String assessmentMetric)
			throws InternalServiceException {
		// Returns the thresholds of the first group, in profile order, whose name is contained in
		// the metric name; later matches are ignored.
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				Pair<Integer, Integer> thresholds = getThresholdsForAssessmentMetric(assessmentMetric, analysisGroup);
				if (thresholds != null) {
					return thresholds;
				}
			}
		}
		throw new InternalServiceException(
				"Found no matching analysis group or option to parse assessment thresholds for metric '"
						+ assessmentMetric + "'.");
	}

	private static Pair<Integer, Integer> getThresholdsForAssessmentMetric(String assessmentMetric,
			AnalysisGroup analysisGroup) {
		// Substring match: a group named "File Size" matches the metric "File Size Assessment",
		// but a shorter group name contained in several metrics matches all of them.
		if (assessmentMetric.contains(analysisGroup.getName())) {
			for (String optionName : analysisGroup.getOptionNames()) {
				// Only the first option whose name contains "Thresholds" is parsed.
				if (optionName.contains(THRESHOLDS_OPTION_INDICATOR)) {
					return parseThresholds(analysisGroup.getOptionValue(optionName));
				}
			}
		}
		return null;
	}

	/* Parses threshold values from given string and asserts that both yellow and red are present. */
	private static Pair<Integer, Integer> parseThresholds(String optionValue) {
		// Expects exactly two comma-separated entries, yellow first, each of the form key:value,
		// for example {"yellow":"30","red":"60"} giving yellow 30 and red 60.
		String[] parts = optionValue.split(",");
		CCSMAssert.isTrue(parts.length == 2, "Error is parsing thresholds from value: " + optionValue);

		String[] yellowThresholdParts = parts[0].split(":");
		CCSMAssert.isTrue(yellowThresholdParts.length == 2, "Error is parsing thresholds.");
		// Quotes and closing braces are stripped before parsing; the value is parsed as a double
		// and truncated, so "30.9" becomes 30.
		int yellowThreshold = Double.valueOf(yellowThresholdParts[1].replaceAll("\"", "").replaceAll("}", ""))
				.intValue();

		String[] redThresholdParts = parts[1].split(":");
		CCSMAssert.isTrue(redThresholdParts.length == 2, "Error is parsing thresholds.");
		int redThreshold = Double.valueOf(redThresholdParts[1].replaceAll("\"", "").replaceAll("}", "")).intValue();

		return new Pair<>(yellowThreshold, redThreshold);

	}

	/**
	 * Extracts amount of lines from structure metric. Returns double since Assements can only return double.
	 */
	public static Double getStructureMetricValue(TrackedFinding finding) {
		// The "Value" property must be a Double; other numeric types fail the assertion.
		Object value = finding.getProperties().get("Value");
		if (value instanceof Double) {
			return (Double) value;
		}
		// Returns null only if assertions are disabled, which would cause a NullPointerException
		// in the max comparison of getMaxValue.
		CCSMAssert.fail("Finding doesn't have a value property: " + finding);
		return null;
	}

	/**
	 * Extracts an numeric property from finding, fails assertion if property value is not an {@link Integer}.
	 */
	private static Integer getNumericFindingProperty(String propertyKey, IndexFinding finding) {
		Object propertyObject = finding.getProperties().get(propertyKey);
		if (propertyObject instanceof Integer) {
			return (Integer) propertyObject;
		}
		CCSMAssert.fail("Finding doesn't have a '" + propertyKey + "' numeric property: " + finding);
		return null;
	}

	/**
	 * Builds a Stream of all findings of the underlying project.
	 */
	private Stream<TrackedFinding> getStreamOfAllFindings() throws StorageException {
		// Loads all findings of all files once; later calls reuse the list, so the result is fixed
		// for the lifetime of this accessor.
		if (allFindings == null) {
			allFindings = trackedFindingsIndex.getAllEntries().extractSecondList().stream()
					.flatMap(findings -> findings.stream()).collect(Collectors.toList());
		}
		return allFindings.stream();
	}

	/**
	 * Counts the amount of findings matching given criteria. This is done on all findings on the underlying project.
	 */
	private long countFindingForCritera(Predicate<IndexFinding> predicate) throws StorageException {
		return getStreamOfAllFindings().filter(predicate).count();
	}

	/**
	 * @return Number of clones found in this project
	 * @throws StorageException
	 */
	public Long getNumberOfClones() throws StorageException {
		return countFindingForCritera(ProjectDataAccessor::isCloneFinding);
	}

	/**
	 * @return Returns the number of empty catch blocks
	 * @throws StorageException
	 */
	public long getNumberOfEmptyCatchBlocks() throws StorageException {
		return countFindingForCritera(ProjectDataAccessor::isEmptyCatchBlockFinding);
	}

	/**
	 * Computes the maximum of any metric of a clone finding as defined by the mapper function.
	 */
	private Integer maxMetricForCloneFindings(Function<IndexFinding, Integer> f) throws StorageException {
		if (allCloneFindings == null) {
			// Clone findings are filtered once from the cached list and then reused for every
			// metric.
			allCloneFindings = getStreamOfAllFindings().filter(ProjectDataAccessor::isCloneFinding)
					.collect(Collectors.toList());
		}
		// With no clone findings the result is Integer.MIN_VALUE, not zero or null.
		return allCloneFindings.stream().map(f).max(Integer::compare).orElse(Integer.MIN_VALUE);
	}

	/**
	 * @return Most occurrences of clone field 'Instances' among all clones
	 */
	public Integer getMostFrequentCloneMetric() throws StorageException {
		// Every clone finding must carry an Integer "Instances" property or the assertion fails.
		return maxMetricForCloneFindings(finding -> getNumericFindingProperty("Instances", finding));
	}

	/**
	 * Returns the highest clone length among all clones in project
	 */
	public Integer getLongestCloneMetric() throws StorageException {
		return maxMetricForCloneFindings(finding -> getNumericFindingProperty(CLONE_LENGTH_PROPERTY_KEY, finding));
	}

	/**
	 * Filter for finding group equalling argument.
	 */
	private static boolean isFindingInGroup(IndexFinding finding, String group) {
		return Objects.equals(finding.getGroupName(), group);
	}

	/**
	 * Tests whether finding is a clone finding.
	 */
	private static boolean isCloneFinding(IndexFinding finding) {
		return isFindingInGroup(finding, "Cloning");
	}

	/**
	 * Filter for empty block findings.
	 */
	private static boolean isEmptyBlockFinding(IndexFinding finding) {
		// Both the group name and the type id must match; the type id also encodes the category.
		if (isFindingInGroup(finding, "General checks (built-in)")) {
			return findingTypeMatches(finding, "General Checks", "Empty blocks");
		}
		return false;
	}

	/**
	 * Tests is finding belongs to empty catch blocks.
	 */
	private static boolean isEmptyCatchBlockFinding(IndexFinding finding) {
		if (isEmptyBlockFinding(finding)) {
			// Only empty blocks whose "Block type" property equals "catch" count.
			return propertyMatchesValue(finding, "Block type", "catch");
		}
		return false;
	}

	/**
	 * Returns if finding belongs to a specific check class.
	 */
	private static boolean isFindingForCheck(IndexFinding finding, Class<? extends CheckImplementationBase> checkClass) {
		// Checks without an ACheck annotation never match any finding.
		ACheck checkAnnotation = checkClass.getAnnotation(ACheck.class);
		if (checkAnnotation != null) {
			// Matching is by the check's annotated name stored in the finding's "Check" property.
			return propertyMatchesValue(finding, "Check", checkAnnotation.name());
		}
		return false;
	}

	/**
	 * Tests a finding property key-value assignment.
	 */
	private static boolean propertyMatchesValue(IndexFinding finding, Object propertyKey, Object expectedValue) {
		Object propertyValue = finding.getProperties().get(propertyKey);
		return Objects.equals(propertyValue, expectedValue);
	}

	/** Filter finding type id. Also encodes category id. */
	private static boolean findingTypeMatches(IndexFinding finding, String categoryName, String groupName) {
		String expectedTypeId = IndexFinding.makeFindingTypeId(categoryName, groupName);
		return Objects.equals(finding.getTypeId(), expectedTypeId);
	}

	/**
	 * Tests whether this finding is a custom exception finding.
	 */
	private static boolean isCustomExceptionFinding(IndexFinding finding) {
		return isFindingForCheck(finding, IsCustomExceptionCheck.class);
	}

	/**
	 * Tests if finding belongs to the {@link ThrowHighlevelExceptionsCheck} class.
	 */
	private static boolean isThrowOfHighLevelExceptionFinding(IndexFinding finding) {
		return isFindingForCheck(finding, ThrowHighlevelExceptionsCheck.class);
	}

	/**
	 * Tests if finding belongs to the {@link CatchHighLevelExceptionCheck} class.
	 */
	private static boolean isCatchOfHighLevelExceptionFinding(IndexFinding finding) {
		return isFindingForCheck(finding, CatchHighLevelExceptionCheck.class);
	}

	/**
	 * Tests if finding is a finding of {@link CopyrightHeaderCommentCheck}.
	 */
	private static boolean isCopyrightCompletenessFinding(IndexFinding finding) {
		return isFindingForCheck(finding, CopyrightHeaderCommentCheck.class);
	}

	/**
	 * Tests whether finding represents a task tag.
	 */
	private static boolean isTaskTagFinding(IndexFinding finding) {
		return isFindingInGroup(finding, TASK_TAG_GROUP_NAME);
	}

	/**
	 * Counts finding for a given predicate.
	 * 
	 * @throws StorageException
	 */
	private long countFindingsForPredicate(Predicate<IndexFinding> predicate) throws StorageException {
		return getStreamOfAllFindings().filter(predicate).count();
	}

	/**
	 * Counts files having a finding of given predicate.
	 * 
	 * @throws StorageException
	 */
	private long countFilesWithFindingForPredicate(Predicate<IndexFinding> predicate) throws StorageException {
		// Reads the index again instead of the cached list because counting per file needs the
		// grouping by file; each file counts once however many of its findings match.
		return trackedFindingsIndex.getAllEntries().stream()
				.filter(pair -> pair.getSecond().stream().filter(predicate).findAny().isPresent()).count();
	}

	/**
	 * Returns the amount of custom exceptions in this project.
	 */
	public long getNumberOfCustomExceptions() throws StorageException {
		return countFindingsForPredicate(ProjectDataAccessor::isCustomExceptionFinding);
	}

	/**
	 * Returns the total number of files that catch a HighLevel Exception
	 */
	public long getNumberOfFilesWithHighLevelCatch() throws StorageException {
		return countFilesWithFindingForPredicate(ProjectDataAccessor::isCatchOfHighLevelExceptionFinding);
	}

	/**
	 * Returns the total number of files that throw a HighLevel Exception
	 */
	public long getNumberOfFilesWithHighLevelThrows() throws StorageException {
		return countFilesWithFindingForPredicate(ProjectDataAccessor::isThrowOfHighLevelExceptionFinding);
	}

	/**
	 * Returns the number of findings for the {@link CopyrightHeaderCommentCheck}.
	 */
	public long getNumberOfCopyrightCompletenessFindings() throws StorageException {
		return countFindingsForPredicate(ProjectDataAccessor::isCopyrightCompletenessFinding);
	}

	/**
	 * Returns the median age of all tasks in project (in months).
	 */
	public double getTaskAgeMedianByMonths() throws StorageException {
		return MathUtils.median(getTaskAgesInMonths());
	}

	/**
	 * Returns the mean task age in months.
	 */
	public double getMeanTaskAgeByMonths() throws StorageException {
		return MathUtils.mean(getTaskAgesInMonths());
	}

	/**
	 * Returns the ages in months of all tasks.
	 */
	private List<Long> getTaskAgesInMonths() throws StorageException {
		if (taskAges == null) {
			// Ages are computed against the current time at first call and cached, so later calls
			// do not advance.
			taskAges = getStreamOfAllFindings().filter(ProjectDataAccessor::isTaskTagFinding)
					.map(ProjectDataAccessor::getFindingAgeInMonths).collect(Collectors.toList());
		}
		return taskAges;
	}

	/**
	 * Approximates a finding's age in months.
	 */
	private static long getFindingAgeInMonths(TrackedFinding finding) {
		Date creationDate = new Date(finding.getBirthCommit().getTimestamp());
		Date now = new Date();
		// Age is in whole days; dividing by about 30.42 days and rounding gives, for example, 45
		// days as 1 month and 46 days as 2 months.
		long diffInDays = DateUtils.diff(creationDate, now, TimeUnit.DAYS);
		return Math.round((diffInDays / AVERAGE_DAYS_IN_MONTH));
	}
}

package com.melnevo.index.metrics.threshold;

import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.configuration.instance.EAssessmentSpecification;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Encapsulates the time course of the evaluated metric thresholds (i.e.
 * evaluated means that thresholds that are defined relative to a base value,
 * e.g. 'method length above average', are resolved to 'method length greater
 * 30').
 */
public class MetricThresholdTimeCourse implements Serializable {

	/** UID for serialisation. */
	private static final long serialVersionUID = 1;
	
	/** The default number of days from the corridor border to a data point if no corridor date is set in the config. */
	protected static final int DEFAULT_DAYS_FROM_BORDER_FOR_CORRIDOR_WITHOUT_DATE = 90;
	/** The default days between data points. */
	protected static final int DEFAULT_DAYS_BETWEEN_DATA_POINTS = 7;
	/** The maximum number of data points in one corridor. */
	protected static final int MAX_DATA_POINTS_IN_CORRIDOR = 26;

	/** The name of the configuration this time course is based on. */
	private final String thresholdConfigurationName;
	/** The name of the threshold group. */
	private final String thresholdGroupName;
	/** The name of the threshold display. */
	private final String thresholdDisplayName;
	/** The assessment specification for the thresholds. */
	private final EAssessmentSpecification assessmentSpecification;

	/** The list of evaluated yellow thresholds. */
	private List<MetricThresholdTimePoint> yellowThresholdPoints;
	/** The list of evaluated red thresholds. */
	private List<MetricThresholdTimePoint> redThresholdPoints;

	/**
	 * Creates an instance of this class. The thresholds must be ordered from
	 * earliest to latest.
	 * 
	 * @param thresholdConfigurationName The name of the configuration this time course is based on.
	 * @param thresholdGroupName The name of the threshold group.
	 * @param thresholdDisplayName The name of the threshold display.
	 * @param metricThresholds The array of evaluated threshold configuration (in temporal order).
	 */
	MetricThresholdTimeCourse(String thresholdConfigurationName, String thresholdGroupName, String thresholdDisplayName,
			EvaluatedMetricThreshold... metricThresholds) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.thresholdGroupName = thresholdGroupName;
		this.thresholdDisplayName = thresholdDisplayName;
		// An empty array is rejected because the assessment specification is taken from the first
		// threshold.
		if (metricThresholds.length < 1) {
			throw new IllegalArgumentException("At least one evaluated threshold must be provided");
		}
		// All thresholds are assumed to share this specification; only the first one is read.
		assessmentSpecification = metricThresholds[0].getAssessmentSpecification();

		initializeDataPoints(metricThresholds);
	}

	/** Fills both threshold data point lists from the provided evaluated thresholds. */
	private void initializeDataPoints(EvaluatedMetricThreshold... metricThresholds) {
		CCSMAssert.isTrue(metricThresholds.length > 0, "No thresholds exist");
		yellowThresholdPoints = new ArrayList<>();
		redThresholdPoints = new ArrayList<>();

		for (EvaluatedMetricThreshold currentThreshold : metricThresholds) {
			// A missing yellow or red value drops the point only from that colour's list, so the
			// two lists can differ in length and dates.
			if (currentThreshold.getThresholdYellow() != null) {
				yellowThresholdPoints.add(new MetricThresholdTimePoint(currentThreshold.getEvaluationDate(),
						currentThreshold.getThresholdYellow()));
			}
			if (currentThreshold.getThresholdRed() != null) {
				redThresholdPoints.add(new MetricThresholdTimePoint(currentThreshold.getEvaluationDate(),
						currentThreshold.getThresholdRed()));
			}
		}
	}

	/**
	 * Creates a {@link MetricThresholdTimeCourse} from a metric threshold
	 * configuration. All thresholds from -Inf to +Inf are used.
	 * 
	 * @param thresholdConfigurationName The name of the configuration.
	 * @param thresholdGroupName The name of the threshold group.
	 * @param thresholdDisplayName The name of the threshold display.
	 * @param evaluationDate The evaluation date (for the configs with no concrete dates).
	 * @param storageInfo The storage for configs and baseline.
	 * @throws MetricThresholdConfigurationException If a config has an error or is illegal.
	 */
	public static MetricThresholdTimeCourse create(String thresholdConfigurationName, String thresholdGroupName, String thresholdDisplayName,
			Date evaluationDate, IStorageInfo storageInfo) throws MetricThresholdConfigurationException, StorageException {
		EvaluatedMetricThreshold[] evaluatedThresholds = evaluateThresholds(thresholdConfigurationName,
				thresholdGroupName, thresholdDisplayName, evaluationDate, storageInfo);
		return new MetricThresholdTimeCourse(thresholdConfigurationName, thresholdGroupName, thresholdDisplayName,
				evaluatedThresholds);
	}

	/**
	 * Creates a {@link MetricThresholdTimeCourse} from a metric threshold
	 * configuration. Only thresholds between the specified dates are used.
	 * This works in the following cases:
	 *   * There is a corridor that begins before the {@code firstThresholdPointDate} and ends after the {@code firstThresholdPointDate}
	 *     -> the threshold used for this corridor will be included, even if it is outside the range of the provided dates.
	 *   * Analogously, if there is a corridor that begins before the {@code lastThresholdPointDate} and ends after that date,
	 *     the threshold used for this corridor will be included.
	 *   * Any corridor that is inside the provided range will always be included.
	 * 
	 * @param thresholdConfigurationName The name of the configuration.
	 * @param thresholdGroupName The name of the threshold group.
	 * @param thresholdDisplayName The name of the threshold display.
	 * @param evaluationDate The evaluation date (for the configs with no concrete dates).
	 * @param firstThresholdPointDate The date of the oldest threshold point to include.
	 * @param lastThresholdPointDate The date of the youngest threshold point to include.
	 * @param storageInfo The storage for configs and baseline.
	 * @throws MetricThresholdConfigurationException If a config has an error or is illegal.
	 */
	public static MetricThresholdTimeCourse createWithinRange(String thresholdConfigurationName,
			String thresholdGroupName, String thresholdDisplayName, Date evaluationDate, Date firstThresholdPointDate,
			Date lastThresholdPointDate, IStorageInfo storageInfo) throws MetricThresholdConfigurationException, StorageException {
		checkDateRange(evaluationDate, firstThresholdPointDate, lastThresholdPointDate);
		EvaluatedMetricThreshold[] evaluatedThresholdsOfFullTimeCourse = evaluateThresholds(thresholdConfigurationName,
				thresholdGroupName, thresholdDisplayName, evaluationDate, storageInfo);

		// Evaluated directly at the border dates so that a corridor spanning a border contributes
		// its threshold even when none of its data points fall inside the range.
		Optional<EvaluatedMetricThreshold> firstRelevantThreshold = ProjectThresholdConfigurationUtils
				.evaluateThreshold(thresholdConfigurationName, storageInfo, thresholdGroupName, thresholdDisplayName,
						firstThresholdPointDate);
		Optional<EvaluatedMetricThreshold> lastRelevantThreshold = ProjectThresholdConfigurationUtils
				.evaluateThreshold(thresholdConfigurationName, storageInfo, thresholdGroupName, thresholdDisplayName,
						lastThresholdPointDate);
		List<EvaluatedMetricThreshold> evaluatedThresholds = filterEvaluatedThresholdsInDateRange(firstThresholdPointDate,
				lastThresholdPointDate, evaluatedThresholdsOfFullTimeCourse, firstRelevantThreshold,
				lastRelevantThreshold);
		return new MetricThresholdTimeCourse(thresholdConfigurationName, thresholdGroupName, thresholdDisplayName,
				evaluatedThresholds.toArray((new EvaluatedMetricThreshold[evaluatedThresholds.size()])));
	}

	/** Inserts the thresholds marking the range border dates at the correct positions. */
	protected static List<EvaluatedMetricThreshold> filterEvaluatedThresholdsInDateRange(Date firstThresholdPointDate,
			Date lastThresholdPointDate, EvaluatedMetricThreshold[] evaluatedThresholdsOfFullTimeCourse,
			Optional<EvaluatedMetricThreshold> firstRelevantThreshold,
			Optional<EvaluatedMetricThreshold> lastRelevantThreshold) {
		// Order matters: the first border threshold, then the in-range ones in their existing
		// order, then the last border threshold, so the result stays in temporal order as the
		// constructor requires.
		List<EvaluatedMetricThreshold> evaluatedThresholds = new ArrayList<>();
		// An absent border threshold is simply skipped; the list may therefore be empty, which
		// makes the constructor throw.
		if (firstRelevantThreshold.isPresent()) {
			evaluatedThresholds.add(firstRelevantThreshold.get());
		}
		for (EvaluatedMetricThreshold threshold : evaluatedThresholdsOfFullTimeCourse) {
			if (isThresholdInDateRange(threshold, firstThresholdPointDate, lastThresholdPointDate)) {
				evaluatedThresholds.add(threshold);
			}
		}
		if (lastRelevantThreshold.isPresent()) {
			evaluatedThresholds.add(lastRelevantThreshold.get());
		}
		return evaluatedThresholds;
	}

	private static boolean isThresholdInDateRange(EvaluatedMetricThreshold threshold, Date firstThresholdPointDate,
			Date lastThresholdPointDate) {
		// Both comparisons are strict, so a threshold dated exactly on a border date is not taken
		// from the full time course; the border thresholds come only from the separately evaluated
		// first and last relevant thresholds.
		return firstThresholdPointDate.before(threshold.getEvaluationDate())
				&& lastThresholdPointDate.after(threshold.getEvaluationDate());
	}

	private static void checkDateRange(Date evaluationDate, Date firstThresholdPointDate, Date lastThresholdPointDate) {
		// Precondition: first <= last and evaluationDate lies within [first, last]; equal dates
		// are allowed.
		CCSMAssert.isFalse(lastThresholdPointDate.before(firstThresholdPointDate), "last threshold date before first threshold date");
		CCSMAssert.isFalse(evaluationDate.before(firstThresholdPointDate), "evaluation date before first threshold date");
		CCSMAssert.isFalse(evaluationDate.after(lastThresholdPointDate), "evaluation date after last threshold date");
	}

	/** Loads the metric threshold configuration list and evaluates the thresholds using the {@link IThresholdComputationLogic#createDefault()}. */
	private static EvaluatedMetricThreshold[] evaluateThresholds(String thresholdConfigurationName,
			String thresholdGroupName, String thresholdDisplayName, Date evaluationDate, IStorageInfo storageInfo)
			throws MetricThresholdConfigurationException, StorageException {
		// The configuration list is loaded for the evaluation date, and all its corridors, not
		// only the current one, are evaluated.
		MetricThresholdConfigurationList configurationList = ProjectThresholdConfigurationUtils.getThresholdConfigurationList(storageInfo,
				thresholdConfigurationName, evaluationDate);

		List<MetricThresholdConfigurationCorridor> configurationCorridors = configurationList.getAllCorridors();
		return evaluateThresholds(thresholdDisplayName, thresholdGroupName, evaluationDate, configurationCorridors);
	}

	/**
	 * Evaluates the thresholds of the given corridors using the
	 * {@link IThresholdComputationLogic#createDefault()}.
	 * {@link #evaluateThresholdsInCorridor(String, String, Date, List, MetricThresholdConfigurationCorridor, IThresholdComputationLogic)}.
	 */
	private static EvaluatedMetricThreshold[] evaluateThresholds(String thresholdDisplayName, String groupName,
			Date evaluationDate, List<MetricThresholdConfigurationCorridor> configurationCorridors)
			throws MetricThresholdConfigurationException {
		return evaluateThresholds(thresholdDisplayName, groupName, evaluationDate, configurationCorridors,
				IThresholdComputationLogic.createDefault());
	}

	/**
	 * Evaluates the thresholds of the given corridors with a custom
	 * {@link IThresholdComputationLogic}.
	 * {@link #evaluateThresholdsInCorridor(String, String, Date, List, MetricThresholdConfigurationCorridor, IThresholdComputationLogic)}.
	 */
	protected static EvaluatedMetricThreshold[] evaluateThresholds(String thresholdDisplayName, String groupName,
			Date evaluationDate, List<MetricThresholdConfigurationCorridor> configurationCorridors,
			IThresholdComputationLogic computationLogic) throws MetricThresholdConfigurationException {
		List<EvaluatedMetricThreshold> evaluatedThresholds = new ArrayList<>();
		// Corridors are appended in the order returned by the configuration list, so the array is
		// only temporally ordered if that list is.
		for (MetricThresholdConfigurationCorridor currentCorridor : configurationCorridors) {
			evaluateThresholdsInCorridor(thresholdDisplayName, groupName, evaluationDate, evaluatedThresholds,
					currentCorridor, computationLogic);
		}
		return evaluatedThresholds.toArray(new EvaluatedMetricThreshold[evaluatedThresholds.size()]);
	}

	/** Evaluates the thresholds in an interval using the given computation logic. */
	protected static void evaluateThresholdsInCorridor(String thresholdDisplayName, String groupName,
			Date evaluationDate, List<EvaluatedMetricThreshold> evaluatedThresholds,
			MetricThresholdConfigurationCorridor corridor, IThresholdComputationLogic computationLogic)
			throws MetricThresholdConfigurationException {
		Date corridorStartDate = getCorridorStartDate(corridor, evaluationDate);
		Date corridorEndDate = getCorridorEndDate(corridor, evaluationDate);
		// Start and end may be equal; only a reversed corridor is rejected.
		CCSMAssert.isFalse(corridorStartDate.after(corridorEndDate), "Corridor start date after end date");

		// The last corridor is passed on separately so DateUtils can handle its end border
		// differently; the step width is chosen to cap the number of points.
		List<Date> datePointsInTimespan = DateUtils.getDatePointsInTimespan(corridorStartDate, corridorEndDate,
				getDaysBetweenDataPoints(corridorStartDate, corridorEndDate), corridor.isLastCorridor());
		for (Date date : datePointsInTimespan) {
			Optional<EvaluatedMetricThreshold> evaluatedThresholdAtDate = corridor.evaluateThreshold(thresholdDisplayName,
					groupName, date, computationLogic);
			// Dates at which the corridor yields no threshold add nothing, so a corridor may
			// contribute zero points.
			if (evaluatedThresholdAtDate.isPresent()) {
				evaluatedThresholds.add(evaluatedThresholdAtDate.get());
			}
		}
	}

	/** Computes the number of days between two corridor data points, s.t. the total number of data points is limited to {@link #MAX_DATA_POINTS_IN_CORRIDOR}. */
	protected static int getDaysBetweenDataPoints(Date corridorStartDate, Date corridorEndDate) {
		// Whole days between the corridor borders; a corridor of one day or less gets a distance
		// of 1 so the step is never 0.
		int corridorLength = (int) DateUtils.diff(corridorStartDate, corridorEndDate, TimeUnit.DAYS);
		if (corridorLength <= 1) {
			return 1;
		}
		// Ceiling division: e.g. 100 days / 7 gives 14 full weeks plus a remainder, so 15 points
		// at the default distance.
		int numberOfDatapointsWithDefaultDistance = corridorLength / DEFAULT_DAYS_BETWEEN_DATA_POINTS;
		if (corridorLength % DEFAULT_DAYS_BETWEEN_DATA_POINTS > 0) {
			numberOfDatapointsWithDefaultDistance++;
		}
		// Fewer than 26 points at 7 days means corridors up to 175 days keep the weekly spacing;
		// 176 days would need 26 points and switches to the computed distance.
		if (numberOfDatapointsWithDefaultDistance < MAX_DATA_POINTS_IN_CORRIDOR) {
			return DEFAULT_DAYS_BETWEEN_DATA_POINTS;
		}

		// Ceiling division spreads the points so there are at most 26: e.g. 365 days / 26 = 14 rem
		// 1, so 15 days between points.
		int computedDistance = corridorLength / MAX_DATA_POINTS_IN_CORRIDOR;
		if (corridorLength % MAX_DATA_POINTS_IN_CORRIDOR > 0) {
			computedDistance++;
		}
		return computedDistance;
	}

	/**
	 * Returns the start date for evaluation inside the given corridor. If the
	 * corridor has a date, this date will be used as the start date.
	 */
	protected static Date getCorridorStartDate(MetricThresholdConfigurationCorridor corridor, Date evaluationDate) {
		// A configuration without any dates is sampled in a window of 90 days on either side of
		// the evaluation date.
		if (corridor.isSingleCorridorWithoutDate()) {
			return DateUtils.subtractDaysFromDate(evaluationDate, DEFAULT_DAYS_FROM_BORDER_FOR_CORRIDOR_WITHOUT_DATE);
		}
		// The first corridor has no start date of its own, so it starts 90 days before whichever
		// is earlier: the evaluation date or the corridor's end.
		if (corridor.isFirstCorridor()) {
			Date corridorEndDate = getCorridorEndDate(corridor, evaluationDate);
			if (evaluationDate.before(corridorEndDate)) {
				return DateUtils.subtractDaysFromDate(evaluationDate, DEFAULT_DAYS_FROM_BORDER_FOR_CORRIDOR_WITHOUT_DATE);
			}
			return DateUtils.subtractDaysFromDate(corridorEndDate, DEFAULT_DAYS_FROM_BORDER_FOR_CORRIDOR_WITHOUT_DATE);
		}
		// Every corridor that is neither the single dateless one nor the first must start at its
		// own entry's date.
		CCSMAssert.isTrue(corridor.getCurrentConfigurationEntry().getStartDate().isPresent(),
				"Start date of current entry not present");
		return corridor.getCurrentConfigurationEntry().getStartDate().get();
	}

	/**
	 * Returns the end date for evaluation inside the given corridor. If the
	 * corridor has a date, this date will be used as the end date.
	 */
	protected static Date getCorridorEndDate(MetricThresholdConfigurationCorridor corridor, Date evaluationDate) {
		if (corridor.isSingleCorridorWithoutDate()) {
			return DateUtils.addDaysToDate(evaluationDate,
					DEFAULT_DAYS_FROM_BORDER_FOR_CORRIDOR_WITHOUT_DATE);
		}
		// Apart from the single dateless corridor, each corridor ends where the next entry starts;
		// the last one must also carry such a date.
		CCSMAssert.isTrue(corridor.getNextConfigurationEntry().getStartDate().isPresent(),
				"Start date of next entry not present and this is not a single corridor");
		Date corridorEndDate = corridor.getNextConfigurationEntry().getStartDate().get();
		// If the evaluation date lies past the last corridor's end, the corridor is extended to 90
		// days after the evaluation date so that date is covered.
		if (corridor.isLastCorridor() && evaluationDate.after(corridorEndDate)) {
			return DateUtils.addDaysToDate(evaluationDate,
					DEFAULT_DAYS_FROM_BORDER_FOR_CORRIDOR_WITHOUT_DATE);
		}
		return corridorEndDate;
	}

	/** Returns the list of evaluated yellow threshold points. */
	public List<MetricThresholdTimePoint> getYellowThresholdPoints() {
		// The internal list itself is returned, so changes by the caller alter this time course.
		return yellowThresholdPoints;
	}

	/** Returns the list of evaluated red threshold points. */
	public List<MetricThresholdTimePoint> getRedThresholdPoints() {
		// The internal list itself is returned, so changes by the caller alter this time course.
		return redThresholdPoints;
	}

	/** Returns the assessment specification for the thresholds. */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** Returns the name of the configuration this time course is based on. */
	public String getThresholdConfigurationName() {
		return thresholdConfigurationName;
	}

	/** Returns the name of the threshold group. */
	public String getThresholdGroupName() {
		return thresholdGroupName;
	}

	/** Returns the name of the threshold display. */
	public String getThresholdDisplayName() {
		return thresholdDisplayName;
	}

}

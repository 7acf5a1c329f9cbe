package com.melnevo.index.notifications;

import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationCorridor;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import org.solmerio.engine.index.configuration.instance.EAssessmentSpecification;
import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * 
 * <p>
 * Checks whether a threshold is violated for a specific metric and threshold.
 * </p>
 * 
 * <ul>
 * <li>The threshold (which is not static) is evaluated based on the evaluation logic given in the
 * {@link org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurations} class.
 * </li>
 * <li>A metric violates a threshold if the corresponding metric value is beyond (yellow or red) the corresponding
 * threshold).</li>
 * </ul>
 * 
 * <b>Important</b>: The thresholds checked/notified for are only the general thresholds configured in the <b>global
 * index</b>.
 * 
 */
public class NotificationThresholdViolationChecker {

	/** The metric name. */
	private final String metricName;

	/** The sub path. */
	private final String subPath;

	/** A metricSchemaSource instance. */
	private final EMetricSchemaSource metricSchemaSource;

	/** The notificationContext. */
	private final NotificationContext notificationContext;

	/** A metricEvaluationContext instance. */
	private final IMetricEvaluationContext metricEvaluationContext;

	/** The assessment specification to use (determines the exceedsThresholdFunction). */
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/** Access options for the current commit which generated a notification. */
	protected HistoryAccessOption currentHistoryAccessOption;

	/** Access options for the commit before the commit which generated a notification. */
	protected HistoryAccessOption previousValueHistoryAccessOption;

	/** A set of evaluation options to apply to the metric computations. */
	private Set<EThresholdEvaluationOption> evaluationOptions;

	/**
	 * Constructor.
	 * 
	 * @param metricName
	 *            See {@link #metricName}.
	 * @param subPath
	 *            See {@link #subPath}.
	 * @param notificationContext
	 *            See {@link #notificationContext}.
	 * @param evaluationOptions
	 *            See {@link #evaluationOptions}.
	 * @throws StorageException
	 */
	public NotificationThresholdViolationChecker(String metricName, String subPath,
			NotificationContext notificationContext, Set<EThresholdEvaluationOption> evaluationOptions)
					throws StorageException {
		// Evaluation context is built with an empty uniform path; the threshold path is derived
		// later from subPath.
		this.metricName = metricName;
		this.subPath = subPath;
		this.notificationContext = notificationContext;
		this.evaluationOptions = evaluationOptions;
		this.metricEvaluationContext = createMetricEvaluationContext(notificationContext, "");

		// Must run before the two setters below, which pass on the options this call fills in.
		prepareHistoryAccessOptions();
		this.metricEvaluationContext.setCurrentHistoryAccessOption(currentHistoryAccessOption);
		this.metricEvaluationContext.setBaselineHistoryAccessOption(previousValueHistoryAccessOption);

		this.metricSchemaSource = EMetricSchemaSource.determineFromSubPath(subPath);
	}

	/**
	 * Prepares the history access options for the current history and the baseline. The current history access option
	 * always points to the timestamp and branch intended by the user. We assume that no error occurred when reading it.
	 * Hence, no checks are made. The baseline history access option is created based on the
	 * {@link CommitDescriptorIndex} if available or by reusing the the current timestamp for the baseline history
	 * access option.
	 * 
	 */
	protected void prepareHistoryAccessOptions() throws StorageException {
		CommitDescriptor scheduledCommit = notificationContext.getCommit();

		currentHistoryAccessOption = retrieveHistoryAccessOption(scheduledCommit);

		CommitDescriptorIndex commitDescriptorIndex = notificationContext.getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);

		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(scheduledCommit);
		// With no recorded parent, for example on a first commit, the baseline reads at the
		// scheduled commit itself, so previous and current values match and no change between them
		// is seen.
		if (parentedCommit == null || parentedCommit.getFirstParentCommit() == null) {
			previousValueHistoryAccessOption = retrieveHistoryAccessOption(scheduledCommit);
		} else {
			// Only the first parent is used, so on a merge commit the baseline is the branch that
			// was merged into.
			CommitDescriptor parentCommit = parentedCommit.getFirstParentCommit();
			previousValueHistoryAccessOption = retrieveHistoryAccessOption(parentCommit);
		}
	}

	/**
	 * Retrieves a {@link HistoryAccessOption} that belongs to the commit provided as parameter.
	 */
	private static HistoryAccessOption retrieveHistoryAccessOption(CommitDescriptor commit) {
		// Reads history as of the commit's timestamp on its branch, not at the commit identity
		// itself.
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/**
	 * @return See {@link #assessmentSpecification}.
	 */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/**
	 * @param assessmentSpecification
	 *            See {@link #assessmentSpecification}.
	 */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/**
	 * Creates a {@link IMetricEvaluationContext} instance (protected for testing).
	 */
	protected IMetricEvaluationContext createMetricEvaluationContext(NotificationContext notificationContext,
			String uniformPath) throws StorageException {
		return new MetricEvaluationContext(notificationContext, uniformPath, notificationContext.getLogger());
	}

	/**
	 * Checks whether a metric violates or does not violate a threshold corridor under the assumption the threshold
	 * represents a constant. As a result, only the thresholds of the date of the current commit and the commit before
	 * are used for the computations.
	 *
	 * @param thresholdValue
	 *            The value of the threshold as double value.
	 * @param thresholdType
	 *            The type of the threshold which has been violated. This has to be {@link ENotificationThresholdType} of
	 *            YELLOW or RED.
	 *
	 * @return {@link NotificationThresholdViolationInfo} whether the previous commit does or does not violate the
	 *         threshold and whether the current commit does or does not violate the threshold.
	 * @throws StorageException
	 */
	public NotificationThresholdViolationInfo doesViolateConstantThreshold(Double thresholdValue,
			ENotificationThresholdType thresholdType) throws StorageException {

		// The same constant threshold is used for both points in time, so only the metric value
		// can differ between previous and current.
		ThresholdViolationInfo previousInfo = this.doesMetricAtTimeViolateThreshold(previousValueHistoryAccessOption,
				thresholdValue, thresholdType);
		ThresholdViolationInfo currentInfo = this.doesMetricAtTimeViolateThreshold(currentHistoryAccessOption,
				thresholdValue, thresholdType);

		return createNotificationThresholdViolationInfo(previousInfo, currentInfo);
	}

	/**
	 * Checks whether a metric violates or does not violate a threshold corridor of the corridor from the current commit
	 * as well as the previous commit on the current branch.
	 * 
	 * @param configurationName
	 *            the name of the configuration.
	 * @param thresholdDisplayName
	 *            The name the threshold should be displayed with.
	 * @param thresholdGroupName
	 *            The name of the group the threshold belongs to.
	 * @param thresholdType
	 *            The type of the threshold which has been violated. This has to be {@link ENotificationThresholdType} of
	 *            YELLOW or RED.
	 *
	 * @return {@link NotificationThresholdViolationInfo} whether the previous commit does or does not violate the
	 *         threshold and whether the current commit does or does not violate the threshold.
	 * @throws MetricThresholdConfigurationException
	 * @throws StorageException
	 */
	public NotificationThresholdViolationInfo doesViolateTimeDependentThreshold(String configurationName,
			String thresholdDisplayName, String thresholdGroupName, ENotificationThresholdType thresholdType)
					throws MetricThresholdConfigurationException, StorageException {

		// Unlike the constant case, the threshold is evaluated separately for each commit's date,
		// so a threshold that changes over time can cause a change in result on its own.
		ThresholdViolationInfo previousInfo = doesViolateThresholdAtTime(configurationName,
				previousValueHistoryAccessOption, thresholdDisplayName, thresholdGroupName, thresholdType);
		ThresholdViolationInfo currentInfo = doesViolateThresholdAtTime(configurationName, currentHistoryAccessOption,
				thresholdDisplayName, thresholdGroupName, thresholdType);

		return createNotificationThresholdViolationInfo(previousInfo, currentInfo);
	}

	/**
	 * Creates a {@link NotificationThresholdViolationInfo} instance from two {@link ThresholdViolationInfo}
	 * parameters.
	 */
	private static NotificationThresholdViolationInfo createNotificationThresholdViolationInfo(
			ThresholdViolationInfo previousInfo, ThresholdViolationInfo currentInfo) {
		// The result reflects the transition from previous to current, not either state alone.
		ENotificationThresholdViolationResult result = ENotificationThresholdViolationResult
				.determineResult(previousInfo.getResult(), currentInfo.getResult());

		return new NotificationThresholdViolationInfo(result, previousInfo.getValue(), previousInfo.getThreshold(),
				currentInfo.getValue(), currentInfo.getThreshold());
	}

	/**
	 * Checks whether a metric violates or does not violate a threshold corridor. This method retrieves the value of a
	 * specific threshold and then delegates the check if it violates the threshold to
	 * {@link #doesMetricAtTimeViolateThreshold(HistoryAccessOption, Double, ENotificationThresholdType)}.
	 * 
	 * @param configurationName
	 *            the name of the configuration.
	 * @param historyAccessOption
	 *            the history access option which should be used.
	 * @param thresholdName
	 *            The name the threshold should be displayed with.
	 * @param thresholdGroupName
	 *            The name of the group the threshold belongs to.
	 * @param thresholdType
	 *            The type of the threshold which has been violated. This has to be {@link ENotificationThresholdType} of
	 *            YELLOW or RED.
	 *
	 * @return {@link ThresholdViolationInfo} infos about the threshold which has been violated.
	 * @throws StorageException
	 * @throws MetricThresholdConfigurationException
	 */
	private ThresholdViolationInfo doesViolateThresholdAtTime(String configurationName,
			HistoryAccessOption historyAccessOption, String thresholdName, String thresholdGroupName,
			ENotificationThresholdType thresholdType)
					throws MetricThresholdConfigurationException, StorageException {
		// The threshold is evaluated at the timestamp of the history access option, so the
		// previous and current commits can see different thresholds.
		Double evaluatedThresholdValue = getEvaluatedThresholdValue(new Date(historyAccessOption.getTimestamp()),
				configurationName, thresholdName, thresholdGroupName, thresholdType);

		return doesMetricAtTimeViolateThreshold(historyAccessOption, evaluatedThresholdValue, thresholdType);
	}

	/**
	 * Checks whether a metric violates or does not violate a(n) threshold(corridor).
	 *
	 * @param historyAccessOption
	 *            the history access option which should be used.
	 * @param thresholdValue
	 *            The value of the threshold for date at historyAccessOption as double value.
	 * @param thresholdType
	 *            The type of the threshold which has been violated. This has to be {@link ENotificationThresholdType} of
	 *            YELLOW or RED.
	 *
	 * @return {@link ThresholdViolationInfo} for further details.
	 * @throws StorageException
	 */
	private ThresholdViolationInfo doesMetricAtTimeViolateThreshold(HistoryAccessOption historyAccessOption,
			Double thresholdValue, ENotificationThresholdType thresholdType) throws StorageException {
		Optional<Object> metricValue = this.getMetricEvaluationContext().getMetricValue(metricName,
				getMetricEvaluationContext().getThresholdPath(subPath), metricSchemaSource, historyAccessOption);

		// A missing metric value is logged and treated as no violation rather than an error, so a
		// metric that appears for the first time compares against "not violated".
		if (!metricValue.isPresent()) {
			logMissingMetricValueAtTime(historyAccessOption);
			return ThresholdViolationInfo.createNoViolationInfo();
		}

		// A null threshold, such as an unset yellow or red limit, is likewise treated as no
		// violation.
		if (thresholdValue == null) {
			logMissingThresholdValueAtTime(historyAccessOption);
			return ThresholdViolationInfo.createNoViolationInfo();
		}

		return createThresholdViolationInfo(metricValue.get(), thresholdValue, thresholdType, this.evaluationOptions);
	}

	/** Logs that the threshold value at a certain point in time was missing. */
	protected void logMissingThresholdValueAtTime(HistoryAccessOption historyAccessOption) {
		logMissingValueAtTime(historyAccessOption, "threshold value");
	}

	/** Logs that the metric value at a certain point in time was missing. */
	protected void logMissingMetricValueAtTime(HistoryAccessOption historyAccessOption) {
		logMissingValueAtTime(historyAccessOption, "metric value");
	}

	/** Logs that the described value at a certain point in time was missing. */
	private void logMissingValueAtTime(HistoryAccessOption historyAccessOption, String valueText) {
		notificationContext.getLogger().warn("Could not find " + valueText + " for metric '" + metricName
				+ "' at timestamp '" + historyAccessOption.getTimestamp() + "' on branch '"
				+ historyAccessOption.getBranchName() + "'.");
	}

	/**
	 * Creates a {@link ThresholdViolationInfo} for a metric within a threshold corridor.
	 *
	 * @param rawMetricValue
	 *            the raw value as defined in the metric directory's 'value'.
	 * @param threshold
	 *            the double threshold value to check for.
	 * @param thresholdType
	 *            the threshold type to check.
	 * @return {@link ThresholdViolationInfo} for further details.
	 */
	private ThresholdViolationInfo createThresholdViolationInfo(Object rawMetricValue, Double threshold,
			ENotificationThresholdType thresholdType, Set<EThresholdEvaluationOption> evaluationOptions)
					throws StorageException {
		// Unlike missing values, a missing schema entry is a hard failure, since the comparison
		// direction comes from it.
		MetricDirectorySchemaEntry metricDirectorySchemaEntry = getMetricEvaluationContext()
				.getMetricDirectorySchemaEntry(metricName, metricSchemaSource)
				.orElseThrow(() -> new StorageException("Metric directory schema entry not available"));

		IMetricComputation<?> computationLogic = MetricComputationBase.createInstance(metricDirectorySchemaEntry,
				evaluationOptions);

		ETrafficLightColor color = thresholdType.getColor();
		// The color is passed because a metric's double value can depend on which color band is
		// being checked.
		Double value = computationLogic.getMetricValueAsDouble(rawMetricValue, color);

		ThresholdViolationInfo info = new ThresholdViolationInfo(EThresholdViolationResult.NO_VIOLATION, value,
				threshold);

		// A metric that cannot be reduced to a double never counts as violating.
		if (value == null) {
			info.setViolated(false);
		} else {
			BiFunction<Double, Double, Boolean> exceedsThresholdFunction = assessmentSpecification
					.createExceedsThresholdFunction(metricDirectorySchemaEntry);
			// The argument order is threshold first, then value; swapping them would reverse the
			// comparison.
			info.setViolated(exceedsThresholdFunction.apply(threshold, value));
		}

		return info;
	}

	/**
	 * Get the threshold value that should be applied for the metric computed for the given date (see
	 * {@link ThresholdDateRange}).
	 * 
	 * @param date
	 *            the date for which to retrieve the threshold value.
	 * @param configName
	 *            the name of the {@link MetricThresholdConfiguration}.
	 * @param thresholdDisplayName
	 *            The name the threshold should be displayed with.
	 * @param thresholdGroupName
	 *            The name of the group the threshold belongs to.
	 * @param thresholdType
	 *            The threshold type for the dashboard. This has to be {@link ENotificationThresholdType} of YELLOW or
	 *            RED.
	 * @return the threshold value at for the given date. A threshold corridor uses a {@code yellow} color from the yaml
	 *         configuration, whereas the thresholds from the project thresholds (which are global threshold settings in
	 *         "Conquality configuration> Advanced > Metric thresholds"). Because of that, the type must be checked
	 *         interanally to apply the correct color.
	 * 
	 * @throws MetricThresholdConfigurationException
	 *             if the threshold cannot be found.
	 * @throws StorageException
	 *             if no metric thresholds cannot be retrieved from the global index.
	 * 
	 */
	private Double getEvaluatedThresholdValue(Date date, String configName, String thresholdDisplayName,
			String thresholdGroupName, ENotificationThresholdType thresholdType)
					throws MetricThresholdConfigurationException, StorageException {

		MetricThresholdConfigurationCorridor configurationCoriddor = getConfigurationCorridor(configName, date);

		// An absent evaluated threshold is turned into a configuration exception instead of a
		// null, unlike a null yellow or red value, which later counts as no violation.
		Optional<EvaluatedMetricThreshold> evaluatedThreshold = configurationCoriddor.evaluateThresholdWithDefaultLogic(
				thresholdDisplayName, thresholdGroupName, date);

		if (!evaluatedThreshold.isPresent()) {
			throw new MetricThresholdConfigurationException(
					"Threshold is not present! Metric name: " + this.metricName + ", configuration: " + configName);
		}

		switch (thresholdType) {
		case YELLOW:
			return evaluatedThreshold.get().getThresholdYellow();
		case RED:
			return evaluatedThreshold.get().getThresholdRed();
		default:
			// Any type other than YELLOW or RED fails the assertion; the null return below is
			// reached only if that assertion does not throw.
			CCSMAssert.fail("The threshold type '" + thresholdType + "' is none of the expected.");
		}

		return null;
	}

	/**
	 * Retrieves the configuration corridor evaluted for the given date.
	 * 
	 * @param configurationName
	 *            the name of the configuration.
	 * @param date
	 *            the date.
	 * @return the configuration corridor for the given date.
	 * @throws StorageException
	 *             if no configuration can be retrieved.
	 */
	protected MetricThresholdConfigurationCorridor getConfigurationCorridor(String configurationName, Date date)
			throws StorageException {
		return ProjectThresholdConfigurationUtils.getConfigurationCorridor(configurationName, date,
				notificationContext);
	}

	/**
	 * @return See {@link #metricEvaluationContext}.
	 */
	protected IMetricEvaluationContext getMetricEvaluationContext() {
		return metricEvaluationContext;
	}
}

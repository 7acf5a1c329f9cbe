/*
 * Computes traffic-light assessments of one path's metrics against a named threshold
 * configuration, using the configuration version in force at a fixed evaluation date. Both public
 * entry points resolve the configuration corridor and build an evaluation context bound to the
 * path and its history access options. They return an empty result when the path has no metric
 * directory entry at the current option. Otherwise each threshold is evaluated, the metric's
 * current and baseline values are read, and rating, trend, trend text and deviation are derived
 * from them. Group ratings reduce their thresholds' ratings with the dominant-color rule, and
 * metrics that cannot be read yield UNKNOWN placeholder assessments.
 */
package com.melnevo.service.metrics.assessment;

import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationCorridor;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** This class computes metric assessments for a given path and corresponding metric threshold configuration */
public class MetricAssessmentComputation {

	private final IStorageInfo storageInfo;
	private final String thresholdConfigurationName;
	private final Date evaluationDate;
	private final ILogger logger;

	/**
	 * @param thresholdConfigurationName
	 *            Name of the threshold configuration to be used for the assessment
	 * @param evaluationDate
	 *            Date used to determine the correct threshold configuration
	 * @param storageInfo
	 *            Interface to obtain metric information
	 * @param logger
	 *            Logger to log problems during computation
	 */
	public MetricAssessmentComputation(String thresholdConfigurationName, Date evaluationDate, IStorageInfo storageInfo,
			ILogger logger) {
		// Stored as given without checks, so a null argument only fails later when a computation
		// uses it.
		this.storageInfo = storageInfo;
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.evaluationDate = evaluationDate;
		this.logger = logger;
	}

	/**
	 * This methods computes a list of assessments, one per metric threshold group, for the given path
	 */
	public List<GroupAssessment> computeAssessment(String uniformPath, HistoryAccessOption currentHao,
			HistoryAccessOption baselineHao) throws ServiceException, StorageException, MetricThresholdConfigurationException {
		// Resolved again on every call rather than cached, so each call sees the configuration as
		// stored at that moment.
		MetricThresholdConfigurationCorridor thresholdConfigurationCorridor = ProjectThresholdConfigurationUtils
				.getConfigurationCorridor(thresholdConfigurationName, evaluationDate, storageInfo);
		CCSMAssert.isNotNull(thresholdConfigurationCorridor);

		IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(storageInfo, uniformPath, logger);
		// MetricAssessmentService passes a null baseline option when the baseline parameter is
		// missing or not positive, and the context receives it unchanged.
		evaluationContext.setCurrentHistoryAccessOption(currentHao);
		evaluationContext.setBaselineHistoryAccessOption(baselineHao);

		// Only the current option is checked: a missing entry there short-circuits to an empty
		// list, while a missing baseline entry is not detected here.
		if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
			// we assume here, that if the directory entry exists for the current path, then
			// also the other history access option based directory entries exist as well
			return CollectionUtils.emptyList();
		}

		return createMetricGroupAssessmentResult(thresholdConfigurationCorridor, evaluationContext);
	}

	/** Computes a single assessment for the given {@link MetricThresholdIdentifier} */
	public Optional<MetricAssessment> computeSingleAssessment(String uniformPath,
			MetricThresholdIdentifier thresholdIdentifier, HistoryAccessOption currentHao)
			throws StorageException, BadRequestException, MetricThresholdConfigurationException {
		MetricThresholdConfigurationCorridor thresholdConfigurationCorridor = ProjectThresholdConfigurationUtils
				.getConfigurationCorridor(thresholdConfigurationName, evaluationDate, storageInfo);
		CCSMAssert.isNotNull(thresholdConfigurationCorridor);

		// Unlike computeAssessment, no baseline option is set, so the baseline value later read in
		// createMetricAssessment comes from whatever the context holds by default.
		IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(storageInfo, uniformPath, logger);
		evaluationContext.setCurrentHistoryAccessOption(currentHao);

		if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
			return Optional.empty();
		}

		return Optional.of(createMetricAssessmentResult(thresholdConfigurationCorridor, evaluationContext,
				thresholdIdentifier));
	}

	private List<GroupAssessment> createMetricGroupAssessmentResult(
			MetricThresholdConfigurationCorridor thresholdConfigurationCorridor,
			IMetricEvaluationContext evaluationContext) throws BadRequestException, MetricThresholdConfigurationException {
		List<GroupAssessment> result = new ArrayList<>();

		// Groups come from the configuration version at evaluationDate and include transitively
		// reachable groups, so a group can contribute thresholds it does not declare directly.
		List<MetricThresholdGroup> thresholdGroups = thresholdConfigurationCorridor
				.getConfigurationAtDate(evaluationDate).computeTransitiveMetricThresholdGroups();

		// Result order follows the order returned by computeTransitiveMetricThresholdGroups, one
		// GroupAssessment per group.
		for (MetricThresholdGroup thresholdGroup : thresholdGroups) {
			GroupAssessment metricGroupAssessment = createMetricGroupAssessment(thresholdConfigurationCorridor,
					thresholdGroup, evaluationContext);
			result.add(metricGroupAssessment);
		}

		return result;
	}

	private GroupAssessment createMetricGroupAssessment(
			MetricThresholdConfigurationCorridor thresholdConfigurationCorridor, MetricThresholdGroup thresholdGroup,
			IMetricEvaluationContext evaluationContext) throws BadRequestException, MetricThresholdConfigurationException {

		List<MetricAssessment> thresholdAssessments = new ArrayList<>();
		// One failing threshold throws BadRequestException and aborts the whole group and, through
		// the caller, the whole result list.
		for (MetricThreshold metricThreshold : thresholdGroup.getMetricThresholdList()) {
			MetricAssessment thresholdAssessment = createMetricAssessmentResult(thresholdConfigurationCorridor,
					evaluationContext, metricThreshold, thresholdGroup);
			thresholdAssessments.add(thresholdAssessment);
		}

		// An empty threshold list gives UNKNOWN, the seed of the reduction in
		// aggregateToGroupAssessment.
		ETrafficLightColor groupRating = aggregateToGroupAssessment(thresholdAssessments);
		return new GroupAssessment(thresholdGroup.getName(), groupRating, thresholdAssessments);
	}

	private MetricAssessment createMetricAssessmentResult(
			MetricThresholdConfigurationCorridor thresholdConfigurationCorridor,
			IMetricEvaluationContext evaluationContext, MetricThreshold metricThreshold,
			MetricThresholdGroup metricThresholdGroup) throws BadRequestException, MetricThresholdConfigurationException {
		// Wrapping group and threshold into an identifier lets the group path and
		// computeSingleAssessment share the same lookup by display name and group name.
		MetricThresholdIdentifier thresholdIdentifier = new MetricThresholdIdentifier(metricThresholdGroup,
				metricThreshold);
		return createMetricAssessmentResult(thresholdConfigurationCorridor, evaluationContext, thresholdIdentifier);
	}

	private MetricAssessment createMetricAssessmentResult(
			MetricThresholdConfigurationCorridor thresholdConfigurationCorridor,
			IMetricEvaluationContext evaluationContext, MetricThresholdIdentifier metricThresholdIdentifier)
			throws BadRequestException, MetricThresholdConfigurationException {
		// Evaluation is keyed by display name plus group name at evaluationDate; an unknown name
		// or group yields an empty Optional and thus a BadRequestException naming both.
		Optional<EvaluatedMetricThreshold> evaluatedMetricThreshold = thresholdConfigurationCorridor
				.evaluateThresholdWithDefaultLogic(metricThresholdIdentifier.getThresholdDisplayName(),
						metricThresholdIdentifier.getGroupName(), evaluationDate);
		if (!evaluatedMetricThreshold.isPresent()) {
			throw new BadRequestException(
					"Evaluation of threshold failed: " + metricThresholdIdentifier.getThresholdDisplayName()
							+ " of group " + metricThresholdIdentifier.getGroupName());
		}

		// Storage failures while reading metric values are rethrown as BadRequestException, so
		// group computations never propagate StorageException from this step.
		try {
			return createMetricAssessment(evaluationContext, evaluatedMetricThreshold.get());
		} catch (StorageException e) {
			throw new BadRequestException("Assessment computation failed", e);
		}
	}

	private MetricAssessment createMetricAssessment(IMetricEvaluationContext evaluationContext,
			EvaluatedMetricThreshold threshold) throws StorageException {
		String metricName = threshold.getMetricName();
		Optional<MetricDirectorySchemaEntry> metricDirectorySchemaEntry = evaluationContext
				.getMetricDirectorySchemaEntry(threshold);

		// A threshold whose metric has no schema entry gets a placeholder with rating UNKNOWN
		// instead of an exception, and this case is not logged.
		if (!metricDirectorySchemaEntry.isPresent()) {
			return createAssessmentForUnavailableMetric(metricName, threshold, "Metric not available");
		}

		IMetricValue<?> currentValue = MetricValueBase.create(metricDirectorySchemaEntry.get(),
				evaluationContext.getMetricValueAtCurrentHistoryAccessOption(threshold));

		// A known metric without a value at the current option is logged as an error, and the
		// message, which includes the threshold path, becomes the placeholder description.
		if (!currentValue.isValuePresent()) {
			String message = String.format("Metric '%s' not available for path: %s", metricName,
					evaluationContext.getThresholdPath(threshold));

			logger.error(message);

			return createAssessmentForUnavailableMetric(metricName, threshold, message);
		}

		// The baseline is read only once a current value exists and may itself have no value; the
		// computation logic receives it through get().
		IMetricValue<?> baselineValue = MetricValueBase.create(metricDirectorySchemaEntry.get(),
				evaluationContext.getMetricValueAtBaselineHistoryAccessOption(threshold));

		return createMetricAssessment(threshold, currentValue, baselineValue);
	}

	private static MetricAssessment createMetricAssessment(EvaluatedMetricThreshold threshold,
			IMetricValue<?> currentValue, IMetricValue<?> baselineValue) {
		CCSMAssert.isNotNull(threshold);
		CCSMAssert.isTrue(currentValue.isValuePresent(), "value is missing");

		// The logic is chosen from the current value's type and the threshold's evaluation
		// options, so current and baseline must share the schema entry as they do above.
		IMetricComputation<?> computationLogic = MetricComputationBase.createInstance(currentValue,
				threshold.getEvaluationOptions());

		ETrend trend = computationLogic.computeTrend(threshold, currentValue.getRaw(), baselineValue.get());
		String trendDeltaText = computationLogic.computeTrendDeltaText(currentValue.getRaw(), baselineValue.get());
		ETrafficLightColor metricRating = computationLogic.computeMetricRating(threshold, currentValue.getRaw());
		// Deviation takes the rating just computed, so rating must be derived before it.
		Double deviationFromThreshold = computationLogic
				.computeValueDeviationFromFirstThreshold(threshold, currentValue.getRaw(), metricRating);

		return new MetricAssessment(currentValue, metricRating, deviationFromThreshold, trend, trendDeltaText,
				threshold);
	}

	private static MetricAssessment createAssessmentForUnavailableMetric(String metricName,
			EvaluatedMetricThreshold metricThreshold, String assessmentDescription) {
		// Placeholder: numeric SUM metric with no properties, values "0", null deviation, trend
		// NA, rating UNKNOWN and trend text "-", keeping the evaluated threshold so clients still
		// see which threshold it belongs to.
		return new MetricAssessment(metricName, assessmentDescription, EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EnumSet.noneOf(EMetricProperty.class), Optional.empty(),
				"0", "0", null, ETrend.NA, ETrafficLightColor.UNKNOWN, "-", false, metricThreshold);
	}

	private static ETrafficLightColor aggregateToGroupAssessment(List<MetricAssessment> metrics) {
		// A left fold seeded with UNKNOWN: for ratings [a, b] the result is
		// getDominantColor(getDominantColor(UNKNOWN, a), b), and an empty list gives UNKNOWN.
		return metrics.stream()
				.map(MetricAssessment::getRating)
				.reduce(ETrafficLightColor.UNKNOWN, ETrafficLightColor::getDominantColor);
	}

}

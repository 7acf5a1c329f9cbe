package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Computes the following properties for metric values:
 * <ul>
 * <li>Trend
 * <li>Metric rating color (traffic-light color)
 * <li>Deviation from individual (yellow and red) thresholds
 * </ul>
 * <p>
 * One implementation per kind of metric value is available.
 */
public interface IMetricComputation<T> {
    /**
     * Computes the trend for two metric values.
     * If the given {@link Optional} for the baselineValue is empty, the {@link ETrend#NA} is returned.
     */
    ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue, Optional<?> baselineValue);

    /**
     * Computes a textual representation of the difference between the given <i>currentValue</i> and the <i>baselineValue</i>.
     * If the given {@link Optional} for the baselineValue is empty, an empty String is returned.
     */
    String computeTrendDeltaText(Object currentValue, Optional<?> baselineValue);

    /**
     * Computes the metric rating (a traffic-light color) for the given metric value with the given threshold.
     * If no threshold is set in the given {@link EvaluatedMetricThreshold}, {@link ETrafficLightColor#UNKNOWN} is
     * returned.
     */
    ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object value);

    /**
     * Calculates how much the given <i>value</i> deviates from the first specified threshold. The order of the
     * thresholds is yellow, red.
     * <ul>
     * <li>If no thresholds are defined or if the value has neither rating yellow nor red, then null is
     * returned.
     * <li>If the value has rating yellow or red, then the deviation between the value and the first specified
     * threshold is returned.
     * </ul>
     */
    Double computeValueDeviationFromFirstThreshold(EvaluatedMetricThreshold threshold, Object value,
                                                   ETrafficLightColor metricRating);

    /**
     * Returns the numerical value of the metric value that will be used in the threshold comparison of the given
     * threshold. For some metrics the numerical value will be the value of the metric, but for other metrics it may be
     * calculated different, e.g. an Assessment.
     * <p>
     * If the given <i>value</i> is null, <code>null</code> is returned.
     */
    Double getMetricValueAsDouble(Object value, ETrafficLightColor thresholdColor);
}

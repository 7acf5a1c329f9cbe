package org.solmerio.engine.index.configuration.instance;

import java.util.Date;

/**
 * A metric threshold with the threshold values in effect at a certain date
 * (thresholds may change over time).
 */
public class EvaluatedMetricThreshold extends MetricThresholdBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The date for which the thresholds were evaluated. */
	private final Date evaluationDate;

	/** Constructor. The threshold values may be null (not set). */
	public EvaluatedMetricThreshold(MetricThreshold threshold, Date evaluationDate, Double thresholdYellow,
			Double thresholdRed) {
		// The threshold values arrive already evaluated for the date; this class keeps the date
		// only for reference and never recomputes values from it.
		super(threshold, thresholdYellow, thresholdRed);
		this.evaluationDate = evaluationDate;
	}

	/** Returns the date for which the thresholds were evaluated. */
	public Date getEvaluationDate() {
		return evaluationDate;
	}
}

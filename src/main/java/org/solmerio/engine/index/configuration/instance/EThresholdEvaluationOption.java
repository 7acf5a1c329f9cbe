package org.solmerio.engine.index.configuration.instance;

/** Options changing how a metric threshold is evaluated. */
public enum EThresholdEvaluationOption {

	/** For assessment metrics: rate red as soon as any threshold (red or yellow) is violated. */
	ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED
}

package com.melnevo.service.metrics.assessment;

import java.util.List;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** The assessment of one metric threshold group: the assessments of its metrics and their aggregated rating. */
public class GroupAssessment {

	/** The name of the threshold group. */
	private final String name;

	/** The aggregated rating of the group. */
	private final ETrafficLightColor rating;

	/** The assessments of the metrics of the group. */
	private final List<MetricAssessment> metrics;

	/** Constructor. */
	public GroupAssessment(String name, ETrafficLightColor rating, List<MetricAssessment> metrics) {
		// The list is stored as given and returned by getMetrics, so changes made through either
		// reference are shared.
		this.name = name;
		this.rating = rating;
		this.metrics = metrics;
	}

	/** Returns the name of the threshold group. */
	public String getName() {
		return name;
	}

	/** Returns the assessments of the metrics. */
	public List<MetricAssessment> getMetrics() {
		return metrics;
	}
}

package org.solmerio.engine.index.configuration.analyses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * The categories of findings for which findings metrics are stored: all
 * findings and the findings of each color.
 */
public enum EMetricCategory {

	/** All findings. */
	ALL(MetricNames.FINDINGS_COUNT),

	/** Red findings. */
	RED(MetricNames.FINDINGS_COUNT_RED),

	/** Yellow findings. */
	YELLOW(MetricNames.FINDINGS_COUNT_YELLOW);

	/** The IDs of the count and summary metrics of all categories. */
	public static final List<String> ALL_IDS;

	static {
		List<String> ids = new ArrayList<>();
		// Enum constants are created before this static block runs, so values() is complete here.
		for (EMetricCategory category : values()) {
			ids.add(category.getFindingsCountId());
			ids.add(category.getFindingsSummaryId());
		}
		// Two IDs per category, the count followed by the summary, giving six IDs in declaration
		// order.
		ALL_IDS = Collections.unmodifiableList(ids);
	}

	/** The findings count metric. */
	private final FindingsCountMetric countMetric;

	/** Constructor. */
	private EMetricCategory(FindingsCountMetric countMetric) {
		this.countMetric = countMetric;
	}

	/** Returns the color of the findings (null for all findings). */
	public ETrafficLightColor getTrafficLightColor() {
		// Reads the field directly, which the same package allows. It is null for ALL.
		return countMetric.color;
	}

	/** Returns the ID of the findings count metric. */
	public String getFindingsCountId() {
		return countMetric.getId();
	}

	/** Returns the ID of the metric counting findings per category. */
	public String getFindingsSummaryId() {
		// Derives a new metric on every call only to read its ID.
		return countMetric.deriveFindingsCountForAllCategoriesMetric().getId();
	}
}

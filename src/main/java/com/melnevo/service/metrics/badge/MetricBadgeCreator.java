package com.melnevo.service.metrics.badge;

import com.melnevo.service.badge.BadgeCreatorBase;
import com.melnevo.service.metrics.assessment.MetricAssessment;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The Melnevo badge creator for metrics. It creates a SVG which is based on the <tt>metric-badge-template.svg</tt>
 * The template needs to have parameters in it which can be replaced by the {@link #addReplacements(MetricAssessment)}
 * method.
 */
public class MetricBadgeCreator extends BadgeCreatorBase<MetricAssessment> {

	private static final String METRIC_BADGE_TEMPLATE_NAME = "metric-badge-template.svg";
	private static final String NA = "N/A";

	/**
	 * Computes the replacement strings for multi value metrics (denoted as metrics which have an assessment as a value)
	 * and replaces the different values with percentages and the different colors with their respective color code. If
	 * the assessment is unknown, a single "N/A" value with the unknown color is used.
	 */
	private void computeMultiValueReplacements(MetricAssessment metricAssessment) {
		// The cast holds because addReplacements routes only ASSESSMENT-typed metrics here; any
		// other value type would throw ClassCastException.
		Assessment assessment = (Assessment) metricAssessment.getValue();

		// An all-unknown assessment yields one "N/A" entry at index 0 in the unknown color instead
		// of a per-color breakdown.
		if (assessment.getMostFrequentColor().equals(ETrafficLightColor.UNKNOWN)) {
			computeValueReplacement(NA, ETrafficLightColor.UNKNOWN, 0);
			return;
		}
		// The loop index is the placeholder suffix, so each color keeps a fixed slot given by its
		// enum position, and colors with no share leave their slot unreplaced.
		for (int i = 0; i < ETrafficLightColor.values().length; i++) {
			ETrafficLightColor color = ETrafficLightColor.values()[i];
			// For example, 3 of 12 entries in one color gives 0.25, shown as a percentage. A zero
			// size would give NaN or infinity here.
			double relativeValue = (double) assessment.getColorFrequency(color) / assessment.getSize();
			if (relativeValue > 0) {
				computeValueReplacement(StringUtils.formatAsPercentage(relativeValue), color, i);
			}
		}
	}

	/**
	 * Computes the replacement strings for single value metrics (denoted as metrics which have only one value) and
	 * replaces the placeholders for the value color and value with the value colored in the metric's rating color.
	 */
	private void computeSingleValueReplacements(MetricAssessment metricAssessment) {
		String metricStringValue;
		switch (metricAssessment.getType()) {
		case NUMERIC:
			if (metricAssessment.getProperties().contains(EMetricProperty.RATIO_METRIC)) {
				// Ratio metrics store a Double fraction, which is shown as a percentage rather
				// than as the raw formatted text.
				metricStringValue = StringUtils.formatAsPercentage((Double) metricAssessment.getValue());
			} else {
				metricStringValue = metricAssessment.getFormattedTextValue();
			}
			break;
		case TIMESTAMP:
			// Timestamp values are Long millisecond values formatted as a UI date string.
			metricStringValue = DateUtils.getUiFormattedDateString((Long) metricAssessment.getValue());
			break;
		default:
			metricStringValue = metricAssessment.getFormattedTextValue();
		}
		// Single values always use index 0, so they fill the same slot as the first color of a
		// multi-value badge.
		computeValueReplacement(metricStringValue, metricAssessment.getRating(), 0);
	}

	/**
	 * Puts the replacement strings for the metrics value and color in the respective maps.
	 */
	private void computeValueReplacement(String metricStringValue, ETrafficLightColor color, Integer index) {
		putReplacement(ESvgTemplatePlaceholder.METRIC_VALUE_COLOR, index.toString(), color.getHexValue());
		putReplacement(ESvgTemplatePlaceholder.METRIC_VALUE, index.toString(), metricStringValue);
	}

	/**
	 * Puts a replacement for the given placeholder and replacement value with the index "".
	 */
	private void putReplacement(ESvgTemplatePlaceholder placeholder, String replacement) {
		putReplacement(placeholder, "", replacement);
	}

	/**
	 * Puts a replacement for the given placeholder and replacement value with the index suffix to decide which values
	 * and colors to show.
	 */
	private void putReplacement(ESvgTemplatePlaceholder placeholder, String suffix, String replacement) {
		// The parameter name and suffix together form the template key, for example "value_" plus
		// "2" gives "value_2"; the name placeholder uses an empty suffix, so its key is just
		// "name".
		putReplacement(placeholder.svgParameterName + suffix, replacement);
	}

	/**
	 * Adds the name of the metric and its value to the badge.
	 */
	@Override
	protected void addReplacements(MetricAssessment metricAssessment) {
		putReplacement(ESvgTemplatePlaceholder.METRIC_NAME, metricAssessment.getMetricName());

		if (metricAssessment.getType().equals(EMetricValueType.ASSESSMENT)) {
			computeMultiValueReplacements(metricAssessment);
		} else {
			computeSingleValueReplacements(metricAssessment);
		}
	}

	@Override
	protected String getTemplateName() {
		return METRIC_BADGE_TEMPLATE_NAME;
	}

	/**
	 * The Placeholders which can be replaces by values in the SVG file.
	 */
	private enum ESvgTemplatePlaceholder {

		/**
		 * The name of the metric.
		 */
		METRIC_NAME("name"),

		/**
		 * The value of the metric.
		 */
		METRIC_VALUE("value_"),

		/**
		 * The color for the metric value area (in hex code).
		 */
		METRIC_VALUE_COLOR("color_");

		/**
		 * The name of the parameter as it is defined in the SVG for replacement.
		 */
		private final String svgParameterName;

		ESvgTemplatePlaceholder(String svgParameterName) {
			this.svgParameterName = svgParameterName;
		}

	}

}

/*
 * Wraps an optional assessment so its display text is the formatted color distribution. A missing
 * value returns the caller's fallback text, and an assessment of size zero is displayed as the
 * shared green assessment instead.
 */
package org.solmerio.engine.index.resource.metrics.values;

import java.util.Optional;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Wraps assessments to make their display text consistent.
 */
public class AssessmentMetricValue extends MetricValueBase<Assessment> {

	/** An assessment without findings. */
	private static final Assessment GREEN_EMPTY_ASSESSMENT = new Assessment(ETrafficLightColor.GREEN);

	/** Constructor. */
	public AssessmentMetricValue(MetricDirectorySchemaEntry schemaEntry, Optional<Assessment> value) {
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.ASSESSMENT;
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (!isValuePresent()) {
			return textForNullValue;
		}

		Assessment assessment = getRaw();
		// For size zero, the shared green assessment is shown rather than the empty one.
		if (assessment.getSize() == 0) {
			assessment = GREEN_EMPTY_ASSESSMENT;
		}
		return assessment.toFormattedColorDistributionString();
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText() {
		// Unlike the base class's empty-string default, a missing value displays as a new empty
		// assessment's distribution text.
		return toDisplayText(new Assessment().toFormattedColorDistributionString());
	}
}

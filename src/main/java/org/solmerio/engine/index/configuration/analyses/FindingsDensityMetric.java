package org.solmerio.engine.index.configuration.analyses;

import java.util.Locale;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Findings density metric, derived from a findings count metric.
 */
public class FindingsDensityMetric extends FindingsMetricBase {

	/** The number of lines of code that this density is relative to */
	private static final int FINDINGS_DENSITY = 1000;

	/**
	 * The number of lines of code that this density is relative to as a string
	 * with separator.
	 */
	protected static final String FINDINGS_DENSITY_STRING = String
			.format(Locale.US, "%,d", FINDINGS_DENSITY);

	/** Base name. */
	public static final String BASE_NAME = "Findings Density";

	/** Base description prefix */
	private static final String DESCRIPTION_PREFIX = "The number of%s findings";

	/** Base description. */
	protected static final String BASE_DESCRIPTION = DESCRIPTION_PREFIX + " per "
			+ FINDINGS_DENSITY_STRING + " lines of code";

	/** Base description for raw metric. */
	private static final String RAW_BASE_DESCRIPTION = DESCRIPTION_PREFIX
			+ " per line of code";

	/** Suffix for raw metric ID. */
	protected static final String RAW_SUFFIX = "-raw";

	/** ID of the raw part of the metric */
	protected String rawId;

	/** Name of the raw part of the metric */
	protected String rawName;

	/** Description of the raw part of the metric */
	protected String rawDescription;

	/** Base metric. */
	private final FindingsCountMetric baseMetric;

	/** Constructor. */
	public FindingsDensityMetric(FindingsCountMetric referenceMetric,
			ETrafficLightColor color) {
		// The density divides the count by loc, so the two must describe findings of the same
		// color.
		CCSMAssert.isTrue(referenceMetric.color == color,
				"Findings density must have the same color as reference metric");
		this.baseMetric = referenceMetric;
		this.color = color;

		String nameIncludingColor = BASE_NAME
				+ MetricNames.getColorString(color, "-", "");
		id = generateIdFromName(nameIncludingColor);
		rawId = id + RAW_SUFFIX;

		String colorInParens = MetricNames.getColorString(color, " (", ")",
				true);
		name = BASE_NAME + colorInParens;
		rawName = "Raw " + BASE_NAME + colorInParens;

		String colorWithSpace = MetricNames.getColorString(color, " ", "");
		description = String.format(BASE_DESCRIPTION, colorWithSpace);
		rawDescription = String.format(RAW_BASE_DESCRIPTION, colorWithSpace);
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The raw value is count/loc and is hidden. For example, 5 findings over 2,000 loc gives
		// 0.0025. Aggregation is null because a ratio cannot be summed.
		schema.addMetric(getRawId(), schema.createDivisionMetricSource(baseMetric.getId(), "loc"),
				getRawName(), getRawDescription(), EMetricValueType.NUMERIC, null,
				EMetricProperty.HIDDEN);
		// The visible metric scales the raw ratio by 1000, so 0.0025 becomes 2.5 findings per
		// 1,000 lines. The raw metric must be registered first, since this source refers to its
		// id.
		schema.addMetric(getId(),
				schema.createNormalizationMetricSource(getRawId(), FINDINGS_DENSITY),
				getName(), getDescription(), EMetricValueType.NUMERIC, null);
	}

	/** Returns the identifier of the raw metric. */
	protected String getRawId() {
		return rawId;
	}

	/** Returns the name of the raw metric. */
	protected String getRawName() {
		return rawName;
	}

	/** Returns the description of the raw metric. */
	protected String getRawDescription() {
		return rawDescription;
	}
}

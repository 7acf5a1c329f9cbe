package org.solmerio.engine.index.configuration.instance;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A base class for a single metric threshold. It contains the same information
 * as a {@link MetricThresholdLevel}, but the warning and error thresholds for
 * this threshold are explicitly defined. Hence, the {@link MetricThresholdLevel}
 * acts like a default value while this class contains the
 * values of the metric threshold customised for this project. The default
 * values can be individually overridden in a project. Exemplary
 * values are the warning and error threshold.
 */
public class MetricThresholdBase extends NamedConfigurableObjectBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** A separator for building a path */
	private static final String PATH_SEPARATOR = "/";

	/**
	 * The custom name to be shown in all UI labels.
	 */
	private String customName;

	/**
	 * If the metric value is larger or equal to this value, a yellow warning is
	 * displayed. Can be {@code null}, which means no value is set.
	 */
	private Double thresholdYellow;

	/**
	 * If the metric value is larger or equal to this value, a red warning is
	 * displayed. Can be {@code null}, which means no value is set.
	 */
	private Double thresholdRed;

	/**
	 * The path to the subfolder in the repository which is used for analysis. Files
	 * which do not exist in this subfolder are not relevant for the metric schema.
	 */
	private String subPath;

	/** The source which delivers the metric. */
	private EMetricSchemaSource metricSchemaSource = EMetricSchemaSource.CODE_METRICS;

	/**
	 * The strategy used for metric evaluation. If none is specified, the treemap
	 * default is used instead.
	 */
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/**
	 * List of options used for threshold evaluation. May be empty
	 */
	private final Set<EThresholdEvaluationOption> evaluationOptions = EnumSet
			.noneOf(EThresholdEvaluationOption.class);

	/** Constructor */
	public MetricThresholdBase(String metricName) {
		super(metricName);
	}

	/**
	 * Constructor, copies all information from the given original threshold, but
	 * uses the given numeric thresholds instead.
	 */
	protected MetricThresholdBase(MetricThresholdBase threshold, Double thresholdYellow, Double thresholdRed) {
		this(threshold.getMetricName());
		this.customName = threshold.getCustomName();
		this.subPath = threshold.getSubPath();
		this.metricSchemaSource = threshold.getMetricSchemaSource();
		this.assessmentSpecification = threshold.getAssessmentSpecification();
		// Copies through getEvaluationOptions, so an original holding a null option yields a copy
		// with no options at all.
		this.evaluationOptions.addAll(threshold.getEvaluationOptions());

		// The given values replace the original's, and null here means unset.
		this.thresholdYellow = thresholdYellow;
		this.thresholdRed = thresholdRed;
	}

	/** @see #thresholdYellow */
	public void setThresholdYellow(Double thresholdYellow) {
		this.thresholdYellow = thresholdYellow;
	}

	/** @see #thresholdRed */
	public void setThresholdRed(Double thresholdRed) {
		this.thresholdRed = thresholdRed;
	}

	/**
	 * Returns whether any custom threshold has been specified for this threshold.
	 */
	public boolean isAnyThresholdSet() {
		// True if either of the two values is set; the other may still be null.
		return thresholdYellow != null || thresholdRed != null;
	}

	/** @see #subPath */
	public String getSubPath() {
		return subPath;
	}

	/** @see #subPath */
	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}

	/**
	 * Returns <code>true</code>, if and only if a sub path is not empty and not
	 * <code>null</code>.
	 */
	public boolean isSubPathUsed() {
		return !StringUtils.isEmpty(subPath);
	}

	/** @see #getMetricName() */
	@Deprecated
	@Override
	public String getName() {
		// Returns the same value as getMetricName, because the name of this object is the metric
		// name.
		return super.getName();
	}

	/**
	 * Returns the name of the metric.
	 */
	public String getMetricName() {
		return super.getName();
	}

	/** @see #customName */
	public String getCustomName() {
		return customName;
	}

	/** @see #customName */
	public void setCustomName(String customName) {
		this.customName = customName;
	}

	/**
	 * Name to use in the UI and for sorting. We use the custom name, if set, the
	 * metric name otherwise.
	 */
	public String getDisplayName() {
		// An empty custom name counts as unset. MetricThresholdConfiguration merges thresholds by
		// this display name, so changing the custom name changes how a threshold is matched
		// against its base.
		if (!StringUtils.isEmpty(getCustomName())) {
			return getCustomName();
		}
		return getMetricName();
	}

	/** @see #thresholdYellow */
	public Double getThresholdYellow() {
		return thresholdYellow;
	}

	/** @see #thresholdRed */
	public Double getThresholdRed() {
		return thresholdRed;
	}

	/**
	 * Returns whether the custom threshold for yellow is set.
	 */
	public boolean isYellowThresholdSet() {
		return thresholdYellow != null;
	}

	/**
	 * determine if threshold red is custom, or the value specified in the threshold
	 * level is used (default)
	 */
	public boolean isRedThresholdSet() {
		return thresholdRed != null;
	}

	/**
	 * Sets the metric schema source.
	 */
	public void setMetricSchemaSource(EMetricSchemaSource metricSchemaSource) {
		this.metricSchemaSource = metricSchemaSource;
	}

	/** @see #metricSchemaSource */
	public EMetricSchemaSource getMetricSchemaSource() {
		return metricSchemaSource;
	}

	/**
	 * @see #assessmentSpecification
	 */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/**
	 * @see #assessmentSpecification
	 */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/**
	 * @see #evaluationOptions
	 */
	public Set<EThresholdEvaluationOption> getEvaluationOptions() {
		// A single null element makes the whole result empty. That result is a new set, so
		// additions to it are lost. Otherwise the backing set itself is returned, and changes to
		// it apply to this threshold.
		if (evaluationOptions.contains(null)) {
			// deal with null values (e.g. not contained in this version)
			return EnumSet.noneOf(EThresholdEvaluationOption.class);
		}

		return evaluationOptions;
	}

	/**
	 * @see #evaluationOptions
	 */
	public void setEvaluationOption(EThresholdEvaluationOption evaluationOption) {
		this.evaluationOptions.add(evaluationOption);
	}

	/**
	 * Validates that all settings are basically correct.
	 */
	public void validate() throws MetricThresholdConfigurationException {
		if (assessmentSpecification == null) {
			throw new MetricThresholdConfigurationException("Assessment specification is not set");
		}
		// For example, NON_CODE_METRICS with sub path "src" fails here, while CODE_METRICS accepts
		// any sub path.
		if (!metricSchemaSource.isSubPathValid(subPath)) {
			throw new MetricThresholdConfigurationException("Invalid sub path for threshold with metric from source "
					+ metricSchemaSource + ". Sub path is: " + subPath);
		}
	}

	/**
	 * This method is called after the configuration is loaded from its persistent
	 * representation in order to adjust deprecated values that are still part of
	 * the in-memory representation.
	 */
	public void adjustValues() {
		ensureCorrectSubPath();
	}

	/**
	 * Make sure subPath always only uses / as separator
	 */
	private void ensureCorrectSubPath() {
		if (isSubPathUsed()) {
			// For example, "a\b\c" becomes "a/b/c". Null and empty sub paths are left unchanged.
			subPath = subPath.replace("\\", PATH_SEPARATOR);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "MetricThresholdBase [displayName=" + getDisplayName() + ", metricName=" + getMetricName()
				+ ", customName=" + customName + "]";
	}
}

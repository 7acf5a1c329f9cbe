package org.solmerio.engine.index.configuration.instance;

/**
 * A single metric threshold specific to a project (or inherited from another
 * configuration). It contains the same information as a
 * {@link MetricThresholdLevel}, but the warning and error thresholds for this
 * threshold are explicitly defined. Hence, the {@link MetricThresholdLevel}
 * acts like a default value while this class contains the
 * values of the metric threshold customised for this project. The default
 * values can be individually overridden in a project. Exemplary
 * values are the warning and error threshold.
 */
public class MetricThreshold extends MetricThresholdBase {
	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Constant which can be used to insert a new metric threshold at the beginning
	 * of the threshold group.
	 */
	static final String INSERT_AT_BEGINNING_KEY = "##FIRST##";

	/**
	 * Name of the base configuration from which the threshold is inherited. Only
	 * set if isInherited is true. Thresholds specified in the current project do
	 * not have a name set, but still can be inherited from a parent configuration.
	 */
	private String inheritedFromConfiguration;

	/**
	 * Flag indicating, wheter the threshold is inherited from the given
	 * inheritedFromConfiguration
	 */
	private boolean isInherited;

	/**
	 * Threshold display name of an preceding threshold, after which this threshold
	 * should be inserted. This used, to re-order thresholds originating in a base
	 * project, by specifying transient hints about the base project where to
	 * reorder the threshold in the child project. May be null, in which case no
	 * reordering should be applied.
	 */
	private String precedingThresholdDisplayName;

	/** Constructor */
	public MetricThreshold(String metricName) {
		super(metricName);
	}

	/** @see #isInherited */
	public boolean isInherited() {
		return isInherited;
	}

	/** @see #inheritedFromConfiguration */
	public String getSpecifiedInBaseConfiguration() {
		// Null unless setInheritedFrom has been called since this object was created or
		// deserialized.
		return inheritedFromConfiguration;
	}

	/**
	 * Adjusts the values of the threshold within this project, by inheriting them
	 * from the specified parent configuration. The parent configuration is only in
	 * effect in case it has not been persisted yet, but only serves as a reference
	 * during the current editing session.
	 */
	public void setInheritedFrom(MetricThresholdConfiguration baseConfiguration) {
		// The base configuration must not be null. Both fields are set only here and cleared again
		// only in readResolve.
		inheritedFromConfiguration = baseConfiguration.getName();
		isInherited = true;
	}

	/**
	 * Set display name of a preceding threshold, after which this threshold should
	 * be inserted.
	 */
	void setPrecedingThresholdDisplayName(String precedingThresholdDisplayName) {
		// Package-private, so only classes in this package can set the ordering hint.
		this.precedingThresholdDisplayName = precedingThresholdDisplayName;
	}

	/** Get display name of the threshold after which this threshold should be inserted */
	public String getPrecedingThresholdDisplayName() {
		return precedingThresholdDisplayName;
	}

	/** Read resolve: Reverse the effect of setInheritedFrom */
	private Object readResolve() {
		// Inheritance marks are dropped on deserialization, so a loaded threshold reports itself
		// as not inherited until merging in MetricThresholdConfiguration marks it again. The
		// preceding display name hint is kept.
		inheritedFromConfiguration = null;
		isInherited = false;
		return this;
	}

}

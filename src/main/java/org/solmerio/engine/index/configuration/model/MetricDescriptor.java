package org.solmerio.engine.index.configuration.model;

import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/** A metric computed by a configuration, which may be enabled or disabled. */
public class MetricDescriptor extends ConfigurationItemBase {

	/** Whether the metric is computed. */
	private boolean metricEnabled;

	/** Constructor for a metric that is enabled by default. */
	public MetricDescriptor(String name, String description) {
		// Delegates with enabledByDefault set to true.
		this(name, description, true);
	}

	/** Constructor. */
	public MetricDescriptor(String name, String description, boolean enabledByDefault) {
		super(name, description, EConfigVisibility.DEFAULT);
		this.metricEnabled = enabledByDefault;
	}

	/** Returns whether the metric is computed. */
	public boolean isMetricEnabled() {
		return metricEnabled;
	}

	/** Metrics do not depend on a tool. */
	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// Always true, so a metric is never dropped for lack of a tool.
		return true;
	}

	/** Sets whether the metric is enabled ("true" or "false"). */
	@Override
	public void setValue(String value) throws ProjectConfigurationException {
		// If parsing throws, the assignment does not happen and the previous state stays.
		metricEnabled = BooleanOptionDescriptor.parseBoolean(value, getName());
	}
}

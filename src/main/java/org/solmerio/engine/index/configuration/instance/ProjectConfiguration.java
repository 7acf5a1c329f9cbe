package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A project configuration.
 */
public class ProjectConfiguration implements Serializable {

	/**
	 * Changing the serialized fields without changing this value can break reading instances
	 * serialized before the change.
	 */
	private static final long serialVersionUID = 1L;

	/** The project name. */
	private String name;

	/** The project id. */
	private final String id;

	/** The project alias. */
	private String alias;

	/** The name of the analysis profile. */
	private String profile;

	/** The embedded analysis profile. */
	private AnalysisProfile embeddedProfile;

	/** The metric threshold configuration for this project */
	private MetricThresholdConfiguration metricThresholdConfiguration;

	/** List of connectors. */
	private final List<ConnectorConfiguration> connectors = new ArrayList<>();

	/** Constructor. */
	public ProjectConfiguration(String name, String id, String profile) {
		this.name = name;
		// The id is final and fixed here, while name, alias and profile name can be changed later
		// through their setters.
		this.id = id;
		this.profile = profile;
	}

	/** The project name. */
	public String getName() {
		return name;
	}

	/** The project name. */
	public void setName(String name) {
		this.name = name;
	}

	/** The project alias. */
	public String getAlias() {
		return alias;
	}

	/** The project alias. */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** The project id. */
	public String getId() {
		return id;
	}

	/** Returns the name of the analysis profile. */
	public String getAnalysisProfileName() {
		return profile;
	}

	/** Sets the name of the analysis profile. */
	public void setAnalysisProfileName(String profile) {
		this.profile = profile;
	}

	/** Returns the embedded analysis profile. */
	public AnalysisProfile getEmbeddedProfile() {
		return embeddedProfile;
	}

	/** Sets the embedded analysis profile. */
	public void setEmbeddedProfile(AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	/** Returns the list of connectors. */
	public UnmodifiableList<ConnectorConfiguration> getConnectors() {
		// Returns a read-only view of the connector list, so callers cannot add or remove
		// connectors through it.
		return CollectionUtils.asUnmodifiable(connectors);
	}

	/** Returns the first connector whose type equals the given name, if any. */
	public Optional<ConnectorConfiguration> getConnectorByName(String connectorName) {
		// Matches on the connector type, not on a separate name. If several connectors share a
		// type, the first one in list order wins. A null argument finds nothing, but a connector
		// with a null type throws.
		return getConnectors().stream().filter(config -> config.getType().equals(connectorName)).findFirst();
	}

	/** Returns the metric threshold configuration */
	public MetricThresholdConfiguration getMetricThresholdConfiguration() {
		return metricThresholdConfiguration;
	}

	/** Sets the metric threshold configuration */
	public void setMetricThresholdConfiguration(MetricThresholdConfiguration metricThresholdConfiguration) {
		this.metricThresholdConfiguration = metricThresholdConfiguration;
	}
}

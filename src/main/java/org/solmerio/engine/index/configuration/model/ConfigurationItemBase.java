package org.solmerio.engine.index.configuration.model;

import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

/**
 * Base class of the items of a configuration that can be set in analysis
 * profiles: options, metrics and findings.
 */
public abstract class ConfigurationItemBase {

	/** The name. */
	private final String name;

	/** The description. */
	private final String description;

	/** The visibility in the UI. */
	private final EConfigVisibility visibility;

	/** The configuration this item belongs to. */
	@XStreamOmitField
	private transient ConfigurationBase configuration;

	/** Constructor. */
	protected ConfigurationItemBase(String name, String description, EConfigVisibility visibility) {
		this.name = name;
		this.description = description;
		this.visibility = visibility;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the visibility in the UI. */
	public EConfigVisibility getVisibility() {
		return visibility;
	}

	/** Returns the configuration this item belongs to (null before it was added to one). */
	public ConfigurationBase getConfiguration() {
		return configuration;
	}

	/** Sets the configuration this item belongs to. */
	/* package */ void setConfiguration(ConfigurationBase configuration) {
		// Package-private, so only this package links items to configurations. The link is neither
		// serialized nor stored by XStream, so it is null after loading until set again.
		this.configuration = configuration;
	}

	/** Returns whether the tool needed for this item is among the given tools. */
	public abstract boolean requiredToolPresent(Set<EAnalysisTool> tools);

	/** Sets the value from its string representation. */
	public abstract void setValue(String value) throws ProjectConfigurationException;
}

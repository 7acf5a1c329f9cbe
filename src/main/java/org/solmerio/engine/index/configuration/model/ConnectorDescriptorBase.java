package org.solmerio.engine.index.configuration.model;

import java.util.Collection;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of connectors (repositories, issue trackers, review tools). The
 * options of a connector are its exposed fields; its name identifies the
 * connector type in project configurations.
 */
public abstract class ConnectorDescriptorBase extends ConfigurationBase {

	/** The name (connector type). */
	private final String name;

	/** The kind of connector. */
	private final EConnectorType connectorType;

	/** The URL of the connected product (may be null). */
	private final String url;

	/** The description. */
	private final String description;

	/** The project the connector is used in (may be null). */
	private String projectId;

	/** Constructor. */
	protected ConnectorDescriptorBase(String name, EConnectorType connectorType, String url, String description) {
		// Only projectId can change after construction. Name, type, URL and description stay
		// fixed.
		this.name = name;
		this.connectorType = connectorType;
		this.url = url;
		this.description = description;
	}

	/** Returns the name (connector type). */
	public String getName() {
		return name;
	}

	/** Returns the kind of connector. */
	public EConnectorType getConnectorType() {
		return connectorType;
	}

	/** Returns the URL of the connected product (may be null). */
	public String getUrl() {
		return url;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the project the connector is used in (may be null). */
	public String getProjectId() {
		return projectId;
	}

	/** Sets the project the connector is used in. */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/** Returns the option with the given name (null if unknown). */
	public ConfigOptionDescriptorBase getOptionByName(String optionName) {
		// Linear search with exact, case-sensitive matching; the first option with the name wins.
		for (ConfigOptionDescriptorBase option : getOptions()) {
			if (option.getName().equals(optionName)) {
				return option;
			}
		}
		return null;
	}

	/** Returns a description of where the connector is configured, used in error messages. */
	protected String getErrorLocation() {
		// All check methods put this in their messages. Subclasses can override it to name a more
		// precise location.
		return name;
	}

	/** Throws an exception if the given value is null or empty. */
	protected void checkNotEmpty(String value, String caption) throws ProjectConfigurationException {
		if (StringUtils.isEmpty(value)) {
			throw new ProjectConfigurationException(caption + " may not be empty in connector " + getErrorLocation());
		}
	}

	/** Throws an exception if the given collection is null or empty. */
	protected void checkNotEmpty(Collection<?> values, String caption) throws ProjectConfigurationException {
		// Null and empty both fail. A collection holding only null elements passes.
		if (values == null || values.isEmpty()) {
			throw new ProjectConfigurationException(caption + " may not be empty in connector " + getErrorLocation());
		}
	}

	/** Throws an exception if the given value is negative. */
	protected void checkNonNegative(int value, String caption) throws ProjectConfigurationException {
		// Zero is allowed. The message includes the value, e.g. "Port may not be negative in
		// connector X: -1".
		if (value < 0) {
			throw new ProjectConfigurationException(
					caption + " may not be negative in connector " + getErrorLocation() + ": " + value);
		}
	}

	/** Validates the connector settings (e.g. whether the server can be reached). */
	public abstract void validate() throws ConnectorValidationException;

	/** Stores data needed by the connector in the storage of the (already created) project. */
	public abstract void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException;
}

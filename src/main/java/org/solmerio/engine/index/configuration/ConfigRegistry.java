package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Registry of the analysis contributors and connector types provided by the
 * bundles. Creates the {@link ConfigurationTemplate}s and connector
 * descriptors used to configure projects.
 */
public class ConfigRegistry {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(ConfigRegistry.class);

	/** The singleton instance. */
	private static final ConfigRegistry INSTANCE = new ConfigRegistry();

	/** The contributors in registration order. */
	private final List<IAnalysisContributor> contributors = new ArrayList<>();

	/** The connector descriptor classes by connector name (type). */
	private final Map<String, Class<? extends ConnectorDescriptorBase>> connectorClasses = new LinkedHashMap<>();

	/** Returns the singleton instance. */
	public static ConfigRegistry getInstance() {
		return INSTANCE;
	}

	/** Adds an analysis contributor. */
	public synchronized void addContributor(IAnalysisContributor contributor) {
		contributors.add(contributor);
	}

	/**
	 * Adds a connector type. The class needs a public no-argument constructor;
	 * the type is known by the name of its descriptor.
	 */
	public synchronized void addConnectorDescriptor(Class<? extends ConnectorDescriptorBase> descriptorClass) {
		try {
			// The descriptor is instantiated only to read its name. A later class with the same
			// name replaces the earlier one.
			connectorClasses.put(instantiate(descriptorClass).getName(), descriptorClass);
		} catch (ProjectConfigurationException e) {
			// A class that fails is logged and left out, and the exception is not passed to the
			// caller.
			LOGGER.error("Could not register connector " + descriptorClass.getName(), e);
		}
	}

	/** Creates a new descriptor for the connector type (null if the type is unknown). */
	public synchronized ConnectorDescriptorBase createConnectorDescriptor(String type)
			throws ProjectConfigurationException {
		Class<? extends ConnectorDescriptorBase> descriptorClass = connectorClasses.get(type);
		if (descriptorClass == null) {
			return null;
		}
		// Each call returns a new instance; no descriptor is shared between callers.
		return instantiate(descriptorClass);
	}

	/** Creates a new descriptor of every registered connector type. */
	public synchronized List<ConnectorDescriptorBase> createAllDescriptors() {
		List<ConnectorDescriptorBase> result = new ArrayList<>();
		for (Class<? extends ConnectorDescriptorBase> descriptorClass : connectorClasses.values()) {
			try {
				result.add(instantiate(descriptorClass));
			} catch (ProjectConfigurationException e) {
				// One broken type does not keep the others from being returned.
				LOGGER.error("Could not create connector " + descriptorClass.getName(), e);
			}
		}
		return result;
	}

	/** Instantiates a connector descriptor. */
	private static ConnectorDescriptorBase instantiate(Class<? extends ConnectorDescriptorBase> descriptorClass)
			throws ProjectConfigurationException {
		try {
			// getConstructor finds only public constructors, so a non-public no-argument
			// constructor fails here as well.
			return descriptorClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ProjectConfigurationException(
					"Could not create connector descriptor " + descriptorClass.getName(), e);
		}
	}

	/** Creates the template of all configurations contributed for the given languages and tools. */
	public ConfigurationTemplate createConfigurationTemplate(Set<ELanguage> languages, Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		List<IAnalysisContributor> currentContributors;
		// Contributors run outside the lock on a snapshot. Contributors added meanwhile are not
		// asked for this template.
		synchronized (this) {
			currentContributors = new ArrayList<>(contributors);
		}
		ConfigurationTemplate template = new ConfigurationTemplate();
		for (IAnalysisContributor contributor : currentContributors) {
			contributor.contributeToTemplate(template, languages, tools);
		}
		return template;
	}
}

package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;

/**
 * All configurations, analysis groups, global options and quality indicators
 * available for a set of languages and tools. Analysis profiles select and
 * parametrize its items; the template determines which configurations are
 * executed for a project.
 */
public class ConfigurationTemplate {

	/** The configurations known to the template, in registration order. */
	private final List<AnalysisConfigurationBase> configurations = new ArrayList<>();

	/** The analysis groups by name. */
	private final Map<String, AnalysisGroupDescriptor> analysisGroups = new LinkedHashMap<>();

	/** The global options by name. */
	private final Map<String, ConfigOptionDescriptorBase> globalOptions = new LinkedHashMap<>();

	/** The quality indicators by name. */
	private final Map<String, QualityIndicatorTemplate> qualityIndicators = new LinkedHashMap<>();

	/** Registers a configuration (ignored if already known). */
	public void registerConfiguration(AnalysisConfigurationBase configuration) {
		// Configurations are compared by identity, so another instance of the same class is added
		// as a separate configuration.
		for (AnalysisConfigurationBase known : configurations) {
			if (known == configuration) {
				return;
			}
		}
		configurations.add(configuration);
	}

	/** Registers the configuration of the item if it is an analysis configuration. */
	private void registerConfigurationOf(ConfigurationItemBase item) {
		ConfigurationBase configuration = item.getConfiguration();
		if (configuration instanceof AnalysisConfigurationBase) {
			registerConfiguration((AnalysisConfigurationBase) configuration);
		}
	}

	/**
	 * Registers an analysis group and the configurations of its items. Groups
	 * are identified by name; registering another group with the same name
	 * fails.
	 */
	public void registerAnalysisGroup(AnalysisGroupDescriptor group) {
		AnalysisGroupDescriptor existing = analysisGroups.get(group.getName());
		// Registering the same instance again is allowed; its items' configurations are then
		// registered again and ignored as duplicates.
		CCSMAssert.isTrue(existing == null || existing == group, "Duplicate analysis group " + group.getName());
		analysisGroups.put(group.getName(), group);
		group.setRegistered();
		for (ConfigurationItemBase item : group.getConfigurationItems()) {
			registerConfigurationOf(item);
		}
	}

	/** Returns the analysis group with the given name (or null). */
	public AnalysisGroupDescriptor getAnalysisGroup(String name) {
		return analysisGroups.get(name);
	}

	/** Returns the analysis groups in registration order. */
	public List<AnalysisGroupDescriptor> getAnalysisGroups() {
		return new ArrayList<>(analysisGroups.values());
	}

	/** Registers an option that is set on the analysis profile level (and its configuration). */
	public void registerGlobalOption(ConfigOptionDescriptorBase option) {
		globalOptions.put(option.getName(), option);
		// The option's configuration is registered too, so its options are also searched by
		// getQualityIndicatorOption.
		registerConfigurationOf(option);
	}

	/** Returns the global option with the given name (or null). */
	public ConfigOptionDescriptorBase getGlobalOption(String name) {
		return globalOptions.get(name);
	}

	/** Returns the global options in registration order. */
	public List<ConfigOptionDescriptorBase> getGlobalOptions() {
		return new ArrayList<>(globalOptions.values());
	}

	/**
	 * Returns the option with the given name of any configuration of the
	 * template (or null). Such options may be set per quality indicator.
	 */
	public ConfigOptionDescriptorBase getQualityIndicatorOption(String name) {
		for (AnalysisConfigurationBase configuration : configurations) {
			for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
				// The first match in registration order wins when several configurations share an
				// option name.
				if (option.getName().equals(name)) {
					return option;
				}
			}
		}
		return null;
	}

	/** Registers a quality indicator; its name must not be in use. */
	public void registerQualityIndicatorTemplate(QualityIndicatorTemplate qualityIndicator) {
		// Unlike getOrCreateQualityIndicatorTemplate, this fails for any existing name, even for
		// the same instance.
		CCSMAssert.isFalse(qualityIndicators.containsKey(qualityIndicator.getName()),
				"Duplicate quality indicator " + qualityIndicator.getName());
		qualityIndicators.put(qualityIndicator.getName(), qualityIndicator);
	}

	/** Returns the quality indicator with the given name, creating and registering it if needed. */
	public QualityIndicatorTemplate getOrCreateQualityIndicatorTemplate(String name) {
		// A missing template is created through the constructor taking the name.
		return qualityIndicators.computeIfAbsent(name, QualityIndicatorTemplate::new);
	}

	/** Returns the quality indicator with the given name (or null). */
	public QualityIndicatorTemplate getQualityIndicator(String name) {
		return qualityIndicators.get(name);
	}

	/** Returns the quality indicators in registration order. */
	public List<QualityIndicatorTemplate> getQualityIndicators() {
		return new ArrayList<>(qualityIndicators.values());
	}

	/**
	 * Returns the configurations to execute for the given selection: all core
	 * configurations, the selected ones and (transitively) the configurations
	 * they require. Required configurations come before the ones requiring
	 * them; required configurations unknown to the template are created.
	 */
	public List<AnalysisConfigurationBase> getExecutedConfigurations(
			Set<AnalysisConfigurationBase> selectedConfigurations) throws ProjectConfigurationException {
		List<AnalysisConfigurationBase> roots = new ArrayList<>();
		Set<AnalysisConfigurationBase> rootSet = new IdentityHashSet<>();
		// Template configurations come first, in registration order. Selected ones unknown to the
		// template follow in the set's iteration order.
		for (AnalysisConfigurationBase configuration : configurations) {
			if ((configuration.isCoreConfiguration() || selectedConfigurations.contains(configuration))
					&& rootSet.add(configuration)) {
				roots.add(configuration);
			}
		}
		for (AnalysisConfigurationBase configuration : selectedConfigurations) {
			// Selected configurations that are not registered in the template are still executed.
			if (rootSet.add(configuration)) {
				roots.add(configuration);
			}
		}

		List<AnalysisConfigurationBase> result = new ArrayList<>();
		Set<AnalysisConfigurationBase> visited = new IdentityHashSet<>();
		// visited is shared across all roots, so a configuration required by several appears once,
		// at its first position.
		for (AnalysisConfigurationBase configuration : roots) {
			addWithRequiredConfigurations(configuration, visited, result);
		}
		return result;
	}

	/** Adds the required configurations (depth first) and then the configuration itself. */
	private void addWithRequiredConfigurations(AnalysisConfigurationBase configuration,
			Set<AnalysisConfigurationBase> visited, List<AnalysisConfigurationBase> result)
			throws ProjectConfigurationException {
		// The configuration is marked before recursing, so a requirement cycle terminates. Within
		// a cycle, the result is then not in dependency order.
		if (!visited.add(configuration)) {
			return;
		}
		for (Class<? extends AnalysisConfigurationBase> requiredClass : configuration.getRequiredConfigurations()) {
			addWithRequiredConfigurations(getOrCreateConfiguration(requiredClass), visited, result);
		}
		result.add(configuration);
	}

	/** Returns the known configuration of exactly the given class, creating and registering it if needed. */
	private AnalysisConfigurationBase getOrCreateConfiguration(Class<? extends AnalysisConfigurationBase> type)
			throws ProjectConfigurationException {
		for (AnalysisConfigurationBase configuration : configurations) {
			// Only an exact class match counts: a subclass instance does not satisfy the
			// requirement, and the first registered match wins.
			if (configuration.getClass() == type) {
				return configuration;
			}
		}
		try {
			AnalysisConfigurationBase configuration = type.getConstructor().newInstance();
			// The created configuration joins the template and is reused by later lookups and
			// calls.
			registerConfiguration(configuration);
			return configuration;
		} catch (ReflectiveOperationException e) {
			throw new ProjectConfigurationException("Could not create required configuration " + type.getName(), e);
		}
	}
}

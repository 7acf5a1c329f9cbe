package org.solmerio.engine.index.configuration.model;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Groups analysis configurations into a logical group.
 */
public class AnalysisGroupDescriptor {

	/** The name of this group. */
	private final String name;

	/** The configuration items keyed by their name. */
	@XStreamOmitField
	private Map<String, ConfigurationItemBase> configItemsByName = new HashMap<>();

	/** The configuration items. */
	private final List<ConfigurationItemBase> configItems = new ArrayList<>();

	/** Indicates whether the group was registered at the corresponding registry. */
	private boolean registered = false;

	/** Constructor. */
	public AnalysisGroupDescriptor(String name, ConfigurationItemBase... items) {
		this.name = name;
		for (ConfigurationItemBase item : items) {
			// Constructor items go through add, so the duplicate-name check applies to them too.
			add(item);
		}
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Adds the configuration item. */
	public void add(ConfigurationItemBase item) {
		String name = item.getName();
		// Names must be unique within the group. The map serves lookup, and the list keeps
		// insertion order, so both are updated together.
		CCSMAssert.isFalse(configItemsByName.containsKey(name),
				"Duplicate config item \"" + name + "\" in analysis group \"" + getName() + "\"");
		configItemsByName.put(name, item);
		configItems.add(item);
	}

	/** Returns the configuration items. */
	public UnmodifiableList<ConfigurationItemBase> getConfigurationItems() {
		return CollectionUtils.asUnmodifiable(configItems);
	}

	/** Returns the configuration item for the given configuration item name. */
	public ConfigurationItemBase getConfigurationItem(String name) {
		return configItemsByName.get(name);
	}

	/**
	 * Returns the set of analysis configurations for this group.
	 *
	 * @param tools
	 *            The set of tools selected for the current configuration.
	 * @return The analysis configurations of all items whose required tool is
	 *         present.
	 */
	public Collection<AnalysisConfigurationBase> getReferencedConfigurations(Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// Several items may share one configuration instance, and identity comparison keeps each
		// instance once, whatever its equals says. The order of the result is not defined, since
		// it iterates a HashMap.
		Set<AnalysisConfigurationBase> configurations = new IdentityHashSet<>();
		for (ConfigurationItemBase configItem : configItemsByName.values()) {
			// Items whose required tool is not selected are skipped.
			if (configItem.requiredToolPresent(tools)) {

				ConfigurationBase configuration = configItem.getConfiguration();
				if (configuration instanceof AnalysisConfigurationBase) {
					configurations.add((AnalysisConfigurationBase) configuration);
				} else {
					// A single item with a non-analysis configuration fails the whole call.
					throw new ProjectConfigurationException("Config item returned non-analysis configuration!");
				}
			}
		}
		return configurations;
	}

	/** Indicates whether the group was already registered in the registry. */
	boolean isRegistered() {
		return registered;
	}

	/** Marks the group as registered, see {@link #isRegistered()}. */
	public void setRegistered() {
		// The flag is one-way; nothing here resets it.
		registered = true;
	}

	/** Rebuilds the lookup map after deserialization, since it is not stored. */
	private Object readResolve() {
		configItemsByName = new HashMap<>();
		for (ConfigurationItemBase item : configItems) {
			configItemsByName.put(item.getName(), item);
		}
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}
}

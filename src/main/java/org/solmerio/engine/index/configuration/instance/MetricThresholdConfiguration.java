package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A configuration containing all user defined thresholds. This configuration
 * needs to be separate from custom analysis thresholds to allow for sharing
 * threshold between multiple repositories and to allow for different threshold
 * configurations for a single repository.
 *
 * This class offers access to a metric threshold group and the metric
 * thresholds within it, specified by a list of string keys and optionates
 * on a given base configuration.
 *
 * Note that two instances of this class are equal iff they have the same name.
 *
 * All string parameters passed to public methods in this class are expected to be
 * present. I.e. for string parameters, neither {@code null} nor empty strings are
 * allowed.
 */
@SuppressWarnings("restriction")
public class MetricThresholdConfiguration extends NamedConfigurableObjectBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Name of the base configuration from which this configuration inherits the
	 * thresholds
	 */
	private String baseConfigurationName;

	/**
	 * Base configuration from which this configuration inherits the thresholds.
	 * Empty if no base configuration is set. This is not persisted, so it may be
	 * {@code null} after deserialization.
	 */
	private transient Optional<MetricThresholdConfiguration> baseConfiguration = Optional.empty();

	/** A list of metric threshold definitions. */
	private final List<MetricThresholdGroup> metricThresholdGroupList = new ArrayList<>();

	/**
	 * Constructor. This leaves the base configuration unset. Note that when calling this constructor,
	 * {@link #adjustAndValidateData()} needs to be called to ensure consistency.
	 */
	public MetricThresholdConfiguration(String name) {
		// Both the base name and the base object start unset, so hasBaseConfiguration is false
		// until one is given.
		super(name);
	}

	/**
	 * Constructor, which sets the given parent configuration as base configuration.
	 */
	public MetricThresholdConfiguration(String name, MetricThresholdConfiguration baseConfiguration) {
		this(name);
		setBaseConfiguration(baseConfiguration);
	}

	/**
	 * Constructor which sets the configurations name and groups, and creates a new
	 * configuration without base configuration.
	 */
	public MetricThresholdConfiguration(String name, List<MetricThresholdGroup> groups) {
		this(name);
		// The list is copied, but the group objects are shared with the caller.
		this.metricThresholdGroupList.addAll(groups);
	}

	/**
	 * Generates an empty {@link MetricThresholdConfiguration}, which does not have any base configuration set,
	 * and which has an empty name.
	 */
	public static MetricThresholdConfiguration createEmptyConfiguration() {
		// Equality is by name, so all configurations made here are equal to each other.
		return new MetricThresholdConfiguration("");
	}

	/** returns the base configuration name */
	public String getBaseConfigurationName() {
		return baseConfigurationName;
	}

	/**
	 * Sets a configuration name which points to the configuration that's supposed to be the base configuration
	 */
	public void setBaseConfigurationName(String baseConfigurationName) {
		this.baseConfigurationName = baseConfigurationName;
	}

	/**
	 * Sets the given configuration as new base.
	 */
	public void setBaseConfiguration(MetricThresholdConfiguration baseConfiguration) {
		this.baseConfiguration = Optional.ofNullable(baseConfiguration);
		// The name is only updated for a non-null base. Passing null clears the object but keeps
		// an earlier name, so hasBaseConfiguration stays true and later checks throw because the
		// base is not loaded.
		if (this.baseConfiguration.isPresent()) {
			this.baseConfigurationName = this.baseConfiguration.get().getName();
		}
	}

	/** @see #baseConfiguration */
	public Optional<MetricThresholdConfiguration> getBaseConfiguration() {
		if (baseConfiguration == null) {
			// transient field is not restored on deserialization
			baseConfiguration = Optional.empty();
		}
		return baseConfiguration;
	}

	/** Whether the configuration has a base configuration set */
	public boolean hasBaseConfiguration() {
		// Based on the name alone: a name whose configuration object is not loaded still counts as
		// a base.
		return !StringUtils.isEmpty(baseConfigurationName);
	}

	/**
	 * Adds a threshold group with the given name to this configuration and returns
	 * it.
	 */
	public MetricThresholdGroup addMetricThresholdGroup(String metricThresholdGroupName) {
		MetricThresholdGroup group = new MetricThresholdGroup(metricThresholdGroupName);
		metricThresholdGroupList.add(group);
		return group;
	}

	/**
	 * Adds a threshold group to this configuration.
	 */
	public void addMetricThresholdGroup(MetricThresholdGroup metricThresholdGroup) {
		metricThresholdGroupList.add(metricThresholdGroup);
	}

	/**
	 * Returns all metric threshold groups that are defined inside this configuration itself. This does not take
	 * thresholds and threshold groups into account which are inherited from other base configurations. Note that the
	 * groups returned by this method are the actual threshold groups of this configuration and not a copy - as such
	 * care must be taken a not to modify this list.
	 */
	protected List<MetricThresholdGroup> getMetricThresholdGroupsOfThisConfiguration() {
		return metricThresholdGroupList;
	}

	/**
	 * Returns the threshold groups of this configuration merged with those of all
	 * its base configurations, with order hints applied.
	 */
	public List<MetricThresholdGroup> computeTransitiveMetricThresholdGroups()
			throws MetricThresholdConfigurationException {
		if (!hasBaseConfiguration()) {
			// Without a base, this configuration's own groups are returned as unmodifiable and no
			// order hints are applied. With a base, a new list of new group objects is built.
			return CollectionUtils.asUnmodifiable(getMetricThresholdGroupsOfThisConfiguration());
		}

		List<MetricThresholdGroup> thresholdGroups = createMergedMetricThresholdGroups();
		// Hints must run after merging, since they refer to display names of thresholds that may
		// come from different configurations.
		applyOrderHints(thresholdGroups);
		return thresholdGroups;
	}

	/**
	 * Over all configurations of the current configuration hierarchy, find the combined settings, resulting a actual threshold configuration
	 * that is being applied on this
	 *
 	 * @return a configuration instance with all threshold groups of the configuration itself and of all its
	 * base configurations (if any). If this configuration has no base configuration
	 * set, the current instance is returned
	 */
	public MetricThresholdConfiguration createEvaluatedConfigurationFromBaseConfigurations()
			throws MetricThresholdConfigurationException {
		if (!hasBaseConfiguration()) {
			return this;
		}

		// Throws if any named base is not loaded, so the get below always finds a value.
		verifyBaseConfigurationsLoaded();

		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(getName());
		configuration.setBaseConfiguration(getBaseConfiguration().get());
		configuration.metricThresholdGroupList.addAll(computeTransitiveMetricThresholdGroups());
		return configuration;
	}

	/**
	 * This method merges the values of the threshold groups along the configuration
	 * hierarchy together.
	 */
	private List<MetricThresholdGroup> createMergedMetricThresholdGroups() throws MetricThresholdConfigurationException {

		// Groups are stored in different levels LinkedHashMap
		// This is needed to keep the hierarchical order of groups, in case of parallel
		// subhierarchies with subsequent groups.
		// Since we are iterating from base to the deepest child, we want to ensure the
		// most basic group always comes first.
		LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> groupNameToThresholdNameMap = collectThresholdsInHierarchy();

		List<MetricThresholdGroup> result = new ArrayList<>();
		for (Map.Entry<String, LinkedHashMap<String, MetricThreshold>> entry : groupNameToThresholdNameMap.entrySet()) {
			MetricThresholdGroup group = new MetricThresholdGroup(entry.getKey());
			group.addMetricThresholds(entry.getValue().values());
			result.add(group);
		}
		return result;
	}

	/**
	 * Applies threshold re-ordering hints to each of the given groups
	 */
	private static void applyOrderHints(List<MetricThresholdGroup> metricThresholdGroups){
		metricThresholdGroups.forEach(group -> group.reorderThresholdsBasedOnOrderHints());
	}

	/**
	 * Collects all groups and thresholds from the hierarchy, merges the thresholds
	 * defined in sub- and parent-projects, and returns the result, along with
	 * information on the source of the thresholds.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> collectThresholdsInHierarchy()
			throws MetricThresholdConfigurationException {
		LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> groupNameToThresholdNameMap = new LinkedHashMap<>();

		List<MetricThresholdConfiguration> configurationHierarchy = getConfigurationHierarchy();
		// Reversed so the root comes first and each child is processed after its base. A child's
		// threshold with the same display name then replaces the base's entry.
		Collections.reverse(configurationHierarchy);

		for (MetricThresholdConfiguration configuration : configurationHierarchy) {
			for (MetricThresholdGroup thresholdGroup : configuration.getMetricThresholdGroupsOfThisConfiguration()) {
				String groupName = thresholdGroup.getName();
				// A LinkedHashMap keeps the first position of a key, so groups first defined in a
				// base keep their place and child-only groups are appended.
				groupNameToThresholdNameMap.computeIfAbsent(groupName, name -> new LinkedHashMap<>());
				LinkedHashMap<String, MetricThreshold> thresholdNameToThreshold = groupNameToThresholdNameMap
						.get(groupName);

				for (MetricThreshold threshold : thresholdGroup.getMetricThresholdList()) {
					// Replacing an existing key keeps its position. Example: base group G holds A,
					// B and child G holds B', C; the merged G is A, B', C.
					thresholdNameToThreshold.put(threshold.getDisplayName(), threshold);
					// Compared by identity, so thresholds of this object itself are never marked
					// as inherited. Those of every base are marked, including ones a child later
					// overrides.
					if (configuration != this) {
						threshold.setInheritedFrom(configuration);
					}
				}
			}
		}
		return groupNameToThresholdNameMap;
	}

	/**
	 * Returns the base configuration, when utilizing cycle checks via a Set containing already visited configurations.
	 * Throws an exception if the base configuration has already been visited.
	 */
	private Optional<MetricThresholdConfiguration> getBaseConfigurationWithCycleCheck(
			Set<MetricThresholdConfiguration> alreadyVisitedConfigurations)
			throws MetricThresholdConfigurationException {
		if (getBaseConfiguration().isPresent()) {
			// Visited sets compare configurations by name, so any base named like a visited one is
			// reported as a loop.
			if (alreadyVisitedConfigurations.contains(getBaseConfiguration().get())) {
				throw new MetricThresholdConfigurationException(
						"Loop detected: " + getBaseConfiguration().get().getName());
			}

			alreadyVisitedConfigurations.add(getBaseConfiguration().get());
		}

		return getBaseConfiguration();
	}

	/**
	 * Gets the hierarchy of configurations that defined how their settings are in effect upon calling methods of this classes.
	 *
	 * The resulting list is ordered from this configuration to the basic configuration (without any base configuration set).
	 *
	 * If a configuration is not loaded at the point of evaluating, i.e. missing, an exception is thrown
	 * @throws MetricThresholdConfigurationException if the base configuration is not available due to missing loading
	 */
	protected List<MetricThresholdConfiguration> getConfigurationHierarchy() throws MetricThresholdConfigurationException {
		// Done first so every base in the walk below is loaded. It also throws on loops, so the
		// walk ends.
		verifyBaseConfigurationsLoaded();

		List<MetricThresholdConfiguration> configurationHierarchy = new ArrayList<>();
		// set of already visited configurations, used for cyclic check
		Set<MetricThresholdConfiguration> alreadyVisitedConfigurations = new HashSet<>();

		// The result lists this configuration first and the root last; callers that need
		// base-first order reverse it.
		Optional<MetricThresholdConfiguration> currentConfiguration = Optional.of(this);
		// Check for no base configuration - i.e. project without base project
		while (currentConfiguration.isPresent()) {
			// Add current configuration to hierarchy
			configurationHierarchy.add(currentConfiguration.get());

			// Get base for next configuration
			currentConfiguration = currentConfiguration.get()
					.getBaseConfigurationWithCycleCheck(alreadyVisitedConfigurations);
		}
		return configurationHierarchy;
	}

	/**
	 * Finds a metric threshold with the given keys inside this configuration. If none is
	 * found, the base threshold hierarchy is further searched recursively. This
	 * applies a deep search along the configuration hierarchy and descends into the
	 * base configurations from this threshold group.
	 *
	 * @return the first threshold found, or {@link Optional#empty()} if none is
	 *         found.
	 */
	public Optional<MetricThreshold> findThreshold(MetricThresholdIdentifier identifier)
			throws MetricThresholdConfigurationException {
		return findThreshold(identifier.getGroupName(), identifier.getThresholdDisplayName());
	}

	/**
	 * Finds a metric threshold with the given keys inside this configuration. If none is
	 * found, the base threshold hierarchy is further searched recursively. This
	 * applies a deep search along the configuration hierarchy and descends into the
	 * base configurations from this threshold group.
	 *
	 * @return the first threshold found, or {@link Optional#empty()} if none is
	 *         found.
	 */
	public Optional<MetricThreshold> findThreshold(String thresholdGroupName, String thresholdDisplayName)
			throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded();
		return findThreshold(thresholdGroupName, thresholdDisplayName, new HashSet<MetricThresholdConfiguration>());
	}

	/**
	 * Finds a metric threshold with the given keys inside this configuration. Does the same as the public
	 * {@link #findThreshold(String, String)} but also allows for a cycle check with the parameter of already
	 * visited configurations
	 */
	private Optional<MetricThreshold> findThreshold(String thresholdGroupName, String thresholdDisplayName,
			Set<MetricThresholdConfiguration> alreadyVisited) throws MetricThresholdConfigurationException {
		Optional<MetricThreshold> threshold = findThresholdInThisConfiguration(thresholdGroupName, thresholdDisplayName);

		// The nearest configuration wins: a base is searched only when this one has no match.
		// Order hints and inheritance marks are not applied here.
		if (!threshold.isPresent() && getBaseConfiguration().isPresent()) {
			// The get cannot fail since a base is present; a revisited base throws instead of
			// recursing forever.
			return getBaseConfigurationWithCycleCheck(alreadyVisited).get().findThreshold(thresholdGroupName,
					thresholdDisplayName, alreadyVisited);
		}

		return threshold;
	}

	/**
	 * Finds a group with the given name in the current configuration (excludes the
	 * searching in the base configuration).
	 */
	private Optional<MetricThresholdGroup> findGroupInThisConfiguration(String groupName) {
		CCSMAssert.isNotNull(groupName);
		// If several groups share the name, only the first is searched.
		return metricThresholdGroupList.stream().filter(group -> group.getName().equals(groupName)).findFirst();
	}

	/**
	 * Finds a threshold with the given group name and display name in the current configuration (excludes the
	 * searching in the base configuraion).
	 */
	protected Optional<MetricThreshold> findThresholdInThisConfiguration(String thresholdGroupName,
			String thresholdDisplayName) {
		Optional<MetricThresholdGroup> metricThresholdGroup = findGroupInThisConfiguration(thresholdGroupName);
		if (metricThresholdGroup.isPresent()) {
			return metricThresholdGroup.get().findThresholdByDisplayName(thresholdDisplayName);
		}

		return Optional.empty();
	}

	/**
	 * @see #adjustData()
	 * @see #validateData()
	 */
	public void adjustAndValidateData() throws MetricThresholdConfigurationException {
		// Adjusting first lets validation check the adjusted values.
		adjustData();
		validateData();
	}

	/**
	 * This method is called after the configuration is loaded from its persistent
	 * representation in order to adjust deprecated values that are still part of
	 * the in-memory representation.
	 */
	protected void adjustData() {
		for (MetricThresholdGroup metricThresholdGroup : metricThresholdGroupList) {
			metricThresholdGroup.adjustValues();
		}
	}

	/**
	 * This method is called after the configuration is loaded from its persistent representation in order to verify
	 * that the data is consistent with the expected format. If the data is not consistent or incompatible then this
	 * method throws a {@link MetricThresholdConfigurationException} to indicate an error with the data.
	 */
	protected void validateData() throws MetricThresholdConfigurationException {
		// Also throws if a named base is not loaded, before any group is validated.
		checkForCycle();
		for (MetricThresholdGroup metricThresholdGroup : metricThresholdGroupList) {
			metricThresholdGroup.validate();
		}
	}

	/**
	 * Checkes the configuration hierarchy, starting from the current configuration, for cycles. Throws an exception
	 * when a cycle is encountered.
	 */
	protected void checkForCycle() throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded();

		Set<MetricThresholdConfiguration> alreadyVisited = new HashSet<>();
		// Seeding with this catches a base that is this configuration, or another with the same
		// name.
		alreadyVisited.add(this);

		Optional<MetricThresholdConfiguration> inheritedConfiguration = getBaseConfigurationWithCycleCheck(
				alreadyVisited);
		while (inheritedConfiguration.isPresent()) {
			inheritedConfiguration = inheritedConfiguration.get().getBaseConfigurationWithCycleCheck(alreadyVisited);
		}
	}

	/**
	 * Verifies that all base configurations have been loaded. If this is not the case this method throws a
	 * {@link MetricThresholdConfigurationException}
	 */
	protected void verifyBaseConfigurationsLoaded() throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded(new HashSet<MetricThresholdConfiguration>());
	}

	/**
	 * Cycle checking implementation of {@link #verifyBaseConfigurationsLoaded()}, must only be called internally,
	 */
	private void verifyBaseConfigurationsLoaded(Set<MetricThresholdConfiguration> alreadyVisited)
			throws MetricThresholdConfigurationException {
		if (!hasBaseConfiguration()) {
			return;
		}

		if (getBaseConfiguration().isPresent()) {
			getBaseConfigurationWithCycleCheck(alreadyVisited).get().verifyBaseConfigurationsLoaded(alreadyVisited);
		} else {
			// A base name is set, but its object was never supplied or was cleared by
			// deserialization, since the field is transient.
			throw new MetricThresholdConfigurationException("Base configuration specified but not loaded");
		}
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Matches equals: only the name counts.
		return getName().hashCode();
	}

	/** Equality is only based on the {@link #getName()} of this instance */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof MetricThresholdConfiguration) {
			MetricThresholdConfiguration otherConfiguration = (MetricThresholdConfiguration) obj;
			return getName().equals(otherConfiguration.getName());
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Includes the base's own toString, so the whole chain of bases is printed.
		return "MetricThresholdConfiguration [name=" + getName() + ", baseConfiguration="
				+ getBaseConfiguration().orElse(null) + "]";
	}
}

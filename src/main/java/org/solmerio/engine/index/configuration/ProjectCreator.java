/*
 * Builds or refreshes a project from a ProjectConfiguration by collecting every setting on a
 * ProjectCreationProxy. createOrUpdateProject resolves the analysis profile and builds a
 * configuration template for its languages and tools. It then applies connectors, analyses
 * selected by global options and quality-indicator groups, quality-indicator options, and finally
 * the modifiers those analyses provided. After the proxy checks consistency and creates the
 * project, the configuration with its embedded profile goes to the project's meta index,
 * connectors store their data in the project partition, and a trigger reload is requested. The
 * template, profile, proxy and the two collection fields hold state for one run and are filled
 * step by step in that order.
 */
package org.solmerio.engine.index.configuration;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationModifierBase;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;

/**
 * Helper class to create or refresh a project from a project configuration.
 * 
 * The creator is designed for a single project and cannot be reused.
 */
public class ProjectCreator {

	private final PartitionedStorageSystem rootStorageSystem;
	private final SpecificationLoader specificationLoader;
	/**
	 * Together with profile and proxy, this stays null until createOrUpdateProject assigns it;
	 * every private helper reads these fields and so only works once those assignments have run.
	 */
	private ConfigurationTemplate template;
	private AnalysisProfile profile;
	private ProjectCreationProxy proxy;

	/**
	 * Holds every descriptor whose value was set explicitly by a global option or a
	 * quality-indicator group; disableUnchangedConfigItems turns off every boolean option, metric
	 * and finding of an executed configuration that is missing from this set. Entries are only
	 * added here, never removed.
	 */
	private final Set<ConfigurationItemBase> adjustedConfigurationItems = new IdentityHashSet<>();
	/**
	 * Filled by createAnalyses in the order of the executed configurations and replayed in that
	 * order onto the proxy by applyConfigurationModifiers.
	 */
	private final List<ProjectConfigurationModifierBase> configurationModifiers = new ArrayList<>();

	/** Constructor for creating a new project. */
	public ProjectCreator(PartitionedStorageSystem rootStorageSystem, SpecificationLoader specificationLoader) {
		this.rootStorageSystem = rootStorageSystem;
		this.specificationLoader = specificationLoader;
	}

	/** Creates the project partition and writes the configuration into it. */
	public void createProject(ProjectConfiguration projectConfiguration)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		// Delegates with validation switched on, so each connector goes through
		// ConnectorUtils.validateConnector.
		createProject(projectConfiguration, true);
	}

	/**
	 * Creates the project partition and writes the configuration into it,
	 * optionally omitting the validation of the connectors.
	 */
	public void createProject(ProjectConfiguration projectConfiguration, boolean validateProject)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		createOrUpdateProject(projectConfiguration, false, validateProject);
	}

	/** Shared implementation for creating or refreshing a configuration. */
	private void createOrUpdateProject(ProjectConfiguration projectConfiguration, boolean assumeExisting,
			boolean validateProject)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {

		// A refresh passes assumeExisting as true and skips this check of the name, id and alias
		// against the root storage system; project creation always runs it.
		if (!assumeExisting) {
			ProjectConfigurationUtils.checkProjectNameAndIdAndAlias(rootStorageSystem, projectConfiguration);
		}

		profile = ProjectConfigurationUtils.determineAnalysisProfile(rootStorageSystem, projectConfiguration);
		// Every later lookup of global options, analysis groups and quality-indicator options
		// resolves against this template, so an unknown name in the profile fails there with a
		// ProjectConfigurationException.
		template = ConfigRegistry.getInstance().createConfigurationTemplate(profile.getLanguages(), profile.getTools());
		proxy = new ProjectCreationProxy(projectConfiguration.getId());
		proxy.setFullName(projectConfiguration.getName());
		proxy.setAlias(projectConfiguration.getAlias());

		ServerOptionIndex serverOptionIndex = IndexUtils
				.openServerOptionIndex(IndexUtils.getGlobalPartition(rootStorageSystem));
		// Connectors configure the proxy before any analysis does; the returned descriptors are
		// held until after the project is created and its partition is opened, because their data
		// is stored there.
		List<ConnectorDescriptorBase> connectors = createConnectors(projectConfiguration.getConnectors(),
				serverOptionIndex, projectConfiguration.getId(), validateProject);
		// Order matters: createAnalyses resets unchanged items and collects modifiers,
		// quality-indicator options may then switch options again, and the collected modifiers are
		// applied last to the finished proxy state.
		createAnalyses(serverOptionIndex);
		applyQualityIndicatorOptions();
		applyConfigurationModifiers();

		// Checked before proxy.createProject and before the configuration is written, so an
		// exception here stops the method before either step.
		proxy.checkConsistency(specificationLoader, IndexUtils.getGlobalPartition(rootStorageSystem));

		proxy.createProject(rootStorageSystem, assumeExisting);

		// The resolved profile is embedded so the stored configuration records the profile that
		// was actually applied.
		projectConfiguration.setEmbeddedProfile(profile);
		writeProjectConfiguration(projectConfiguration);

		// The partition is looked up by project id, the same key writeProjectConfiguration uses
		// for the meta index.
		IStorageSystem projectPartition = rootStorageSystem.getPartition(projectConfiguration.getId());
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(projectPartition);

		for (ConnectorDescriptorBase connector : connectors) {
			connector.storeConfigurationData(projectStorageSystem);
		}

		// Requested last, after the configuration and all connector data have been written.
		reloadTriggers();
	}

	/**
	 * Applies the given configuration to the already existing project as if
	 * reconfiguring it.
	 */
	public void refreshProject(ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		createOrUpdateProject(projectConfiguration, true, true);
	}

	/**
	 * Tells the scheduler to reload the trigger system, so that all triggers
	 * will be freshly loaded.
	 */
	public void reloadTriggers() throws StorageException {
		// The command is only stored in the worker index of the global partition; this method does
		// not reload anything itself.
		WorkerIndex workerIndex = IndexUtils.getGlobalPartition(rootStorageSystem)
				.openGlobalIndex(WorkerIndex.class, null);
		workerIndex.setSchedulerCommand(ESchedulerCommand.RELOAD);
	}

	/** Applies all preparations requested by the configurations. */
	private void applyConfigurationModifiers() {
		for (ProjectConfigurationModifierBase modifier : configurationModifiers) {
			proxy.applyModifier(modifier);
		}
	}

	/** Create connectors. */
	private List<ConnectorDescriptorBase> createConnectors(List<ConnectorConfiguration> connectors,
			ServerOptionIndex serverOptionIndex, String projectId, boolean validateProject)
			throws ProjectConfigurationException {
		List<ConnectorDescriptorBase> result = new ArrayList<>();
		// Null identifiers are not tracked, so several connectors may have none; a repeated
		// non-null identifier, e.g. a second connector named "a", throws before that connector is
		// loaded.
		Set<String> identifiers = new HashSet<>();

		for (ConnectorConfiguration connector : connectors) {
			String identifier = connector.getIdentifier();
			if (identifier != null && !identifiers.add(identifier)) {
				throw new ProjectConfigurationException("Duplicate identifier in connectors: " + identifier);
			}

			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connector, serverOptionIndex,
					projectId);

			// When validation is off, the connector is still loaded and applied to the proxy.
			if (validateProject) {
				ConnectorUtils.validateConnector(connectorDescriptor);
			}

			connectorDescriptor.configureProject(proxy);
			result.add(connectorDescriptor);
		}

		return result;
	}

	/** Create the currently selected analyses. */
	private void createAnalyses(ServerOptionIndex serverOptionIndex) throws ProjectConfigurationException {
		// Gathers the configurations touched by global options and quality-indicator groups; the
		// template then widens this set into the list of configurations that actually run.
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();
		applyGlobalOptions(selectedConfigurations);
		applyQualityIndicators(selectedConfigurations);

		// Make sure that all selected configuration options will actually be
		// executed.
		List<AnalysisConfigurationBase> executedConfigurations = template
				.getExecutedConfigurations(selectedConfigurations);

		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			// reset unchanged items
			disableUnchangedConfigItems(configuration);

			configuration.init(serverOptionIndex);
			configuration.configureProject(proxy);
			// A null result means the configuration requests no modifier and nothing is queued.
			ProjectConfigurationModifierBase modifier = configuration.provideConfigurationModifier();
			if (modifier != null) {
				configurationModifiers.add(modifier);
			}
		}
	}

	/**
	 * Disable boolean options and metrics and set findings to
	 * {@link EFindingEnablement#OFF} if they have not been explicitly set.
	 */
	private void disableUnchangedConfigItems(AnalysisConfigurationBase configuration)
			throws ProjectConfigurationException {
		for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
			// Only boolean options are reset; options of other types keep whatever value they
			// have.
			if ((option instanceof BooleanOptionDescriptor) && !adjustedConfigurationItems.contains(option)) {
				option.setValue(Boolean.toString(false));
			}
		}
		for (MetricDescriptor metric : configuration.getProvidedMetrics()) {
			if (!adjustedConfigurationItems.contains(metric)) {
				// Metric enablement is stored as the string "false", the same form used for
				// boolean options.
				metric.setValue(Boolean.toString(false));
			}
		}

		for (FindingDescriptor finding : configuration.getProvidedFindings()) {
			if (!adjustedConfigurationItems.contains(finding)) {
				// Findings take the enum constant's name, so the stored value is the text OFF.
				finding.setValue(EFindingEnablement.OFF.name());
			}
		}
	}

	/** Applies the global options set. */
	private void applyGlobalOptions(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (String optionName : profile.getOptionNames()) {
			ConfigOptionDescriptorBase globalOption = template.getGlobalOption(optionName);

			// An unknown name aborts the whole creation or refresh before anything is written.
			if (globalOption == null) {
				throw new ProjectConfigurationException("Unknown global option " + optionName);
			}
			// Marked as adjusted so that disableUnchangedConfigItems keeps the value set on the
			// next line.
			adjustedConfigurationItems.add(globalOption);
			globalOption.setValue(profile.getOptionValue(optionName));
			// Asserts that the owning configuration has the expected type before it is cast on the
			// next line.
			CCSMAssert.isInstanceOf(globalOption.getConfiguration(), AnalysisConfigurationBase.class);
			selectedConfigurations.add((AnalysisConfigurationBase) globalOption.getConfiguration());
		}
	}

	/** Adds the given quality indicators. */
	private void applyQualityIndicators(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			if (indicator.getGroups().isEmpty()) {
				// ignore this is only the "activation" of an indicator due to
				// setting indicator-specific options
				continue;
			}

			addQualityIndicator(indicator, selectedConfigurations);
		}
	}

	/** Adds a quality indicator instance. */
	private void addQualityIndicator(QualityIndicator indicator, Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (AnalysisGroup group : indicator.getGroups()) {
			// A null result for an unknown group name is not handled here but rejected at the
			// start of addGroup.
			AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
			addGroup(group, groupDescriptor, indicator, selectedConfigurations);
		}
	}

	/** Adds an analysis group for a quality indicator instance. */
	private void addGroup(AnalysisGroup group, AnalysisGroupDescriptor groupDescriptor, QualityIndicator indicator,
			Set<AnalysisConfigurationBase> selectedConfigurations) throws ProjectConfigurationException {

		if (groupDescriptor == null) {
			throw new ProjectConfigurationException(
					"Unknown fragment " + group.getName() + " for indicator " + indicator.getName());
		}

		for (String optionName : group.getOptionNames()) {
			ConfigurationItemBase configItem = groupDescriptor.getConfigurationItem(optionName);
			if (configItem == null) {
				throw new ProjectConfigurationException("Unknown configuration item '" + optionName
						+ "' for group '" + group.getName() + "' in indicator " + indicator.getName());
			}
			// Findings also record the indicator and group they were configured under, in addition
			// to receiving their value.
			if (configItem instanceof FindingDescriptor) {
				FindingDescriptor findingDescriptor = (FindingDescriptor) configItem;
				findingDescriptor.setMappedCategoryAndGroup(indicator.getName(), group.getName());
			}
			adjustedConfigurationItems.add(configItem);
			configItem.setValue(group.getOptionValue(optionName));
		}

		// Referenced configurations are filtered by the profile's tools before they join the
		// selection.
		selectedConfigurations.addAll(groupDescriptor.getReferencedConfigurations(profile.getTools()));
	}

	/** Applies the options of all quality indicators of the profile. */
	private void applyQualityIndicatorOptions() throws ProjectConfigurationException {
		// Runs over all indicators, including those skipped in applyQualityIndicators because they
		// have no groups, since their options are applied here.
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			applyQualityIndicatorOptions(indicator);
		}
	}

	/** Set quality indicator options of the given indicator. */
	private void applyQualityIndicatorOptions(QualityIndicator indicator) throws ProjectConfigurationException {

		// Both sets are local to one indicator and separate from adjustedConfigurationItems, so an
		// option set by one indicator does not count as changed for another.
		Set<ConfigOptionDescriptorBase> changedIndicatorOptions = new IdentityHashSet<>();
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();
		setQualityIndicatorOptions(indicator, changedIndicatorOptions, selectedConfigurations);

		// An indicator with no options returns here, and its configurations get no
		// applyQualityIndicatorOptions call.
		if (selectedConfigurations.isEmpty()) {
			// no changes done
			return;
		}

		List<AnalysisConfigurationBase> executedConfigurations = template.getExecutedConfigurations(selectedConfigurations);

		// disable unchanged boolean options as they might have been changed
		// to true by the group set above
		disableUnchangedQualityIndiatorOptions(changedIndicatorOptions, executedConfigurations);

		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			// Each executed configuration receives the indicator name, so the proxy can tell which
			// indicator the options belong to.
			configuration.applyQualityIndicatorOptions(indicator.getName(), proxy);
		}
	}

	/** Set the quality indicator options and keep track of changed options. */
	private void setQualityIndicatorOptions(QualityIndicator indicator,
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			Set<AnalysisConfigurationBase> selectedConfigurations) throws ProjectConfigurationException {
		for (String optionName : indicator.getOptionNames()) {
			ConfigOptionDescriptorBase option = template.getQualityIndicatorOption(optionName);
			if (option == null) {
				throw new ProjectConfigurationException("Unknown quality indicator option '" + optionName
						+ "' in indicator " + indicator.getName());
			}
			// Recorded before the value is set, so the later reset to false skips this option.
			changedIndicatorOptions.add(option);
			option.setValue(indicator.getOptionValue(optionName));
			// The owning configuration is selected so the template can include it and its
			// dependents in the executed list.
			selectedConfigurations.add((AnalysisConfigurationBase) option.getConfiguration());
		}
	}

	/**
	 * Disable boolean options of the given configurations if they have not been
	 * explicitly set.
	 */
	private static void disableUnchangedQualityIndiatorOptions(
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			List<AnalysisConfigurationBase> executedConfigurations) throws ProjectConfigurationException {
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
				// Only options are reset here, against this indicator's own set; e.g. a boolean
				// that a group earlier set to true but that the indicator does not name becomes
				// false again.
				if ((option instanceof BooleanOptionDescriptor) && !changedIndicatorOptions.contains(option)) {
					option.setValue(Boolean.toString(false));
				}
			}
		}
	}

	/**
	 * Writes the given {@link ProjectConfiguration} to the {@link MetaIndex} of
	 * the project's partition.
	 */
	public void writeProjectConfiguration(ProjectConfiguration projectConfiguration) throws StorageException {
		// Uses the same partition lookup by project id as createOrUpdateProject, so both end up in
		// the same project storage.
		IStorageSystem projectPartition = rootStorageSystem.getPartition(projectConfiguration.getId());
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(projectPartition);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// The whole configuration is stored under its class as key in the project's meta index.
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

}

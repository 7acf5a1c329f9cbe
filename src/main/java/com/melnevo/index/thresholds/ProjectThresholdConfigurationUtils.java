package com.melnevo.index.thresholds;

import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationCorridor;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationList;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Resolves threshold configurations by name. The project default name is special: it stands for
 * the project's time-ordered configuration list rather than a single stored configuration.
 */
public class ProjectThresholdConfigurationUtils {

	/**
	 * Gets the configuration corridor for the given configuration name, using the
	 * project and storage systems of the given storage info.
	 */
	public static MetricThresholdConfigurationCorridor getConfigurationCorridor(String thresholdConfigurationName,
			Date date, IStorageInfo serviceInfo) throws StorageException {
		return getConfigurationCorridor(thresholdConfigurationName, serviceInfo.getProjectName(), date,
				serviceInfo.getProjectStorageSystem(), serviceInfo.getGlobalStorageSystem());
	}

	/**
	 * Gets the configuration corridor from either the stored threshold
	 * configurations or the project default (which basically represents all past
	 * and future configurations).
	 */
	public static MetricThresholdConfigurationCorridor getConfigurationCorridor(String thresholdConfigurationName,
			String projectName, Date date, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// The project default yields the corridor built from the project's whole list. Any other
		// name yields a corridor holding just that configuration.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultConfigurationCorridorAtDate(projectName, date, projectStorageSystem, globalStorageSystem);
		}
		return createConfigurationCorridorFromConfigurationName(thresholdConfigurationName, date, projectName,
				projectStorageSystem, globalStorageSystem);
	}

	/**
	 * Creates a new {@link MetricThresholdConfigurationCorridor}, containing a
	 * single configuration.
	 * 
	 * @param thresholdConfigurationName
	 *            the name of the configuration
	 * @param date
	 *            the date of the configuration
	 * @param projectName
	 *            the name of the current project
	 * @param projectStorageSystem
	 *            the project storage system
	 * @param globalStorageSystem
	 *            the global storage system
	 * @throws StorageException
	 *             if the threshold configuration does not exist
	 */
	private static MetricThresholdConfigurationCorridor createConfigurationCorridorFromConfigurationName(
			String thresholdConfigurationName, Date date, String projectName,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName, projectName, projectStorageSystem, globalStorageSystem);
		return MetricThresholdConfigurationCorridor.createFromSingleConfiguration(thresholdConfiguration, date);
	}

	/**
	 * Returns the full list of configurations set in the project config if the
	 * project default is requested, or a list with just the given configuration
	 * otherwise.
	 */
	public static MetricThresholdConfigurationList getThresholdConfigurationList(IStorageInfo storageInfo,
			String thresholdConfigurationName, Date referenceDate) throws StorageException {
		// The reference date is used by the list lookup for the project default, and as the entry
		// date for a single configuration.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultThresholdConfigurationList(storageInfo.getProjectName(), referenceDate,
					storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem());
		}
		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName, storageInfo.getProjectName(), storageInfo.getProjectStorageSystem(),
				storageInfo.getGlobalStorageSystem());
		MetricThresholdConfigurationList list = new MetricThresholdConfigurationList();
		list.addEntry(thresholdConfiguration, referenceDate);
		return list;
	}

	/**
	 * Loads all threshold configurations from the threshold configuration list in
	 * the project config. If no list has been set, uses the Melnevo default
	 * configuration at the given date.
	 */
	private static MetricThresholdConfigurationList getDefaultThresholdConfigurationList(String projectName, Date date,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		ProjectOptionIndex projectOptionIndex = projectStorageSystem.openProjectIndex(ProjectOptionIndex.class, null);
		ProjectThresholdConfigurationsOption option = ProjectOptionRegistry.getInstance().getOption(projectName,
				ProjectThresholdConfigurationsOption.OPTION_NAME, null, ProjectThresholdConfigurationsOption.class,
				projectOptionIndex);

		// The option is expected to always resolve, even when no list has been configured, so a
		// null here is treated as an assertion failure.
		CCSMAssert.isNotNull(option, "ConfigurationList does not exist");

		// A null list means the project never configured one. In that case the built-in "Melnevo
		// Default" is used as the only entry, at the given date.
		if (option.thresholdConfigurationsWithTimeSpecification != null) {
			return MetricThresholdConfigurationList.createFromConfigurationsWithTimeSpecification(
					option.thresholdConfigurationsWithTimeSpecification, projectName, projectStorageSystem,
					globalStorageSystem);
		} else {
			MetricThresholdConfigurationList metricThresholdConfigurationList = new MetricThresholdConfigurationList();
			metricThresholdConfigurationList.addEntry(loadThresholdConfiguration(
					"Melnevo Default", true, projectName,
					projectStorageSystem, globalStorageSystem), date);

			return metricThresholdConfigurationList;
		}
	}

	/**
	 * Returns the configuration corridor obtained by evaluating the threshold
	 * configurations for project default.
	 */
	private static MetricThresholdConfigurationCorridor getDefaultConfigurationCorridorAtDate(String projectName,
			Date date, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		return getDefaultThresholdConfigurationList(projectName, date, projectStorageSystem, globalStorageSystem)
				.getConfigurationCorridor(date);
	}

	/**
	 * Loads the configuration of the given configuration name. If it is not found, a
	 * {@link StorageException} is raised.
	 */
	private static MetricThresholdConfiguration loadNonProjectDefaultThresholdConfiguration(
			String thresholdConfigurationName, String projectName, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Calling this with the project default would recurse into list resolution, so it is
		// rejected outright.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			throw new IllegalArgumentException("This method is for all configurations except the project default.");
		}
		MetricThresholdConfiguration thresholdConfiguration = loadThresholdConfiguration(thresholdConfigurationName,
				true, projectName, projectStorageSystem, globalStorageSystem);
		// Stored configurations may be absent and come back null. Callers of this method always
		// get a non-null value or an exception.
		if (thresholdConfiguration == null) {
			throw new StorageException("Threshold configuration with name " + thresholdConfigurationName + " not found");
		}
		return thresholdConfiguration;
	}

	/**
	 * Loads the threshold configuration with the given name without picking it from
	 * the project's default corridor (which can include future configurations).
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean loadBaseConfigurations, String projectName, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// A null date with picking disabled means that asking for the project default through this
		// overload fails the assertion in the full overload.
		return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations, projectName,
				projectStorageSystem, globalStorageSystem, null, false);
	}

	/**
	 * Loads the configuration for the selected history access option.
	 * 
	 * @param thresholdConfigurationName
	 *            the name of the configuration
	 * @param loadBaseConfigurations
	 *            whether base configurations should be loaded
	 * @param storageInfo
	 *            the storage info
	 * @param historyAccessOption
	 *            the history access option
	 * @param allowLoadingConfigurationFromDefaultCorridor
	 *            whether the call allows loading a configuration from the default
	 *            corridor, instead of loading a pre-configured configuration. Should
	 *            be true if the call aims at evaluating thresholds for current
	 *            artifacts
	 * @return the determined threshold configuration for the given history access
	 *         option
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean loadBaseConfigurations, IStorageInfo storageInfo, HistoryAccessOption historyAccessOption,
			boolean allowLoadingConfigurationFromDefaultCorridor) throws StorageException {

		// When reading the head, the current day is used. Otherwise the configuration
		// valid at the accessed timestamp is used.
		Date date = DateUtils.getNowWithoutTime();
		// For historic reads the exact access timestamp is used without truncation. Head reads use
		// today at midnight.
		if (!historyAccessOption.isReadHead()) {
			date = new Date(historyAccessOption.getTimestamp());
		}

		return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations, storageInfo.getProjectName(),
				storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem(), date,
				allowLoadingConfigurationFromDefaultCorridor);
	}

	/**
	 * Loads the threshold configuration with the given name. For the project
	 * default, it picks the configuration valid at the given date from the
	 * project's default corridor, which requires
	 * allowLoadingConfigurationFromDefaultCorridor to be true. If the
	 * configurationName is a built-in configuration it creates the appropriate
	 * default instance of configuration.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean loadBaseConfigurations, String projectName, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, Date date,
			boolean allowLoadingConfigurationFromDefaultCorridor) throws StorageException {

		// Order matters: the project default is checked first, then built-in names, and only then
		// the global index.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			// Picking from the corridor may return a configuration that depends on the date.
			// Callers must opt in explicitly.
			CCSMAssert.isTrue(allowLoadingConfigurationFromDefaultCorridor,
					"Not allowed to pick a configuration from the corridor");
			return getDefaultConfigurationCorridorAtDate(projectName, date, projectStorageSystem, globalStorageSystem)
					.getConfigurationAtDate(date);
		}
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			// Built-in configurations are generated from the project's metric schema instead of
			// being loaded from storage.
			MetricDirectorySchema schema = ResourceServiceBase.getMetricDirectorySchema(projectName,
					projectStorageSystem);
			return MetricThresholdConfigurationDefaults
					.createMelnevoDefaultConfiguration(schema, thresholdConfigurationName);
		}
		return loadNonBuiltInThresholdConfiguration(
				globalStorageSystem, thresholdConfigurationName, loadBaseConfigurations);
	}

	/**
	 * Looks up the name in the global threshold configuration index, with or without its base
	 * configurations depending on the flag. A missing name is not turned into an exception here.
	 */
	private static MetricThresholdConfiguration loadNonBuiltInThresholdConfiguration(
			SchemaAwareStorageSystem globalStorageSystem, String thresholdConfigurationName,
			boolean loadBaseConfigurations) throws StorageException {
		MetricThresholdConfigurationIndex metricConfigurationIndex = globalStorageSystem.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
		if (loadBaseConfigurations) {
			return metricConfigurationIndex
					.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		}
		return metricConfigurationIndex
				.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
	}

	/**
	 * Evaluates the threshold with the given group and display name using the
	 * configuration corridor of the given configuration at the evaluation date.
	 *
	 * @param thresholdConfigurationName
	 *            the threshold configuration name
	 * @param serviceInfo
	 *            the storage information
	 * @param thresholdGroupName
	 *            the name of the threshold group
	 * @param thresholdDisplayName
	 *            the name of the threshold
	 * @param evaluationDate
	 *            the evaluation date
	 * @return the evaluated metric threshold
	 */
	public static Optional<EvaluatedMetricThreshold> evaluateThreshold(String thresholdConfigurationName,
			IStorageInfo serviceInfo, String thresholdGroupName, String thresholdDisplayName,
			Date evaluationDate) throws MetricThresholdConfigurationException, StorageException {

		// The same date is used both to build the corridor and to evaluate the threshold within
		// it.
		MetricThresholdConfigurationCorridor relevantThresholdCorridor = getConfigurationCorridor(
				thresholdConfigurationName, evaluationDate, serviceInfo);
		return relevantThresholdCorridor.evaluateThresholdWithDefaultLogic(thresholdDisplayName, thresholdGroupName,
				evaluationDate);
	}

}

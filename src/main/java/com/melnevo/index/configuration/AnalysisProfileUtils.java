/*
 * Builds, reads and refreshes analysis profiles, which map quality indicators to analysis groups
 * and hold option values as strings. Default profiles are created once for each licensed language.
 * For each one, ConfigRegistry builds a configuration template, and its quality indicators, groups
 * and global options are copied into the profile through getItemValue. Lookups walk the profile's
 * quality indicators to find a group by name, and a group's presence alone marks it enabled.
 * Profiles can also arrive as XML; they are validated and stored in the global
 * AnalysisProfileIndex, from which a project's embedded copy is later replaced by name.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.migration.MelnevoVersionContainer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contains possibly useful static helpers for AnalysisProfile handling.
 */
public class AnalysisProfileUtils {

	/** Add global options to the AnalysisProfile */
	public static void createGlobalOptions(AnalysisProfile analysisProfile, ConfigurationTemplate template) {
		// Global options sit directly on the profile rather than in any group; getItemValue
		// returns null for an option without a default, and that null is passed on as the value.
		List<ConfigOptionDescriptorBase> globalOptions = template.getGlobalOptions();
		for (ConfigOptionDescriptorBase globalOption : globalOptions) {
			analysisProfile.setOptionValue(globalOption.getName(), getItemValue(globalOption));
		}
	}

	/** Adds QIs and their non-empty Groups with the default values. */
	public static void createQualityIndicators(AnalysisProfile analysisProfile, ConfigurationTemplate template) {
		// Each template QI becomes a fresh QualityIndicator of the same name; its groups are
		// looked up in the template by name, so every group name a QI lists must be registered
		// with the template.
		for (QualityIndicatorTemplate templateQI : template.getQualityIndicators()) {
			QualityIndicator qualityIndicator = new QualityIndicator(templateQI.getName());

			for (String groupName : templateQI.getGroupNames()) {
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(groupName);
				AnalysisGroup group = new AnalysisGroup(groupDescriptor.getName());

				// Every item, whether finding, metric or option, becomes a string option keyed by
				// its name; e.g. a finding with enablement RED is stored as "RED".
				for (ConfigurationItemBase item : groupDescriptor.getConfigurationItems()) {

					group.setOptionValue(item.getName(), getItemValue(item));

				}
				// Groups left with no options are dropped here, and a QI left with no groups is
				// dropped below, so isAnalysisGroupEnabled can treat a group's mere presence as
				// enablement.
				if (!group.getOptionNames().isEmpty()) {
					qualityIndicator.addGroup(group);
				}
			}
			if (!qualityIndicator.getGroups().isEmpty()) {
				analysisProfile.addQualityIndicator(qualityIndicator);

			}
		}
	}

	/**
	 * @return the set value of the item we want to set in the AnalysisProfile.
	 *         <p>
	 *         Note: Returns null if no value is in the Configuration Item related
	 *         class.
	 */
	public static String getItemValue(ConfigurationItemBase item) {
		// Findings yield their enablement enum name and metrics yield "true" or "false".
		// NumericThresholds defaults are serialized to JSON, and other non-null defaults go
		// through String.valueOf, so an Integer 5 becomes "5". Any other item type, or an option
		// with a null default, falls through to null.
		if (item instanceof FindingDescriptor) {
			return ((FindingDescriptor) item).getEnablement().name();

		} else if (item instanceof MetricDescriptor) {
			return String.valueOf(((MetricDescriptor) item).isMetricEnabled());

		} else if (item instanceof ConfigOptionDescriptorBase) {
			Object defaultValue = ((ConfigOptionDescriptorBase) item).obtainDefaultValue();
			if (defaultValue instanceof NumericThresholds) {
				return JsonUtils.serializeToJSON(defaultValue);
			} else if (defaultValue != null) {
				return String.valueOf(defaultValue);
			}
		}

		return null;
	}

	/** Creates default {@link AnalysisProfile}s for each licensed language. */
	public static void createDefaultAnalysisProfiles(SchemaAwareStorageSystem schemaAwareGlobalPartition, Logger logger)
			throws StorageException {

		AnalysisProfileIndex analysisProfileIndex = schemaAwareGlobalPartition
				.openGlobalIndex(AnalysisProfileIndex.class, null);

		// Even one stored profile, for any language, stops default creation for every language,
		// including a language licensed later.
		if (!analysisProfileIndex.getAllKeys().isEmpty()) {
			// only create default profiles if no profiles exist yet
			return;
		}

		for (ELanguage language : getLicensedLanguages()) {
			// The profile name doubles as the index key, e.g. a readable name "Java" gives the key
			// "Java (default)".
			String profileName = language.getReadableName() + " (default)";

			Set<ELanguage> activeLanguages = CollectionUtils.asHashSet(language);
			// The same language and tool sets build both the profile and its template, so the two
			// stay consistent; only tools enabled by default are active.
			Set<EAnalysisTool> activeInternalTools = collectInternalTools(language);
			AnalysisProfile analysisProfile = new AnalysisProfile(profileName, activeLanguages, activeInternalTools);
			try {
				ConfigurationTemplate template = ConfigRegistry.getInstance()
						.createConfigurationTemplate(activeLanguages, activeInternalTools);
				createQualityIndicators(analysisProfile, template);
				createGlobalOptions(analysisProfile, template);
			} catch (ProjectConfigurationException e) {
				// The profile is still stored below after this, holding whatever QIs and options
				// were added before the exception.
				logger.fatal("Error creating analysis profile for " + language.getReadableName(), e);
			}

			analysisProfileIndex.setValue(profileName, analysisProfile);
		}
	}

	/**
	 * Filters EAnalysisTool.getAllToolsFor(language) down to tools enabled by default; the set is
	 * empty if none qualify.
	 */
	private static Set<EAnalysisTool> collectInternalTools(ELanguage language) {
		Set<EAnalysisTool> internalTools = new HashSet<>();
		for (EAnalysisTool tool : EAnalysisTool.getAllToolsFor(language)) {
			if (tool.isEnabledByDefault()) {
				internalTools.add(tool);
			}
		}
		return internalTools;
	}

	/** Returns if the metric with the passed Id is enabled in a profile */
	public static boolean isMetricEnabledInProfile(AnalysisProfile analysisProfile, String analysisGroupName,
			String metricName) {
		String option = getOptionValue(analysisProfile, analysisGroupName, metricName);

		// A missing group or option counts as disabled; after trimming, the comparison is
		// case-sensitive, so " true " is enabled and "TRUE" is not.
		if (option == null) {
			return false;
		}
		// Option is Boolean.toString().trim().
		return option.trim().equals(Boolean.TRUE.toString());
	}

	/** Returns the item's (Finding/Metric) value */
	public static String getOptionValue(AnalysisProfile analysisProfile, String analysisGroupName, String optionName) {
		AnalysisGroup analysisGroup = getAnalysisGroup(analysisProfile, analysisGroupName);
		// Null when no group of that name exists under any QI of the profile.
		if (analysisGroup != null) {
			return analysisGroup.getOptionValue(optionName);
		}
		return null;
	}

	/** Returns if the given AnalysisGroup is enabled in a profile. */
	public static boolean isAnalysisGroupEnabled(AnalysisProfile analysisProfile, String analysisGroupName) {
		return getAnalysisGroup(analysisProfile, analysisGroupName) != null;
	}

	/** Returns the AnalysisGroup */
	public static AnalysisGroup getAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName) {
		// Searches the groups of every QI; if the same group name occurs under several QIs,
		// findAny may return any one of them.
		return analysisProfile.getQualityIndicators().stream().flatMap(qualityIndicator -> qualityIndicator.getGroups().stream())
				.filter(group -> group.getName().equals(analysisGroupName))
				.findAny()
				.orElse(null);
	}

	/** Creates an {@link AnalysisProfile} from XML. */
	public static AnalysisProfile createAnalysisProfile(byte[] data, AnalysisProfileIndex analysisProfileIndex,
			SpecificationLoader loader) throws ServiceException {
		AnalysisProfile analysisProfile = MelnevoVersionContainer.fromXml(data, AnalysisProfile.class,
				EAnalysisProfileVersion.CURRENT_VERSION, "analysis profile");

		try {
			// Validation runs before setValue, so a profile that fails validation is not stored; a
			// stored profile is keyed by its own name.
			ProjectValidationUtils.validateAnalysisProfile(loader, analysisProfile);
			analysisProfileIndex.setValue(analysisProfile.getName(), analysisProfile);
			return analysisProfile;
		} catch (StorageException e) {
			throw new InternalServiceException(
					"Storage error during creation of analysis profile: " + e.getMessage(), e);
		}
	}

	/** @return list of all supported programming languages. */
	public static List<ELanguage> getSupportedLanguages() {
		List<ELanguage> languages = new ArrayList<>();
		for (ELanguage language : IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES) {
			languages.add(language);
		}
		// Sorting enums uses their declaration order, not their readable names.
		Collections.sort(languages);
		return languages;
	}

	/** @return list of licensed programming languages. */
	public static List<ELanguage> getLicensedLanguages() {
		List<ELanguage> languages = new ArrayList<>();
		for (ELanguage language : IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES) {
			// Asks the LicenseManager singleton for each supported language; the result is sorted
			// like getSupportedLanguages and can be empty.
			if (LicenseManager.getInstance().isLicensed(language)) {
				languages.add(language);
			}
		}
		Collections.sort(languages);
		return languages;
	}

	/**
	 * Updates the {@link AnalysisProfile} of the project to match the current
	 * {@link AnalysisProfile} in the global partition. Throws an
	 * {@link InternalServiceException} if there is no {@link AnalysisProfile} in
	 * the project, which means the project is broken.
	 */
	public static AnalysisProfile updateAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException, InternalServiceException {
		// Reads the project's ProjectConfiguration from its meta index, swaps its embedded profile
		// for the global profile of the same name and writes the configuration back; the name is
		// the only link between the two.
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex
				.getValue(ProjectConfiguration.class);

		AnalysisProfile oldProjectAnalysisProfile = projectConfiguration.getEmbeddedProfile();
		if (oldProjectAnalysisProfile == null) {
			throw new InternalServiceException("No analysis profile stored in project meta index for project: "
					+ projectConfiguration.getId());
		}
		// The lookup uses the embedded profile's name, so a global profile that has been renamed
		// since it was embedded leads to the second exception.
		AnalysisProfile currentProfile = analysisProfileIndex.getValue(oldProjectAnalysisProfile.getName());

		if (currentProfile == null) {
			throw new InternalServiceException(
					"No analysis profile with the name '" + oldProjectAnalysisProfile.getName() + "' exists. Can't update.");
		}

		projectConfiguration.setEmbeddedProfile(currentProfile);
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
		// The caller receives the global profile instance that is now embedded.
		return currentProfile;
	}
}

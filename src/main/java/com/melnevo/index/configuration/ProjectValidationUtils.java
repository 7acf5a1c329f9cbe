package com.melnevo.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contains utility methods for validating configurations in a project.
 */
public class ProjectValidationUtils {

	/** A dummy project ID. Used for creating dummy projects in validation. */
	public static final String DUMMY_PROJECT_ID = "test";

	/**
	 * An analysis profile covering all languages. Used for creating dummy projects in threshold configuration
	 * validation.
	 */
	private static final AnalysisProfile DUMMY_ANALYSIS_PROFILE = new AnalysisProfile("test-profile",
			EnumSet.allOf(ELanguage.class), CollectionUtils.emptySet());

	/**
	 * Validate the consistency of the given analysis profile by creating a dummy project.
	 */
	public static void validateAnalysisProfile(SpecificationLoader loader, AnalysisProfile analysisProfile)
			throws StorageException, InternalServiceException {
		try {
			// No threshold configuration is given, so only the profile itself is checked.
			createDummyProject(loader, analysisProfile, Optional.empty());
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Compilation and configuration errors become one service error that names the
			// profile, keeping the original as the cause.
			throw new InternalServiceException("Analysis profile '" + analysisProfile.getName() + "' is not consistent: "
							+ e.getMessage(), e);
		}
	}

	/**
	 * Validate the consistency of the given metric threshold configuration by creating a dummy project
	 */
	public static void validateMetricThresholdConfiguration(SpecificationLoader loader,
															MetricThresholdConfiguration metricThresholdConfiguration)
			throws StorageException, InternalServiceException {
		try {
			// Thresholds are checked against a profile covering every language, so a threshold for
			// any language can be resolved.
			createDummyProject(loader, DUMMY_ANALYSIS_PROFILE, Optional.of(metricThresholdConfiguration));
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			throw new InternalServiceException("Metric thresholds '" + metricThresholdConfiguration.getName()
					+ "' is not consistent: " + e.getMessage(), e);
		}
	}

	/** Creates a dummy project with {@link #DUMMY_PROJECT_ID} and returns the {@link PartitionedStorageSystem} */
	public static PartitionedStorageSystem createDummyProject(SpecificationLoader loader,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {

		// Everything is built in memory, so a validation run never touches real storage; the
		// caller owns the returned system and can inspect it.
		PartitionedStorageSystem dummyStorageSystem = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		createDummyProject(dummyStorageSystem, loader, analysisProfile, metricThresholdConfiguration);
		return dummyStorageSystem;
	}

	/** Creates a dummy project with {@link #DUMMY_PROJECT_ID} in the given {@link PartitionedStorageSystem}. */
	private static void createDummyProject(PartitionedStorageSystem dummyStorageSystem, SpecificationLoader loader,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// The same ID is used for name and ID, which is what getDummyProjectPartition expects when
		// it looks up the partition.
		createDummyProjectUsingNameAndID(DUMMY_PROJECT_ID,DUMMY_PROJECT_ID, dummyStorageSystem, loader,
				analysisProfile,
				metricThresholdConfiguration);

	}

	/**
	 * Create a dummy project (with a given ID and name) for validation of profiles and metric thresholds.
	 */
	public static void createDummyProjectUsingNameAndID(String name, String id,
			PartitionedStorageSystem dummyStorageSystem, SpecificationLoader loader, AnalysisProfile analysisProfile,
			Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {

		// First write the global schema to the storage system, as {@link ProjectCreator} assumes it has been created.
		GlobalSchemaRegistry.getInstance().getSchema().save(dummyStorageSystem.getPartition("__global__"));

		// Without a threshold configuration the project keeps whatever ProjectConfiguration sets
		// by default.
		ProjectConfiguration projectConfiguration = new ProjectConfiguration(name,id, null);
		projectConfiguration.setEmbeddedProfile(analysisProfile);
		if(metricThresholdConfiguration.isPresent()) {
			projectConfiguration.setMetricThresholdConfiguration(metricThresholdConfiguration.get());
		}
		// This fails with a trigger or configuration exception when the profile or thresholds are
		// inconsistent, which the validate methods turn into service errors.
		new ProjectCreator(dummyStorageSystem, loader).createProject(projectConfiguration);
	}

	/**
	 * Returns the {@link SchemaAwareStorageSystem} for the dummy project's partition in the given partitioned
	 * storage system.
	 */
	public static SchemaAwareStorageSystem getDummyProjectPartition(PartitionedStorageSystem dummyStorageSystem)
			throws StorageException {
		// This finds the dummy project only if it was created under DUMMY_PROJECT_ID; projects
		// made with another ID through createDummyProjectUsingNameAndID live in other partitions.
		return new SchemaAwareStorageSystem(dummyStorageSystem.getPartition(DUMMY_PROJECT_ID));
	}
}

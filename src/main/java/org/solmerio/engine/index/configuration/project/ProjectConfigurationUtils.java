package org.solmerio.engine.index.configuration.project;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.SchedulerState;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for simple project-config-related operations.
 */
public class ProjectConfigurationUtils {

    /**
     * Allowed characters for a project id or its alias.
     * It includes:
     * - All alphanumeric characters (A-Z, a-z, 0-9)
     * - Hyphen (-)
     * - Underscore (_)
     * - Dot (.)
     */
    private static final String PROJECT_ID_ALLOWED_CHARACTERS = "-_.a-zA-Z0-9";

    /** Pattern to check if a string contains only allowed project id characters. */
    public static final Pattern PROJECT_ID_REGEX = Pattern.compile("^[" + PROJECT_ID_ALLOWED_CHARACTERS + "]+$");

    /** Pattern to check if a string contains forbidden project id characters. */
    public static final Pattern PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX = Pattern.compile("[^" + PROJECT_ID_ALLOWED_CHARACTERS + "]+");

    /**
     * This method checks that a {@link ProjectConfiguration} contains a valid
     * (read: non-empty) project name and ID and a valid alias, if any. Any
     * misconfiguration will cause an exception. Moreover, this check opens the
     * {@link ProjectIndex} in order to check if the ID or alias is already in
     * use (the name doesn't need to be unique) and checks that no project with
     * the same ID is currently being deleted. Only alphanumeric characters,
     * underscore, hyphen and dot are allowed in ID and alias.
     */
    public static void checkProjectNameAndIdAndAlias(
            PartitionedStorageSystem rootStorageSystem,
            ProjectConfiguration projectConfiguration)
            throws ProjectConfigurationException, StorageException {
        // A null or empty id is reported as missing before the pattern check is reached.
        if (StringUtils.isEmpty(projectConfiguration.getId())) {
            throw new ProjectConfigurationException("Missing project id!");
        } else if (!isValidIdOrAlias(projectConfiguration.getId())) {
            throw new ProjectConfigurationException("Invalid project id! May only contain alphanumeric characters, underscore, hyphen and dot.");
        }

        if (StringUtils.isEmpty(projectConfiguration.getAlias())) {
            // An empty alias is normalized to null on the passed configuration, so the alias
            // uniqueness check below skips it.
            projectConfiguration.setAlias(null);
        } else if (!isValidIdOrAlias(projectConfiguration.getAlias())) {
            throw new ProjectConfigurationException("Invalid project alias! May only contain alphanumeric characters, underscore, hyphen and dot.");
        }

        if (StringUtils.isEmpty(projectConfiguration.getName())) {
            throw new ProjectConfigurationException("Missing project name!");
        }

        // The index-based checks run only after all field checks have passed.
        checkDuplicateIdOrAlias(rootStorageSystem, projectConfiguration);
        checkProjectNotBeingDeleted(rootStorageSystem, projectConfiguration);
    }

    /** Check if a project with the same ID or alias already exists. */
    private static void checkDuplicateIdOrAlias(PartitionedStorageSystem rootStorageSystem, ProjectConfiguration projectConfiguration) throws StorageException, ProjectConfigurationException {
        ProjectIndex projectIndex = IndexUtils
                .openProjectIndex(rootStorageSystem);
        // The id is looked up directly by key. Aliases have no key, so they need a scan over all
        // projects.
        if (projectIndex.getValue(projectConfiguration.getId()) != null) {
            throw new ProjectConfigurationException("Project with ID "
                    + projectConfiguration.getId() + " already exists!");
        }

        if (projectConfiguration.getAlias() != null) {
            for (ProjectInfo projectInfo : projectIndex.getAllEntries()
                    .extractSecondList()) {
                // The alias is compared only with existing aliases, not with existing ids. The
                // comparison is case-sensitive.
                if (projectConfiguration.getAlias().equals(projectInfo.getAlias())) {
                    throw new ProjectConfigurationException("The alias is already in use by another project!");
                }
            }
        }
    }

    /** Check if an ID or alias is valid. */
    public static boolean isValidIdOrAlias(String idOrAlias) {
        // The hyphen comes first in the character class, so it is a literal and not a range. For
        // example, "my-app_1.0" matches, while "my app" and "" do not.
        return PROJECT_ID_REGEX.matcher(idOrAlias).matches();
    }

    /**
     * Throws an exception if a deletion job for the project's ID is assigned
     * or queued.
     */
    private static void checkProjectNotBeingDeleted(PartitionedStorageSystem rootStorageSystem, ProjectConfiguration projectConfiguration) throws StorageException, ProjectConfigurationException {
        WorkerIndex workerIndex = IndexUtils.openGlobalIndex(rootStorageSystem,
                WorkerIndex.class);
        SchedulerState schedulerState = workerIndex.retrieveSchedulerState();
        // Without a scheduler state, no job can be assigned or queued.
        if (schedulerState == null) {
            return; // scheduler is not initialized yet, so there can be no
                    // deletion jobs
        }

        List<JobDescriptor> assignedJobs = schedulerState.getAssignedJobs(projectConfiguration.getId());
        List<JobDescriptor> queue = workerIndex.retrieveJobQueue();
        // The union drops jobs that appear in both the assigned list and the queue. A job blocks
        // creation only if both its trigger class and its project name match the new id.
        for (JobDescriptor descriptor : CollectionUtils.unionSet(assignedJobs, queue))
        {
            if (descriptor.getTriggerName().equals(DeleteProjectTrigger.class.getName()) &&
                descriptor.getProjectName().equals(projectConfiguration.getId()))
            {
                throw new ProjectConfigurationException("Project with ID '" + projectConfiguration.getId() +
                        "' is currently being deleted. Can't create a new project with this name right now.");
            }
        }
    }

    /**
     * This method checks that the project configuration contains either an
     * embedded analysis profile or the name of a known analysis profile. It
     * returns the corresponding {@link AnalysisProfile} or throws an exception
     * if the profile can't be properly resolved.
     */
    public static AnalysisProfile determineAnalysisProfile(
            PartitionedStorageSystem rootStorageSystem,
            ProjectConfiguration projectConfiguration)
            throws ProjectConfigurationException, StorageException {
        AnalysisProfile embeddedProfile = projectConfiguration
                .getEmbeddedProfile();
        String profileName = projectConfiguration.getAnalysisProfileName();

        // Exactly one of the two profile sources must be given; an empty name counts as absent.
        if (!StringUtils.isEmpty(profileName) && embeddedProfile != null) {
            throw new ProjectConfigurationException(
                    "Project configuration has both embedded profile and referenced profile!");
        }

        if (StringUtils.isEmpty(profileName) && embeddedProfile == null) {
            throw new ProjectConfigurationException(
                    "Analysis profile not provided!");
        }

        AnalysisProfile profile = embeddedProfile;
        // The profile index is opened only when no embedded profile is present.
        if (profile == null) {
            AnalysisProfileIndex profileIndex = IndexUtils
                    .openAnalysisProfileIndex(rootStorageSystem);
            profile = profileIndex.getValue(profileName);
            if (profile == null) {
                throw new ProjectConfigurationException(
                        "No analysis profile found with name " + profileName
                                + "!");
            }
        }

        return profile;
    }

    /**
     * Reads the project configuration from the database and returns the
     * associated analysis profile name.
     */
    public static String getAnalysisProfileNameForProject(String projectName,
            PartitionedStorageSystem rootStorageSystem)
            throws StorageException {
        ProjectConfiguration projectConfiguration = getProjectConfiguration(
                projectName, rootStorageSystem);
        return projectConfiguration.getAnalysisProfileName();
    }

    /**
     * Reads the project configuration of the given project from the database
     * and returns it.
     */
    public static ProjectConfiguration getProjectConfiguration(String projectName,
            PartitionedStorageSystem rootStorageSystem)
            throws StorageException {
        // The partition is selected by the project name given here.
        IStorageSystem projectPartition = rootStorageSystem
                .getPartition(projectName);
        SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
                projectPartition);
        MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(
                MetaIndex.class, null);
        ProjectConfiguration projectConfiguration = projectMetaIndex
                .getValue(ProjectConfiguration.class);
        // The configuration is returned as read, including any embedded profile, unlike the
        // overload below.
        return projectConfiguration;
    }

    /**
     * Reads the project configuration from the given project storage system
     * and returns it without the embedded profile.
     */
    public static ProjectConfiguration getProjectConfiguration(IStorageSystem projectStorageSystem)
            throws StorageException {
        SchemaAwareStorageSystem storageSystem = new SchemaAwareStorageSystem(projectStorageSystem);
        MetaIndex projectMetaIndex = storageSystem.openProjectIndex(
                MetaIndex.class, null);
        ProjectConfiguration projectConfiguration = projectMetaIndex
                .getValue(ProjectConfiguration.class);
        // The embedded profile is removed from the returned configuration.
        // In order to receive the actual analysis profile name use
        // getAnalysisProfileNameForProject() instead.
        projectConfiguration.setEmbeddedProfile(null);
        return projectConfiguration;
    }
}

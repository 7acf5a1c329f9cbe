package com.melnevo.service.project;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.admin.ProjectService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/** Service for creating projects. */
@ASolmeRioService(id = "create-project", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for creating a new project based on a project configuration.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the configuration used for creation of the project named as the closing part of the URL.", returnValue = "ProjectConfiguration"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "The configuration for the project is expected as the body of the post request (java type ConnectorConfiguration).", returnValue = "The string 'success' or an error message.") })
@ASolmeRioServiceParameterDoc(name = ProjectCreationService.ONLY_CONFIG_UPDATE_PARAMETER_NAME, description = "Parameter for indicating that a PUT request should only update the\t"
		+ "project configuration as opposed to creating a new project.")
@AMelnevoServiceCriticalEvent(method = EHttpMethod.PUT, message = "Project creation event")
public class ProjectCreationService extends SolmeRioServiceBase {

	// When this boolean parameter is set, PUT validates and refreshes an existing project instead
	// of creating a new one.
	protected static final String ONLY_CONFIG_UPDATE_PARAMETER_NAME = "only-config-update";

	/** The connectors configured in the new project configuration. */
	private final List<ConnectorDescriptorBase> currentConnectors = new ArrayList<>();

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Any method other than GET or PUT is rejected before the permission check runs.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT);

		// Reading a configuration needs project admin rights just as writing one does.
		getPermissions().checkAdminProjects();

		if (query.getMethod() == EHttpMethod.GET) {
			return serializeObjectToHttp(getProjectConfiguration(query), query);
		}

		return serializeObjectToHttp(processPutRequest(query), query);
	}

	/** Get the project configuration for the project specified by the query. */
	private ProjectConfiguration getProjectConfiguration(HttpQuery query) throws StorageException {
		// The whole target is used as the project name.
		return retrieveProjectConfig(query.getTarget());
	}

	/** Process the call to PUT. */
	private ProjectService.ProjectUpdateResult processPutRequest(HttpQuery query)
			throws ServiceException, StorageException {
		ProjectConfiguration projectConfiguration = parseObjectFromHttp(query, ProjectConfiguration.class);
		ProjectCreator projectCreator = new ProjectCreator(getServiceInfo().getRootStorageSystem(),
				getServiceInfo().getSpecificationLoader());
		// Creation always requests re-analysis. Only a config-only update can clear this flag.
		boolean reAnlaysisRequired = true;
		try {
			if (query.getBooleanParameter(ONLY_CONFIG_UPDATE_PARAMETER_NAME)) {
				// check for invalid connector config in project config update
				validateProjectConfiguration(projectConfiguration);

				// This must run after validateProjectConfiguration, which fills currentConnectors,
				// and before refreshProject, so the comparison reads the configuration stored
				// before this update.
				reAnlaysisRequired = projectReAnalysisRequired(projectConfiguration);
				projectCreator.refreshProject(projectConfiguration);
			} else {
				projectCreator.createProject(projectConfiguration);
			}
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Configuration and trigger errors are returned in the result with re-analysis set to
			// false, not thrown as service errors. This also covers errors raised while comparing
			// against the old configuration.
			return new ProjectService.ProjectUpdateResult(e.getMessage(), false);
		}

		return new ProjectService.ProjectUpdateResult("success", reAnlaysisRequired);
	}

	/**
	 * Checks whether re-analysis of the project is required. This always is the case
	 * for project creation. For project editing request we compare the current and
	 * the existing {@link AnalysisProfile} and also check whether any connectors
	 * require re-analysis.
	 * 
	 * @throws ProjectConfigurationException if the config exists and can't be
	 *                                       loaded/validated
	 * @throws StorageException
	 */
	private boolean projectReAnalysisRequired(ProjectConfiguration newProjectConfig)
			throws StorageException, ProjectConfigurationException {
		// The old project is looked up by the id of the new configuration.
		ProjectConfiguration oldProjectConfig = retrieveProjectConfig(newProjectConfig.getId());

		AnalysisProfile oldEmbeddedAnalysisProfile = oldProjectConfig.getEmbeddedProfile();
		AnalysisProfile newAnalysisProfile = ProjectConfigurationUtils
				.determineAnalysisProfile(getServiceInfo().getRootStorageSystem(), newProjectConfig);
		// The old configuration referenced its profile only by name, so only the names are
		// compared. A changed profile kept under the same name does not trigger re-analysis here.
		if (oldEmbeddedAnalysisProfile == null) {
			if (!oldProjectConfig.getAnalysisProfileName().equals(newAnalysisProfile.getName())) {
				return true;
			}
		} else if (!areAnalysisProfilesEqual(oldEmbeddedAnalysisProfile, newAnalysisProfile)) {
			return true;
		}

		List<ConnectorDescriptorBase> oldConnectors = new ArrayList<>();
		try {
			retrieveAndValidateConnectors(oldProjectConfig, oldConnectors);
		} catch (ProjectConfigurationException e) {
			// An old configuration that no longer validates counts as changed, so re-analysis is
			// requested instead of failing the update.
			getLogger().warn("Error while validating existing project config " + oldProjectConfig.getName() + ": "
					+ e.getMessage() + "\n" + e.getStackTrace());
			return true;
		}
		if (connectorsRequireReAnalysis(oldConnectors)) {
			return true;
		}
		return false;
	}

	/** Determines whether the two provided {@link AnalysisProfile}s are equal. */
	private static boolean areAnalysisProfilesEqual(AnalysisProfile profile1, AnalysisProfile profile2)
			throws StorageException {
		// Equality means identical serialized bytes. Any difference in serialized form counts as a
		// change.
		return Arrays.equals(StorageUtils.serialize(profile1), StorageUtils.serialize(profile2));
	}

	/**
	 * Retrieves a project's configuration, given the project's name.
	 */
	private ProjectConfiguration retrieveProjectConfig(String projectName) throws StorageException {
		// This opens the partition named by projectName inside the root storage system.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystem().getPartition(projectName));
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		return projectMetaIndex.getValue(ProjectConfiguration.class);
	}

	/**
	 * Determines whether in {@link #currentConnectors} there are any such
	 * connectors, that need re-analysis, according to
	 * {@link #connectorRequiresReAnalysis}.
	 */
	private boolean connectorsRequireReAnalysis(List<ConnectorDescriptorBase> oldConnectors) {
		// An added or removed connector always requires re-analysis, without comparing any fields.
		if (oldConnectors.size() != currentConnectors.size()) {
			return true;
		}

		for (ConnectorDescriptorBase newConnector : currentConnectors) {
			// Connectors are matched by name, not by position. With duplicate names, the first old
			// match is used.
			ConnectorDescriptorBase oldConnector = findConnectorByName(oldConnectors, newConnector.getName());
			if (oldConnector == null) {
				return true;
			}

			try {
				if (connectorRequiresReAnalysis(oldConnector, newConnector)) {
					return true;
				}
			} catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
				// A reflection failure is only logged. That connector then counts as unchanged,
				// and the loop moves on to the next one.
				getLogger().warn("Exception during comparison of old and updated connector: " + e.getMessage() + "\n"
						+ e.getStackTrace());
			}
		}

		return false;
	}

	/**
	 * Determines whether the changes of a connector's configuration requires
	 * re-analysis.
	 */
	private static boolean connectorRequiresReAnalysis(ConnectorDescriptorBase connectorBefore,
			ConnectorDescriptorBase connectorAfter)
			throws IllegalArgumentException, IllegalAccessException, SecurityException {
		// Only fields of the new connector's class that carry the re-analysis flag are compared.
		// Fields present only on the old connector are never looked at.
		for (Field field : ReflectionUtils.getAllFields(connectorAfter.getClass())) {
			if (!fieldChangeRequiresReAnalysis(field)) {
				continue;
			}

			// Access is forced so that private configuration fields can be read.
			field.setAccessible(true);
			Object newValue = field.get(connectorAfter);
			Object oldValue;
			{
				// Find the old object's field: This does not necessarily have to be of the same
				// (dynamic) type as the new connector. This situation may happen when changing
				// the connector of a project in Melnevo. Thus, we accept base classes that
				// share the same configuration
				Field oldField = ReflectionUtils.getField(connectorBefore.getClass(), field.getName());
				if (oldField == null) {
					return true; // the old config does not provide the field, so assume that the new one needs
									// re-analysis
				}
				oldField.setAccessible(true);
				oldValue = oldField.get(connectorBefore);
			}

			// Values are compared by their toString output, so Integer 5 and String "5" count as
			// equal. A null value differs from any non-null value.
			if (!Objects.equals(nullOrToString(oldValue), nullOrToString(newValue))) {
				return true;
			}
		}
		return false;
	}

	private static Object nullOrToString(Object obj) {
		if (obj == null) {
			return null;
		} else {
			return obj.toString();
		}
	}

	private static boolean fieldChangeRequiresReAnalysis(Field field) {
		AConfigExposed exposedConfig = field.getAnnotation(AConfigExposed.class);
		// A field without AConfigExposed never triggers re-analysis.
		return exposedConfig != null && exposedConfig.changeRequiresReAnalysis();
	}

	/** Search a connector with name {@code connectorName} in {@code connectors}. */
	private static ConnectorDescriptorBase findConnectorByName(List<ConnectorDescriptorBase> connectors,
			String connectorName) {
		for (ConnectorDescriptorBase cd : connectors) {
			// Names are compared case-sensitively, so every listed connector must have a non-null
			// name.
			if (cd.getName().equals(connectorName)) {
				return cd;
			}
		}

		return null;
	}

	/**
	 * Validates whether *new* project settings do not contain erroneous connector
	 * settings. Does not modify the project configurations from the UI, so they can
	 * be reused.
	 */
	private void validateProjectConfiguration(ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException, StorageException {
		// The profile is looked up by name in the global analysis profile index. An unknown name
		// fails before any connector is validated.
		AnalysisProfile analysisProfile = IndexUtils.openAnalysisProfileIndex(getServiceInfo().getRootStorageSystem())
				.getValue(projectConfiguration.getAnalysisProfileName());
		if (analysisProfile == null) {
			throw new ProjectConfigurationException(
					"Analysis profile not found: " + projectConfiguration.getAnalysisProfileName());
		}

		// Working on a clone keeps the embedded profile and the cleared name below out of the
		// configuration that is later passed to refreshProject.
		projectConfiguration = SerializationUtils.cloneBySerialization(projectConfiguration,
				Thread.currentThread().getContextClassLoader());
		projectConfiguration.setEmbeddedProfile(analysisProfile);
		projectConfiguration.setAnalysisProfileName(null);

		retrieveAndValidateConnectors(projectConfiguration, currentConnectors);
	}

	/**
	 * Retrieves all connectors configured in the given project configuration and
	 * populate the provided list.
	 * 
	 * @throws ProjectConfigurationException if any error is found while validating
	 *                                       the project configuration
	 */
	private void retrieveAndValidateConnectors(ProjectConfiguration projectConfig,
			List<ConnectorDescriptorBase> connectorListToFill)
			throws StorageException, ProjectConfigurationException {
		// Connectors are validated against the global server options. The first invalid connector
		// throws and leaves the list only partly filled.
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			connectorListToFill
					.add(ConnectorUtils.loadAndValidateConnector(connector, serverOptionIndex, null));
		}
	}
}

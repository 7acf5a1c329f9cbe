/*
 * Manages metric threshold configurations through the generic configuration service base,
 * overriding its hooks for element lookup, listing, permissions, index access and validation. A
 * single-element GET can instead report whether the configuration can be deleted, by scanning for
 * configurations that use it as their base. Element lookup takes one of three routes: the ":new"
 * name yields a fresh empty configuration, built-in names are loaded in the context of a named
 * project, and all other names come from the global index, optionally evaluated against their base
 * configurations. Only GET requests skip the project-admin check.
 */
package com.melnevo.service.project.metric_thresholds;

import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.project.ConfigurationServiceBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Service to manage metric thresholds.
 */
@ASolmeRioService(id = MetricThresholdConfigurationService.SERVICE_NAME, scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to manage metric thresholds.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_INCLUDE_DEFAULT_CONFIGURATIONS, description = "Whether to include default configurations"),
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_LOAD_WITH_BASE_CONFIGURATIONS, description = "Whether to fully load a configuration (including its base configurations)"),
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_PROJECT_NAME, description = "project name in order to load built-in configurations"),
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_CHECK_CAN_DELETE, description = "if this parameter is set, "
				+ "an empty string will be returned if the configuration with the given name can be deleted, an error message otherwise") })
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "string", description = "In case of problems, the error message is returned (a string != success).")
public class MetricThresholdConfigurationService extends ConfigurationServiceBase<MetricThresholdConfiguration> {

	/**
	 * Service name.
	 */
	public static final String SERVICE_NAME = "metric-threshold-configurations";

	/** Whether to include the default configuration in the list of all elements. */
	public static final String PARAM_INCLUDE_DEFAULT_CONFIGURATIONS = "includeDefaultConfigurations";

	/** Whether to load the configuration with the base configurations. */
	public static final String PARAM_LOAD_WITH_BASE_CONFIGURATIONS = "loadWithBaseConfigurations";

	/** Check whether the configuration can be deleted. */
	public static final String PARAM_CHECK_CAN_DELETE = "checkCanDelete";

	/** The built in configurations need to be loaded in the context of a project. */
	public static final String PARAM_PROJECT_NAME = "projectName";

	// This name never reaches the index; it gives callers an unsaved blank configuration to start
	// editing from.
	private static final String NAME_NEW_EMPTY_CONFIGURATION = ":new";

	/** Constructor. */
	public MetricThresholdConfigurationService() {
		super(MetricThresholdConfiguration.class);
	}

	@Override
	protected HttpResult elementGetQuery(String elementName, HttpQuery query) throws ServiceException, StorageException {
		// When the flag is set, the delete-check result is serialized in place of the element, and
		// the element itself is never loaded.
		if (query.getBooleanParameter(PARAM_CHECK_CAN_DELETE)) {
			return serializeObjectToHttp(getDeleteCheckResult(elementName), query);
		}
		return super.elementGetQuery(elementName, query);
	}

	/**
	 * If the returned string is null, the configuration with the given name can be deleted, otherwise an explaining
	 * error message will be returned.
	 */
	private String getDeleteCheckResult(String elementName) throws StorageException {
		// Every stored configuration is scanned, but only direct children count; for example, if A
		// is the base of B and B is the base of C, checking A lists only B.
		List<String> derivingConfigurations = new ArrayList<>();
		for (Pair<String, MetricThresholdConfiguration> entry : getIndex().getAllEntries()) {
			MetricThresholdConfiguration thresholdConfiguration = entry.getSecond();
			if (thresholdConfiguration.hasBaseConfiguration() &&
					elementName.equals(thresholdConfiguration.getBaseConfigurationName())) {
				derivingConfigurations.add(thresholdConfiguration.getName());
			}
		}

		if (derivingConfigurations.isEmpty()) {
			return null;
		}
		// The message lists the names of all inheriting configurations in the `List.toString`
		// form, such as "[B, D]".
		return "The configuration '" + elementName + "' cannot be deleted because the following configurations inherit it: "
				+ derivingConfigurations.toString();
	}

	@Override
	protected MetricThresholdConfiguration getElement(String thresholdConfigurationName, HttpQuery query) throws StorageException {
		// This check runs before the load flag and the built-in check, so ":new" is never looked
		// up anywhere.
		if (NAME_NEW_EMPTY_CONFIGURATION.equals(thresholdConfigurationName)) {
			return MetricThresholdConfiguration.createEmptyConfiguration();
		}

		boolean fullyLoadConfiguration = query.getBooleanParameter(PARAM_LOAD_WITH_BASE_CONFIGURATIONS);

		// Built-in names bypass the global index entirely, because they are resolved per project.
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			return loadBuiltInThresholdConfiguration(thresholdConfigurationName, query, fullyLoadConfiguration);
		}

		MetricThresholdConfiguration thresholdConfiguration;
		if (fullyLoadConfiguration) {
			thresholdConfiguration = getIndex()
					.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		} else {
			thresholdConfiguration = getIndex()
					.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
		}

		// A missing stored configuration is reported as a storage error that includes the name.
		if (thresholdConfiguration == null) {
			throw new StorageException("Configuration not found: " + thresholdConfigurationName);
		}

		// Full loading returns a new configuration evaluated from its base chain; evaluation
		// errors are rethrown as storage errors.
		if (fullyLoadConfiguration) {
			try {
				return thresholdConfiguration.createEvaluatedConfigurationFromBaseConfigurations();
			} catch (MetricThresholdConfigurationException e) {
				throw new StorageException(e);
			}
		}

		return thresholdConfiguration;
	}

	/** Loads a built-in threshold configuration. */
	private MetricThresholdConfiguration loadBuiltInThresholdConfiguration(String thresholdConfigurationName,
			HttpQuery query, boolean fullyLoadConfiguration) throws StorageException {
		String projectName = query.getStringParameter(PARAM_PROJECT_NAME);
		// Built-in configurations cannot be loaded without this parameter, because they depend on
		// the project's storage.
		if (projectName == null) {
			throw new StorageException("Project name parameter must be specified to load a built-in configuration");
		}
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(getServiceInfo()
				.getRootStorageSystem(), projectName);

		// The configuration is evaluated as of today's date without the time part, using both the
		// project storage and the global storage.
		return ProjectThresholdConfigurationUtils.loadThresholdConfiguration(thresholdConfigurationName,
				fullyLoadConfiguration,
				projectName, projectStorageSystem, getGlobalStorageSystem(),
				DateUtils.getNowWithoutTime(), true);
	}

	@Override
	protected HttpResult elementsGetAllQuery(HttpQuery query) throws ServiceException, StorageException {
		// Without the flag, the inherited listing is used unchanged.
		if (!query.getBooleanParameter(PARAM_INCLUDE_DEFAULT_CONFIGURATIONS)) {
			return super.elementsGetAllQuery(query);
		}
		List<String> thresholdConfigurationNames = new ArrayList<>();
		// The two fixed names always come first, followed by the stored names; no duplicate check
		// is made against the stored names.
		thresholdConfigurationNames.add("Melnevo Default");
		thresholdConfigurationNames.add("Project Default");
		thresholdConfigurationNames.addAll(Arrays.asList(listElementNames()));
		String[] result = thresholdConfigurationNames.toArray(new String[thresholdConfigurationNames.size()]);
		return serializeObjectToHttp(result, query);
	}

	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws ServiceException, StorageException {
		// GET, including the delete check and the listing, needs no project-admin permission in
		// this override; every other method does.
		if (query.getMethod() != EHttpMethod.GET) {
			getPermissions().checkAdminProjects();
		}
	}

	@Override
	protected MetricThresholdConfigurationIndex getIndex() throws StorageException {
		// The global index is opened on each call and not cached in a field, so each hook gets it
		// fresh.
		return openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
	}

	@Override
	protected void validateElement(MetricThresholdConfiguration metricThresholdConfiguration,
			SpecificationLoader specificationLoader) throws StorageException, InternalServiceException {
		try {
			// Validation is given the index, so it can check the configuration against other
			// stored configurations, for example to resolve its base.
			MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(metricThresholdConfiguration,
					specificationLoader, getIndex());
		} catch (MetricThresholdConfigurationException e) {
			// Validation failures are turned into an internal service error for the base class to
			// handle.
			throw new InternalServiceException(e);
		}
	}
}

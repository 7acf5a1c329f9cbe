package com.melnevo.service.metrics.schema;

import com.melnevo.index.configuration.ProjectValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for global schema. Returns a list of schemas for all profiles. Respects all superordinate paths specified by
 * multiple "path" parameters.
 */
@ASolmeRioService(id = GlobalMetricSchemaService.SERVICE_NAME, scope = ESolmeRioServiceScope.GLOBAL,
		type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns an array of global metric schemas which comprises all metric schemas. "
		+ "The array is in the same order as the provided paths.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectorySchema",
		description = "Returns the global metric schema")
@ASolmeRioServiceParameterDoc(methods = {
		EHttpMethod.GET }, name = GlobalMetricSchemaService.PATH_PARAMETER_NAME, description = "Adds one path for which the global schema should be returned.")
public class GlobalMetricSchemaService extends SolmeRioServiceBase {

	/** Service ID. */
	public static final String SERVICE_NAME = "metric-schema";

	/** Parameter name for the path parameter. */
	protected static final String PATH_PARAMETER_NAME = "path";

	/** Returns the merged metric schemas for the requested paths. */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		String[] uniformPaths = query.getParameters().get(PATH_PARAMETER_NAME);

		// if specified path is null, create an array containing one element: the
		// empty string for the root
		if (uniformPaths == null || uniformPaths.length == 0) {
			// With no path given, the empty string stands for the root, so one schema is returned
			// for the whole project.
			uniformPaths = new String[] { "" };
		}
		// get and merge schemas according to the specified paths; getMetricDirectorySchema() respects the superordinated
		// path parameter
		List<AnalysisProfile> allAnalysisProfiles = getAllAnalysisProfiles(
				openGlobalIndex(AnalysisProfileIndex.class, null));
		// The result list has one schema per requested path, in request order, as stated in the
		// service description.
		List<MetricDirectorySchema> resultSchemas = getMergedMetricDirectorySchemas(allAnalysisProfiles, uniformPaths);

		return serializeObjectToHttp(resultSchemas, query);
	}

	/**
	 * Obtain list of metric schemas obtained from all analysis profiles. This is done for each input path. The returned
	 * list corresponds to the input paths.
	 */
	private List<MetricDirectorySchema> getMergedMetricDirectorySchemas(List<AnalysisProfile> allAnalysisProfiles,
			String[] uniformPaths) {
		// One composed schema is created per path up front, so index i lines up with
		// uniformPaths[i] no matter which profiles fail.
		List<ComposedMetricDirectorySchema> composedMetricDirectorySchemas = new ArrayList<>();
		for (int i = 0; i < uniformPaths.length; i++) {
			composedMetricDirectorySchemas.add(new ComposedMetricDirectorySchema());
		}
		for (AnalysisProfile analysisProfile : allAnalysisProfiles) {
			try {
				// The dummy project is built once per profile and then reused for every path.
				SchemaAwareStorageSystem dummyProject = createDummyProject(analysisProfile,
						getServiceInfo().getSpecificationLoader());
				for (int i = 0; i < uniformPaths.length; i++) {
					composedMetricDirectorySchemas.get(i)
							.add(ResourceServiceBase.getMetricDirectorySchema(uniformPaths[i], dummyProject));
				}
			} catch (StorageException | TriggerCompilationException | ProjectConfigurationException e) {
				// A profile that fails is logged and skipped, so the remaining profiles still
				// contribute and the request does not fail.
				getLogger().error("Error when creating dummy project for profile " + analysisProfile.getName(), e);
			}
		}

		return CollectionUtils.map(composedMetricDirectorySchemas, composed -> composed.getMergedResult());
	}

	/**
	 * Creates a dummy project for the specified analysis profile.
	 */
	public static SchemaAwareStorageSystem createDummyProject(AnalysisProfile analysisProfile,
			SpecificationLoader specificationLoader)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		PartitionedStorageSystem dummyPartitionedStorageSystem = ProjectValidationUtils
				.createDummyProject(specificationLoader, analysisProfile, Optional.empty());
		// Only the dummy project's partition is returned, because schema lookup runs on a
		// schema-aware storage system.
		return ProjectValidationUtils.getDummyProjectPartition(dummyPartitionedStorageSystem);
	}

	/** Obtains a list of all analysis profiles. */
	public static List<AnalysisProfile> getAllAnalysisProfiles(AnalysisProfileIndex analysisProfileIndex)
			throws StorageException {
		// The second list of the index entries holds the profile objects, which are returned
		// without their keys.
		return analysisProfileIndex.getAllEntries().extractSecondList();
	}
}

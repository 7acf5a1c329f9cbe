/*
 * Rewrites the findings schema of selected projects so that it matches what their analysis profile
 * now produces. process checks admin rights, reads the list of project ids and updates each
 * project in turn. updateProject first refreshes the project's stored analysis profile. It then
 * builds a dummy project from that profile to get a freshly generated schema.
 * copyFindingDescriptionsAndSchema moves the finding descriptions and the schema from the dummy
 * project's partition into the real project's partition. Projects are handled one after another
 * with no rollback, so a failure partway leaves earlier projects updated and later ones untouched.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service for updating the findings schema in the given projects to the newest one from the configured analysis
 * profiles.
 */
@ASolmeRioService(id = "update-findings-schema", scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(
		description = "Updates the findings schema in projects to match the version in the newest version of the used analysis profile.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "success",
		description = "Updates the given projects with the findings schema of the newest version of their analysis profiles.")
@ASolmeRioServiceParameterDoc(
		name = UpdateFindingsSchemaService.PROJECTS_PARAMETER_NAME,
		methods = EHttpMethod.GET,
		description = "Comma separated list of project ids that should be updated.",
		required = true)
public class UpdateFindingsSchemaService extends SolmeRioServiceBase {

	/** Name of the parameter that holds the projects for which we update the findings schema. */
	protected static final String PROJECTS_PARAMETER_NAME = "projects";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check comes first, so a caller without admin rights on projects causes no
		// storage access at all.
		getPermissions().checkAdminProjects();

		// A request without the projects parameter fails here instead of updating nothing.
		query.requireParameter(PROJECTS_PARAMETER_NAME);

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);

		List<String> projects = query.getStringListParameter(PROJECTS_PARAMETER_NAME);
		for (String project : projects) {
			updateProject(project, analysisProfileIndex);
		}

		// SUCCESS is reached only after every listed project went through updateProject; any
		// exception from a project aborts the loop and the request.
		return SUCCESS;
	}

	/** Updates the given projects findings schema. */
	private void updateProject(String project, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException, ServiceException {
		// Wraps this project's partition of the root storage so that schema-aware indexes, such as
		// the findings schema index, can be opened on it.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystem().getPartition(project));
		// update analysis profile
		AnalysisProfile profile = AnalysisProfileUtils.updateAnalysisProfile(analysisProfileIndex,
				projectStorageSystem);
		// The profile returned by the update step is the one the dummy project is built from, so
		// the generated schema follows the updated profile.
		try {
			// create dummy project to get finding schema and find descriptions
			PartitionedStorageSystem dummyStorageSystem = ProjectValidationUtils.createDummyProject(
					getServiceInfo().getSpecificationLoader(), profile,
					Optional.empty());
			// The dummy storage system holds the generated project as a partition; only that
			// partition's findings schema index is read below.
			SchemaAwareStorageSystem dummyProjectPartition = ProjectValidationUtils
					.getDummyProjectPartition(dummyStorageSystem);
			copyFindingDescriptionsAndSchema(projectStorageSystem, dummyProjectPartition);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Trigger compilation and configuration failures are reported as an internal error
			// with the cause attached. The project's schema is then left unchanged, but its
			// profile update above has already been done.
			throw new InternalServiceException("Could not create a dummy project to update findings schema.", e);
		}
	}

	/**
	 * Extracts findings schema and finding type descriptions from the dummyPartition and copies and replaces the
	 * findings schema in the projectStorageSystem.
	 */
	private static void copyFindingDescriptionsAndSchema(SchemaAwareStorageSystem projectStorageSystem,
														 SchemaAwareStorageSystem dummyProjectPartition)
			throws StorageException {
		// The dummy project's findings schema index is the source. Its entries pair string keys
		// with finding type descriptions.
		FindingsSchemaIndex dummyfindingSchemaIndex = dummyProjectPartition
				.openProjectIndex(FindingsSchemaIndex.class, null);
		PairList<String, FindingTypeDescription> newFindingDescriptions = dummyfindingSchemaIndex.getAllEntries();
		FindingsSchemaIndex findingSchemaIndex = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class,
				null);
		// Descriptions are written before the schema. Both come from the same dummy index, so
		// after both calls the project carries the dummy project's descriptions and schema.
		findingSchemaIndex.setValues(newFindingDescriptions);

		// The schema object itself is replaced last, taken as a whole from the dummy index.
		findingSchemaIndex.setFindingsSchema(dummyfindingSchemaIndex.getFindingsSchema());
	}

}

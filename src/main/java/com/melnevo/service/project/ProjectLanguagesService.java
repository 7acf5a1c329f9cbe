/*
 * Answers a GET with the languages of a project's embedded analysis profile, serialized as an
 * ELanguage array. The project name comes from the "project" parameter, and the configuration is
 * loaded from the root storage system. When the configuration has no embedded profile, an empty
 * array is returned instead.
 */
package com.melnevo.service.project;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns the languages that a given Melnevo project has been configured for.
 */
@ASolmeRioService(id = "project-languages", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the languages that a given Melnevo project has been configured for.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns a list of languages for given project name.", returnValue = "Array of ELanguages present")
@ASolmeRioServiceParameterDocs(@ASolmeRioServiceParameterDoc(name = ProjectLanguagesService.PROJECT_PARAMETER, description = "The name of the project", methods = { EHttpMethod.GET }, required = true))
public class ProjectLanguagesService extends SolmeRioServiceBase {

	/** Name of the project parameter. */
	protected static final String PROJECT_PARAMETER = "project";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// The project name comes from a query parameter, not from the URL target as in the other
		// project services.
		String project = query.getStringParameter(PROJECT_PARAMETER);

		PartitionedStorageSystem rootStorageSystem = getServiceInfo().getRootStorageSystem();
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(project,
				rootStorageSystem);
		// Only the embedded profile is consulted. A configuration without one yields no languages,
		// even if it names an analysis profile.
		AnalysisProfile profile = configuration.getEmbeddedProfile();
		if (profile != null) {
			Set<ELanguage> languages = profile.getLanguages();
			// The set is converted to an array so the response has the documented array shape. The
			// element order is the set's iteration order.
			return serializeObjectToHttp(CollectionUtils.toArray(languages, ELanguage.class), query);
		}

		// An empty array rather than null keeps the response type the same for callers in both
		// cases.
		return serializeObjectToHttp(new ELanguage[0], query);
	}
}

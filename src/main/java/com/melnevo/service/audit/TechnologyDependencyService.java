/*
 * Overrides the query processing of the treemap service to return the project's third-party
 * dependencies instead of a treemap. processQuery reads the package depth, lets
 * ThirdPartyDependencyExtractor collect the dependency names for the requested history option, and
 * returns them sorted. The uniformPath and recursive arguments are not used here.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns all Technology Dependencies (e.g. Libraries used in the Project) . Dependencies will be cropped down to the
 * specified package depth.
 *
 */
@ASolmeRioService(id = "technology-dependencies", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = TechnologyDependencyService.PACKAGE_DEPTH, methods = EHttpMethod.GET, description = "Maximum Package Depth For Returned Cropped Packages.", required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve all 3rd-party-dependencies. Crops the packages based on the user-specified maximum package depth.", returnValue = "List<String>")
public class TechnologyDependencyService extends TreeMapService {

	/** The package depth parameter string. */
	public static final String PACKAGE_DEPTH = "package-depth";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, BadRequestException {

		// -1 is passed as the default depth when the parameter is missing; the extractor alone
		// decides what that depth means.
		int packageDepth = query.getIntParameter(PACKAGE_DEPTH, -1);
		ThirdPartyDependencyExtractor dependencyExtractor = new ThirdPartyDependencyExtractor(getProjectStorageSystem(),
				historyAccessOption, null, packageDepth);

		Set<String> dependencies = dependencyExtractor.retrieveAllDependencies();
		// The extractor returns a set, so names are unique; copying into a list and sorting gives
		// a response in natural String order that stays stable between calls on the same data.
		List<String> sortedDependencies = new ArrayList<>(dependencies);
		Collections.sort(sortedDependencies);
		return serializeObjectToHttp(sortedDependencies, query);
	}
}

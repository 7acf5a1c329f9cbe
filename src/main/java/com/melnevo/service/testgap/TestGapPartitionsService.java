/*
 * Returns the names of the test partitions available on one branch as the serialized response. The
 * branch comes from the optional branch query parameter and falls back to the project's default
 * branch when that parameter is absent.
 */
package com.melnevo.service.testgap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service that returns a list with available test partitions to use.
 */
@ASolmeRioService(id = TestGapPartitionsService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a list with available test partitions to use.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String>", description = "Returns a list of available test partitions to use for a given project.")
@ASolmeRioServiceParameterDoc(name = TestGapPartitionsService.BRANCH_PARAMETER, description = "The branch name for the partitions. " +
		"If not set, the default branch name will be used.", required = false)
public class TestGapPartitionsService extends TestGapServiceBase {

	/**
	 * The service ID
	 */
	public static final String SERVICE_NAME = "test-partitions";

	/**
	 * Branch parameter
	 */
	public static final String BRANCH_PARAMETER = "branch";

	@Override
	public HttpResult processTestGapQuery(HttpQuery query) throws StorageException {
		// The default is looked up on every request, even when the query then replaces it.
		String branchName = getDefaultBranchName();
		// The check uses key presence, so a branch parameter that is present with any value,
		// including an empty one, overrides the default branch.
		if(query.getParameters().containsKey(BRANCH_PARAMETER)) {
			branchName = query.getStringParameter(BRANCH_PARAMETER);
		}
		return serializeObjectToHttp(getAllPartitions(branchName), query);
	}

}
